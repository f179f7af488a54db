/*
 * Runs the first-time account setup. The activity hosts a preference fragment where account data
 * is entered, and a new intent delivered to the activity starts a registration with that data. The
 * fragment enables the test-settings entry only while NomadPreferences reports valid settings, and
 * follows the registration through MIP_REGISTER_NOTIFICATION. Registering and unregistering show a
 * progress dialog; any other state closes it and, on success, marks setup done, enables
 * registration and moves to HomeActivity with RESULT_OK. On failure the user is asked whether to
 * keep the settings anyway.
 */
package br.com.obroro.nomad;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;

import br.com.obroro.nomad.mip.MipNotificationManager;
import br.com.obroro.nomad.mip.MipRegisterManager;
import br.com.obroro.nomad.mip.response.MipRegisterResponseData;
import br.com.obroro.nomad.preferences.NomadPreferences;
import br.com.obroro.nomad.utils.MipUtil;

import java.util.Observable;
import java.util.Observer;

/**
 * Activity used for entering account data (domain, extension, etc) and test for correct settings.
 */
public class SetupActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);
        setSupportActionBar((Toolbar)findViewById(R.id.toolbar));

        // replace removes any fragment already in the container, so only one setup form is shown.
        getFragmentManager().beginTransaction()
                            .replace(R.id.fragment_preference_setup, new PreferenceFragment())
                            .commit();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // On a new intent, just start the registration process.
        MipRegisterManager.getInstance().setContext(getApplicationContext());
        MipRegisterManager.getInstance().registrationStart(true);
    }

    public static class PreferenceFragment extends android.preference.PreferenceFragment
            implements SharedPreferences.OnSharedPreferenceChangeListener,
            Observer{

        /** Key of the preference that tests the MiP settings */
        private static final String MIP_TEST_SETTINGS_PREFERENCE_KEY = "pref_mip_test_settings";

        /** Progress dialog shown while connecting to the MiP*/
        private ProgressDialog mProgressDialog;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Checked once here and again on every preference change, so the test entry follows
            // the validity of the current values.
            addPreferencesFromResource(R.xml.preferences_setup);

            // Enable option to test mip connection only if the settings are valid
            findPreference(MIP_TEST_SETTINGS_PREFERENCE_KEY).setEnabled(
                    NomadPreferences.getInstance().isValid());
        }

        @Override
        public void onDestroy(){
            super.onDestroy();
            // Closes a dialog still showing and clears the field, so a later call has nothing to
            // close.
            cancelProgressDialog();
        }

        @Override
        public void onPause() {
            super.onPause();
            // Pairs with the registration in onResume, so edits made while paused do not update
            // summaries.
            PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onResume() {
            super.onResume();
            PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .registerOnSharedPreferenceChangeListener(this);

            // Added on every resume and removed in onStop.
            MipNotificationManager.getInstance()
                    .addObserver(MipNotificationManager.MIP_REGISTER_NOTIFICATION, this);

            // Fills summaries on every resume, so values changed elsewhere are shown when the
            // screen returns.
            for(int i=0;i < getPreferenceScreen().getPreferenceCount();i++){
                initSummary(getPreferenceScreen().getPreference(i));
            }
        }

        @Override
        public void onStop() {
            super.onStop();

            MipNotificationManager.getInstance()
                    .removeObserver(MipNotificationManager.MIP_REGISTER_NOTIFICATION, this);
        }

        /**
         * Recurses through categories so nested preferences get a summary.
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
         * Updates the preference summary
         * @param p The preference that must have summary updated
         */
        private void updatePrefSummary(Preference p) {

            // Only text preferences get summaries on this screen; other types are left as they
            // are.
            if (p instanceof EditTextPreference) {
                EditTextPreference editTextPref = (EditTextPreference) p;
                if (editTextPref.getText() == null ||
                        editTextPref.getText().trim().length() == 0) {
                    p.setSummary(getDefaultSummary(p));
                }else {
                    // Masked input: show asterisks instead of the value
                    if (   (editTextPref.getEditText().getInputType()
                            & InputType.TYPE_NUMBER_VARIATION_PASSWORD)
                            == InputType.TYPE_NUMBER_VARIATION_PASSWORD){
                        String senha = "";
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
            // Only the first number slot has a default summary. Any other unknown key returns null
            // and leaves no summary.
            String summary = null;

            if (   p.getKey().equals(NomadPreferences.MIP_NUMBER_0_PREFERENCE_KEY)) {
                summary = getString(R.string.pref_mip_default_number_summary);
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

            if (   p.getKey().equals(NomadPreferences.MIP_PASSWORD_PREFERENCE_KEY)) {
                summary = getString(R.string.pref_account_passwd_summary);
            }

            return summary;
        }

        private void showProgressDialog() {
            // Each call closes the dialog the field holds, then builds a new one and stores it;
            // cancelProgressDialog closes whichever dialog the field holds.
            cancelProgressDialog();
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setCancelable(true);
            mProgressDialog.setMessage(getString(R.string.loading));
            mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                                    getString(R.string.close),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
            mProgressDialog.show();
        }

        private void cancelProgressDialog(){
            // The null check covers a notification that arrives with no dialog open, such as a
            // first state other than 3 or 1, or one after onDestroy.
            if (mProgressDialog != null) {
                mProgressDialog.cancel();
                mProgressDialog = null;
            }
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Enable option to test mip connection only if the settings are valid
            findPreference(MIP_TEST_SETTINGS_PREFERENCE_KEY).setEnabled(
                    NomadPreferences.getInstance().isValid());

            // findPreference returns null for keys not on this screen, and updatePrefSummary then
            // does nothing.
            updatePrefSummary(findPreference(key));
        }

        private void mipRegisterNotification(MipRegisterResponseData data){
            int state = data.getState();
            // Registering and unregistering mean the registration is still running; any other state
            // is taken as its end.
            if(state == MipRegisterManager.STATUS_REGISTERING ||
               state == MipRegisterManager.STATUS_UNREGISTERING){
                showProgressDialog();
            }else{
                cancelProgressDialog();

                if(data.getError()){
                    // error. ask user if want to continue setup or not
                    Context context = getActivity();
                    String message;

                    // Codes 4, 5 and 3 insert MipUtil's message for that code between the two
                    // fixed sentences, separated by blank lines. Any other code shows only the
                    // fixed sentences.
                    switch(data.getErrorCode()){
                        case 4:
                        case 5:
                        case 3:
                            message = String.format("%s\n\n%s\n\n%s",
                                    getString(R.string.activity_setup_could_not_validate_config) ,
                                    MipUtil.getRegisterErrorMessage(context , data.getErrorCode()),
                                    getString(R.string.activity_setup_would_like_to_continue));
                            break;
                        default:
                            message = String.format("%s\n\n%s",
                                    getString(R.string.activity_setup_could_not_validate_config) ,
                                    getString(R.string.activity_setup_would_like_to_continue));
                    }

                    // Yes / No dialog
                    new AlertDialog.Builder(getActivity())
                            .setMessage(message)
                            .setNegativeButton(android.R.string.no, null)
                            .setPositiveButton(android.R.string.yes,
                                    new DialogInterface.OnClickListener() {
                                        // No has a null listener, so it just closes the dialog and
                                        // leaves the setup form open. Yes takes the success path
                                        // but does not call setMipRegisterEnabled(true).
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // User accepted to use application with selected
                                            // configurations
                                            getActivity().setResult(RESULT_OK);

                                            // Set setup activity as done, so next time application
                                            // is accessed won't show this activity
                                            NomadPreferences.getInstance().setAppInitialConfigDone(true);

                                            // setResult was called before finish, so
                                            // WelcomeActivity, which started this screen for a
                                            // result, receives RESULT_OK and closes too.
                                            startActivity(new Intent(getActivity(),
                                                                     HomeActivity.class));
                                            getActivity().finish();
                                        }
                                    })
                            .show();
                }else{
                    // A result without an error enables registration, marks setup done and goes
                    // straight to HomeActivity, with no prompt.
                    getActivity().setResult(RESULT_OK);
                    NomadPreferences preferences = NomadPreferences.getInstance();
                    preferences.setMipRegisterEnabled(true);

                    // Just redirect user to home activity the config was done without errors
                    // Set setup activity as done, not show this activity again
                    preferences.setAppInitialConfigDone(true);
                    startActivity(new Intent(getActivity(), HomeActivity.class));
                    getActivity().finish();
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
