/*
 * Hosts the settings screen. The activity only sets up the toolbar and back navigation, while the
 * nested fragment loads the preference XML and keeps each entry's summary in step with its stored
 * value. Between onStart and onStop the fragment listens both to shared-preference changes and to
 * MIP_REGISTER_NOTIFICATION from MipNotificationManager. Picking a different active number while
 * registered starts a new registration, and the notification that follows either accepts the
 * choice into mLastActiveNumber or rolls the list back to it. Leaving the screen with a changed
 * registrar setting sends a CHANGE_NETWORK broadcast.
 */
package br.com.obroro.nomad;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.MenuItem;

import br.com.obroro.nomad.mip.MipNotificationManager;
import br.com.obroro.nomad.mip.MipRegisterManager;
import br.com.obroro.nomad.mip.response.MipRegisterResponseData;
import br.com.obroro.nomad.preferences.NomadPreferences;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class SettingsActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preferences);

        // getSupportActionBar() returns the toolbar only after setSupportActionBar has run, so
        // this call must come before the three action bar calls below.
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_back);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                break;
            default:
                break;
        }
        // Home is handled by finishing the activity, but the item is still passed to the
        // superclass, so the return value comes from AppCompatActivity rather than being forced to
        // true.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Hears changes three ways: onPreferenceChange for the registrar list before its value is
     * stored, onSharedPreferenceChanged for any key after it is stored, and update for register
     * notifications.
     */
    public static class PreferenceFragment extends android.preference.PreferenceFragment
                                           implements Preference.OnPreferenceChangeListener,
            SharedPreferences.OnSharedPreferenceChangeListener,
            Observer {
        /**
         * Built once in onCreate and reused; onStart and mipRegisterNotification only switch it
         * between show and hide.
         */
        private ProgressDialog mProgressDialog;

        /**
         * Registrar value captured in onCreate and compared in onDestroy to decide whether the
         * network-change broadcast is needed.
         */
        String oldRegisterSetting;
        ListPreference registerPreference;

        /**
         * Contains last valid number id selected at list preference
         */
        private int mLastActiveNumber;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);

            // The dialog is built before any register state is known, so hide() keeps it off
            // screen until onStart checks the manager.
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setCancelable(true);
            mProgressDialog.setMessage(getString(R.string.activity_settings_updating_incoming_calls_information));
            // The Close button only dismisses the dialog; its listener does nothing else.
            mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                    getString(R.string.close),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            mProgressDialog.hide();

            // The cast requires the XML to declare this key as a ListPreference. The change
            // listener lets the summary follow a new choice before it is saved.
            registerPreference = (ListPreference) findPreference(NomadPreferences.GENERAL_ENABLE_REGISTRAR_PREFERENCE_KEY);
            registerPreference.setOnPreferenceChangeListener(this);
            // A null stored value would throw here, because setRegisterOptionSummary calls equals
            // on it.
            setRegisterOptionSummary(registerPreference, registerPreference.getValue());
            oldRegisterSetting = registerPreference.getValue();
        }

        @Override
        public void onDestroy(){
            super.onDestroy();
            mProgressDialog.dismiss();
            mProgressDialog = null;

            // Compares the final stored registrar choice with the snapshot from onCreate; for
            // example, wifi changed to mobile sends an Intent with action CHANGE_NETWORK, while an
            // unchanged value sends nothing.
            if(!registerPreference.getValue().equals(oldRegisterSetting)) {
                // Sending change network broadcast
                Intent intent = new Intent("CHANGE_NETWORK");
                getActivity().sendBroadcast(intent);
            }
        }

        @Override
        public void onStop() {
            // Undoes both registrations made in onStart, so no summary update or register
            // notification reaches a stopped fragment.
            super.onStop();
            PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .unregisterOnSharedPreferenceChangeListener(this);
            MipNotificationManager.getInstance()
                    .removeObserver(MipNotificationManager.MIP_REGISTER_NOTIFICATION, this);
        }

        @Override
        public void onStart() {
            super.onStart();
            PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .registerOnSharedPreferenceChangeListener(this);
            MipNotificationManager.getInstance()
                    .addObserver(MipNotificationManager.MIP_REGISTER_NOTIFICATION, this);

            // Snapshot of the active number id taken before the user can change it.
            // onSharedPreferenceChanged compares against it, and a failed registration restores
            // it.
            mLastActiveNumber = NomadPreferences.getInstance().getMipActiveNumberId();
            // The dialog reflects a registration or unregistration that is still running when the
            // screen comes back into view.
            if(!MipRegisterManager.getInstance().isRegistering() &&
               !MipRegisterManager.getInstance().isUnregistering()){
                mProgressDialog.hide();
            }else{
                mProgressDialog.show();
            }
            setAccountPreferencesEnabled(!MipRegisterManager.getInstance().isRegistered());
            // The number list is rebuilt before the summaries, so the list's entry text exists
            // when initSummary reads it.
            updateMipNumbersPreferenceList();

            for(int i=0;i < getPreferenceScreen().getPreferenceCount();i++){
                initSummary(getPreferenceScreen().getPreference(i));
            }
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Matches only the single-digit slots pref_mip_number_0 to pref_mip_number_9; editing
            // any of them changes the available choices, so the list is rebuilt.
            if(key.matches("pref_mip_number_\\d")){
                updateMipNumbersPreferenceList();
            }

            // findPreference returns null for keys not on this screen, and updatePrefSummary then
            // does nothing because both instanceof checks fail.
            updatePrefSummary(findPreference(key));

            // For example, with last id 0, a new id of 1 and a registered manager,
            // registrationStart runs for number 1 and the result arrives later through update().
            // Picking the same id again, or picking while unregistered, starts nothing.
            if(key.matches(NomadPreferences.MIP_NUMBERS_LIST_PREFERENCE_KEY)){
                // Just on change number register action if the active number has changed
                if(NomadPreferences.getInstance().getMipActiveNumberId() != mLastActiveNumber &&
                   MipRegisterManager.getInstance().isRegistered()){
                    MipRegisterManager.getInstance().registrationStart();
                }
            }

            // Posts a data object with state 101 to DATA_CHANGED_NOTIFICATION, so observers of
            // MipNotificationManager learn that this setting changed.
            if(key.matches(NomadPreferences.GENERAL_SHOW_CONTACT_PHOTOS_PREFERENCE_KEY)){
                NomadResponseData data = new NomadResponseData();
                data.setState(101);
                MipNotificationManager.getInstance()
                        .postNotification("DATA_CHANGED_NOTIFICATION", data);
            }
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Returning true lets the new value be stored. The summary is built from newValue
            // because the preference still holds the old value at this point.
            return setSummaryFields(preference, newValue);
        }

        /**
         * Updates the preference summary with his actual value
         * @param p Preference
         */
        private void updatePrefSummary(Preference p) {
            // A list shows its visible entry text, not its stored value; a value with no matching
            // entry falls back to the key's default summary.
            if (p instanceof ListPreference) {
                ListPreference listPref = (ListPreference) p;
                if (listPref.getEntry() == null ||
                    listPref.getEntry().length() == 0) {
                    p.setSummary(getDefaultSummary(p));
                }else {
                    p.setSummary(listPref.getEntry());
                }
            }
            if (p instanceof EditTextPreference) {
                EditTextPreference editTextPref = (EditTextPreference) p;
                // Text that is only whitespace counts as empty and shows the default summary.
                if (editTextPref.getText() == null ||
                    editTextPref.getText().trim().length() == 0) {
                    p.setSummary(getDefaultSummary(p));
                }else {
                    // Masked input: show asterisks instead of the value
                    if (   (editTextPref.getEditText().getInputType()
                            & InputType.TYPE_NUMBER_VARIATION_PASSWORD)
                            == InputType.TYPE_NUMBER_VARIATION_PASSWORD){
                        String senha = "";
                        // One asterisk per character, so only the length shows; for example, a
                        // six-character value becomes ******.
                        for (int i = 0; i < editTextPref.getText().length(); i++) {
                            senha += "*";
                        }
                        p.setSummary(senha);
                    } else {
                        p.setSummary(editTextPref.getText());
                    }
                }
            }
        }

        /**
         * Gets the preference summary default value
         * @param p Preference which default value will be taken
         * @return Default summary string
         */
        private CharSequence getDefaultSummary(Preference p){
            // The keys are distinct, so at most one branch matches. Any other key returns null,
            // and setSummary(null) leaves the preference without a summary.
            String summary = null;

            if (   p.getKey().equals(NomadPreferences.MIP_NUMBERS_LIST_PREFERENCE_KEY)) {
                summary = getString(R.string.pref_mip_numbers_list_summary);
            }

            if (   p.getKey().equals(NomadPreferences.MIP_EXTENSION_PREFERENCE_KEY)) {
                summary = getString(R.string.pref_account_extension_summary);
            }

            if (   p.getKey().equals(NomadPreferences.MIP_SERVER_IP_PREFERENCE_KEY)) {
                summary = getString(R.string.pref_server_domain_summary);
            }

            if (   p.getKey().equals(NomadPreferences.MIP_SERVER_PORT_PREFERENCE_KEY)) {
                summary = getString(R.string.pref_server_port_summary);
            }

            if (   p.getKey().equals(NomadPreferences.ADVANCED_NUMBER_OF_DIGITS_PREFERENCE_KEY)) {
                summary = getString(R.string.pref_dialing_rules_internal_call_summary);
            }

            if (   p.getKey().equals(NomadPreferences.ADVANCED_NUMBER_PREFIX_PREFERENCE_KEY)) {
                summary = getString(R.string.pref_dialing_rules_prefix_summary);
            }

            if (   p.getKey().equals(NomadPreferences.MIP_PASSWORD_PREFERENCE_KEY)) {
                summary = getString(R.string.pref_account_passwd_summary);
            }

            return summary;
        }


        /**
         * Updates the list of numbers to choose from represented as a ListPreference.
         * The numbers prior to this call are fetched from shared preferences.
         */
        private void updateMipNumbersPreferenceList(){
            NomadPreferences preferences = NomadPreferences.getInstance();
            // Every element must be non-null, because the loop calls length() on each one.
            String[] numbers = preferences.getMipNumbers();

            // Add to the ListPreference only the numbers in preferences that are set
            ArrayList<String> entriesList = new ArrayList<String>();
            ArrayList<String> entryValuesList = new ArrayList<String>();

            // Entry values are slot indexes, not the numbers themselves; for example,
            // {"100","","300"} gives entries {"100","300"} and values {"0","2"}, so a chosen value
            // always points back into getMipNumbers().
            for(int i = 0; i < numbers.length; i++){
                if(numbers[i].length() > 0){
                    entriesList.add(numbers[i]);
                    entryValuesList.add(Integer.toString(i));
                }
            }

            String[] entries = entriesList.toArray(new String[entriesList.size()]);
            String[] entryValues = entryValuesList.toArray(new String[entryValuesList.size()]);

            ListPreference numbersListPreference =
                    (ListPreference) findPreference(NomadPreferences.MIP_NUMBERS_LIST_PREFERENCE_KEY);
            // With no numbers set, the list is disabled and holds empty arrays.
            numbersListPreference.setEnabled(entries.length > 0);
            numbersListPreference.setEntries(entries);
            numbersListPreference.setEntryValues(entryValues);
            // The first listed slot becomes active only while getMipNumber() is empty; with values
            // {"0","2"}, id 0 is chosen. setValue also saves the choice, which a registered
            // listener sees as a pref_mip_numbers_list change.
            if(entries.length > 0 && preferences.getMipNumber().length() == 0) {
                // Just set the default value if there is no active number set and there is at least
                // one number to set
                int activeNumberId = Integer.parseInt(entryValues[0]);
                preferences.setMipActiveNumberId(activeNumberId);
                numbersListPreference.setValue(entryValues[0]);
            }
        }

        /**
         * "wifi" and "mobile" each get their own text; any other value, including an unexpected
         * one, gets the combined wifi-and-mobile text.
         */
        private void setRegisterOptionSummary(Preference preference , String value){
            if(value.equals("wifi")) {
                preference.setSummary(getString(R.string.pref_general_register_settings_wifi));
            } else if(value.equals("mobile")) {
                preference.setSummary(getString(R.string.pref_general_register_settings_mobile));
            } else {
                preference.setSummary(getString(R.string.pref_general_register_settings_wifi_mobile));
            }
        }

        /**
         * Updates the summaries of the fields with the value received
         * @param preference The preference that must have its summary updated
         * @param newValue The new value to set at the preference summary
         * @return Always true
         */
        private boolean setSummaryFields(Preference preference , Object newValue){
            // Only the registrar list gets a summary here; other keys are handled after saving by
            // onSharedPreferenceChanged.
            if(preference.getKey().equals(NomadPreferences.GENERAL_ENABLE_REGISTRAR_PREFERENCE_KEY)) {
                setRegisterOptionSummary(preference , newValue.toString());
            }

            return true;

        }

        /**
         * Sets the enabled state of the account data preferences that can be edited e.g.
         * Extension, Password and Server IP. Disabling is only applied while the MiP instance is
         * Registered.
         * @param enabled If Extension, Password and Server IP preferences should be enabled or
         *                not.
         */
        private void setAccountPreferencesEnabled(boolean enabled){
            // Enabling always applies; disabling only while registered.
            if(enabled || MipRegisterManager.getInstance().isRegistered()){
                findPreference(NomadPreferences.MIP_EXTENSION_PREFERENCE_KEY).setEnabled(enabled);
                findPreference(NomadPreferences.MIP_PASSWORD_PREFERENCE_KEY).setEnabled(enabled);
                findPreference(NomadPreferences.MIP_SERVER_IP_PREFERENCE_KEY).setEnabled(enabled);
            }
        }

        /**
         * Walks categories recursively, so preferences nested at any depth get a summary.
         */
        private void initSummary(Preference p){
            if (p instanceof PreferenceCategory) {
                PreferenceCategory pCat = (PreferenceCategory) p;
                for(int i=0;i<pCat.getPreferenceCount();i++){
                    initSummary(pCat.getPreference(i));
                }
            }else{
                updatePrefSummary(p);
            }
        }


        /**
         * Registering and unregistering keep the dialog visible; any other state ends the wait and
         * settles the number choice.
         */
        private void mipRegisterNotification(MipRegisterResponseData data){
            int state = data.getState();
            ListPreference numbersListPreference =
                    (ListPreference) findPreference(NomadPreferences.MIP_NUMBERS_LIST_PREFERENCE_KEY);

            if(state == MipRegisterManager.STATUS_REGISTERING ||
               state == MipRegisterManager.STATUS_UNREGISTERING){
                mProgressDialog.show();
            }else{
                mProgressDialog.hide();

                // Update the editable state of the account config. preferences.
                setAccountPreferencesEnabled(!MipRegisterManager.getInstance().isRegistered());

                // In case of a number change failure, roll back the number change
                if(data.getError()){
                    // The id is restored before the list value. When setValue saves and fires
                    // onSharedPreferenceChanged, the id already equals mLastActiveNumber, so no
                    // new registration starts. For example, a failed switch from 0 to 1 returns to
                    // 0.
                    NomadPreferences.getInstance().setMipActiveNumberId(mLastActiveNumber);
                    numbersListPreference.setValue(Integer.toString(mLastActiveNumber));
                    // The summary is refreshed directly so the list text matches the restored
                    // entry.
                    updatePrefSummary(numbersListPreference);
                }else{
                    // On success the new id becomes the baseline that later changes and rollbacks
                    // use.
                    mLastActiveNumber = NomadPreferences.getInstance().getMipActiveNumberId();

                }
            }
        }

        @Override
        public void update(Observable observable, Object data) {
            // Other payloads on this channel are ignored.
            if(data instanceof MipRegisterResponseData){
                mipRegisterNotification((MipRegisterResponseData)data);
            }
        }
    }
}
