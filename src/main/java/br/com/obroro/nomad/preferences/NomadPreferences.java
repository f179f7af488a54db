/*
 * Wraps the app's default SharedPreferences in a process-wide singleton with typed getters and
 * setters for MIP account, server, calling and display settings. init(Context) must run once
 * before any getInstance() call. It stores the preferences handle and then moves the legacy
 * single-number key into the first of five numbered slots. The active number id chooses which slot
 * getMipNumber returns, and isValid combines that number with extension, password and server
 * address to decide whether the account is set up. The static dialog helpers use isValid to send
 * the user to SettingsActivity when it fails.
 */
package br.com.obroro.nomad.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import br.com.obroro.nomad.R;
import br.com.obroro.nomad.SettingsActivity;

public class NomadPreferences {

    /**
     * These strings are the storage keys, so changing one leaves any value already saved under the
     * old key unread.
     */
    public static final String APP_INITIAL_CONFIG_DONE_PREFERENCE_KEY = "pref_app_initial_config_done";
    public static final String APP_CURRENT_TAB_KEY = "pref_app_current_tab";
    public static final String APP_SHOW_INTRO = "pref_app_show_intro";
    public static final String MIP_NUMBERS_LIST_PREFERENCE_KEY = "pref_mip_numbers_list";
    public static final String MIP_DEVICE_NUMBER_PREFERENCE_KEY = "pref_mip_device_number";
    /**
     * Only updatePreferences uses this key: it reads the value and then deletes it, and nothing
     * here writes it.
     */
    public static final String MIP_NUMBER_PREFERENCE_KEY = "pref_mip_terminal"; // kept for update preferences
    public static final String MIP_NUMBER_0_PREFERENCE_KEY = "pref_mip_number_0";
    public static final String MIP_NUMBER_1_PREFERENCE_KEY = "pref_mip_number_1";
    public static final String MIP_NUMBER_2_PREFERENCE_KEY = "pref_mip_number_2";
    public static final String MIP_NUMBER_3_PREFERENCE_KEY = "pref_mip_number_3";
    public static final String MIP_NUMBER_4_PREFERENCE_KEY = "pref_mip_number_4";
    public static final String MIP_PASSWORD_PREFERENCE_KEY = "pref_mip_passwd";
    public static final String MIP_EXTENSION_PREFERENCE_KEY = "pref_mip_extension";
    public static final String MIP_SERVER_PORT_PREFERENCE_KEY = "pref_mip_server_port";
    public static final String MIP_SERVER_IP_PREFERENCE_KEY = "pref_mip_server_ip";
    public static final String MIP_IS_MOBILE_PREFERENCE_KEY = "pref_mip_is_mobile";
    public static final String MIP_REGISTER_ENABLED_PREFERENCE_KEY = "pref_mip_allow_register";
    public static final String CALL_IN_PROGRESS = "pref_call_in_progress";
    public static final String ADVANCED_PREFIXING_ENABLED_PREFERENCE_KEY = "pref_advanced_allowed";
    public static final String ADVANCED_NUMBER_PREFIX_PREFERENCE_KEY = "pref_advanced_prefix";
    public static final String ADVANCED_NUMBER_OF_DIGITS_PREFERENCE_KEY = "pref_advanced_number_digits";
    public static final String ADVANCED_SCREEN_ON_PREFERENCE_KEY = "pref_advanced_screen_on";
    public static final String GENERAL_AUTOSTART_PREFERENCE_KEY = "pref_general_autostart";
    public static final String GENERAL_SHOW_CONTACT_PHOTOS_PREFERENCE_KEY = "pref_general_show_contact_pictures";
    public static final String GENERAL_AUTO_CALL_ANSWERING_KEY = "pref_general_autocall_answering";
    public static final String GENERAL_ENABLE_REGISTRAR_PREFERENCE_KEY = "pref_general_enable_registrar";

    /**
     * Only init assigns this; while it is still null, getInstance throws.
     */
    private static NomadPreferences mInstance;

    private SharedPreferences mSharedPreferences;

    private NomadPreferences() {
        // Do nothing
    }

    /**
     * Throws IllegalStateException instead of returning null, so any code reached before init
     * fails at once.
     */
    public static NomadPreferences getInstance() {
        if (mInstance == null) {
            throw new IllegalStateException("MipPreferences#getInstance MipPreferences was not initialized");
        }
        return mInstance;
    }

    /**
     * A second call throws, so this must run exactly once per process.
     */
    public static void init(Context context) {
        // Checks whether was called more than once.
        if (mInstance != null) {
            throw new IllegalStateException("MipPreferences#init called more than once");
        }
        // mInstance is assigned before updatePreferences runs because the migration calls
        // mInstance.isValid(), which reads through mSharedPreferences.
        mInstance = new NomadPreferences();
        // Taking the application context keeps the singleton from holding on to an Activity passed
        // in as the context.
        mInstance.mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // Update preferences from older versions
        updatePreferences(mInstance.mSharedPreferences);
    }

    /**
     * Runs only when the legacy key exists and deletes that key at the end, so on later starts it
     * does nothing. A value already in slot 0 is never overwritten; for example, legacy "1234"
     * with an empty slot 0 ends up as slot 0 "1234".
     */
    private static void updatePreferences(SharedPreferences sharedPreferences) {
        if (sharedPreferences.contains(MIP_NUMBER_PREFERENCE_KEY)) {
            String oldNumber = sharedPreferences.getString(MIP_NUMBER_PREFERENCE_KEY, "");
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (oldNumber.length() > 0) {
                String newNumber = sharedPreferences.getString(MIP_NUMBER_0_PREFERENCE_KEY, "");
                // Committing here, before isValid below, stores the moved number so that isValid
                // sees it when the active id is 0, which is the default.
                if (newNumber.length() == 0)
                    editor.putString(MIP_NUMBER_0_PREFERENCE_KEY, oldNumber).commit();
            }
            // The putBoolean goes through the same editor, so it is saved by the commit chained to
            // remove below.
            if (mInstance.isValid()) {
                editor.putBoolean(APP_INITIAL_CONFIG_DONE_PREFERENCE_KEY, true);
            }
            editor.remove(MIP_NUMBER_PREFERENCE_KEY).commit();
        }
    }

    public boolean getAppInitialConfigDone() {
        return mSharedPreferences.getBoolean(APP_INITIAL_CONFIG_DONE_PREFERENCE_KEY, false);
    }

    public void setAppInitialConfigDone(boolean value) {
        mSharedPreferences.edit().putBoolean(APP_INITIAL_CONFIG_DONE_PREFERENCE_KEY, value).commit();
    }

    public int getAppCurrentTab() {
        return mSharedPreferences.getInt(APP_CURRENT_TAB_KEY, 0);
    }

    public void setAppCurrentTab(int value) {
        mSharedPreferences.edit().putInt(APP_CURRENT_TAB_KEY, value).commit();
    }

    /**
     * The list preference stores the id as a string. A missing value gives 0, and a non-numeric
     * value makes parseInt throw NumberFormatException.
     */
    public int getMipActiveNumberId() {
        return Integer.parseInt(mSharedPreferences.getString(MIP_NUMBERS_LIST_PREFERENCE_KEY, "0"));
    }

    public void setMipActiveNumberId(int activeId) {
        mSharedPreferences.edit().putString(MIP_NUMBERS_LIST_PREFERENCE_KEY, Integer.toString(activeId)).commit();
    }

    /**
     * Uses the same string parsing and default of 0 as the active number id.
     */
    public int getMipDeviceNumberId() {
        return Integer.parseInt(mSharedPreferences.getString(MIP_DEVICE_NUMBER_PREFERENCE_KEY, "0"));
    }

    /**
     * Maps ids 0 to 4 to their slot keys. Any other id, such as -1 or 7, falls back to slot 0
     * instead of failing, and an unset slot returns an empty string.
     */
    private String getMipNumber(int id) {
        String key;
        switch (id) {
            case 0:
                key = MIP_NUMBER_0_PREFERENCE_KEY;
                break;
            case 1:
                key = MIP_NUMBER_1_PREFERENCE_KEY;
                break;
            case 2:
                key = MIP_NUMBER_2_PREFERENCE_KEY;
                break;
            case 3:
                key = MIP_NUMBER_3_PREFERENCE_KEY;
                break;
            case 4:
                key = MIP_NUMBER_4_PREFERENCE_KEY;
                break;
            default:
                key = MIP_NUMBER_0_PREFERENCE_KEY;
                break;
        }
        return mSharedPreferences.getString(key, "");
    }

    /**
     * Always returns five entries in slot order, with empty strings for unset slots, so index i
     * matches number id i.
     */
    public String[] getMipNumbers() {
        String[] numbers = new String[5];
        for (int i = 0; i < numbers.length; i++) {
            numbers[i] = getMipNumber(i);
        }
        return numbers;
    }

    /**
     * Reads the slot picked by the active number id; for example, active id 2 returns the value
     * stored under pref_mip_number_2.
     */
    public String getMipNumber() {
        return getMipNumber(getMipActiveNumberId());
    }

    public String getMipServerIP() {
        return mSharedPreferences.getString(MIP_SERVER_IP_PREFERENCE_KEY, "");
    }

    /**
     * The port is kept as a string with a default of "5060", so callers that need an int must
     * parse it.
     */
    public String getMipServerPort() {
        return mSharedPreferences.getString(MIP_SERVER_PORT_PREFERENCE_KEY, "5060");
    }

    public String getMipPassword() {
        return mSharedPreferences.getString(MIP_PASSWORD_PREFERENCE_KEY, "");
    }

    public String getMipExtension() {
        return mSharedPreferences.getString(MIP_EXTENSION_PREFERENCE_KEY, "");
    }

    public boolean getMipRegisterEnabled() {
        return mSharedPreferences.getBoolean(MIP_REGISTER_ENABLED_PREFERENCE_KEY, false);
    }

    public void setMipRegisterEnabled(boolean value) {
        mSharedPreferences.edit().putBoolean(MIP_REGISTER_ENABLED_PREFERENCE_KEY, value).commit();
    }

    /**
     * Uses apply, which writes to disk asynchronously, while every other setter here uses commit,
     * which writes synchronously.
     */
    public void setCallInProgress(String number) {
        mSharedPreferences.edit().putString(CALL_IN_PROGRESS, number).apply();
    }

    public String getCallInProgress() {
        return mSharedPreferences.getString(CALL_IN_PROGRESS, "");
    }

    public boolean getMipIsMobile() {
        return mSharedPreferences.getBoolean(MIP_IS_MOBILE_PREFERENCE_KEY, false);
    }

    public void setMipIsMobile(boolean value) {
        mSharedPreferences.edit().putBoolean(MIP_IS_MOBILE_PREFERENCE_KEY, value).commit();
    }

    /**
     * Prefixing counts as enabled when the key has never been stored.
     */
    public boolean getAdvPrefixingEnabled() {
        return mSharedPreferences.getBoolean(ADVANCED_PREFIXING_ENABLED_PREFERENCE_KEY, true);
    }

    /**
     * Stored as a string that defaults to "8"; a non-numeric value makes parseInt throw.
     */
    public int getAdvPrefixingNumberOfDigits() {
        return Integer.parseInt(mSharedPreferences.getString(ADVANCED_NUMBER_OF_DIGITS_PREFERENCE_KEY, "8"));
    }

    public String getAdvPrefixingNumberPrefix() {
        return mSharedPreferences.getString(ADVANCED_NUMBER_PREFIX_PREFERENCE_KEY, "0");
    }

    public boolean getAdvScreenOnEnabled() {
        return mSharedPreferences.getBoolean(ADVANCED_SCREEN_ON_PREFERENCE_KEY, false);
    }

    /**
     * Returns the raw stored string, defaulting to "wifi/mobile".
     */
    public String getGenEnableRegistrar() {
        return mSharedPreferences.getString(GENERAL_ENABLE_REGISTRAR_PREFERENCE_KEY, "wifi/mobile");
    }

    public boolean getGenShowContactsPhotosEnabled() {
        return mSharedPreferences.getBoolean(GENERAL_SHOW_CONTACT_PHOTOS_PREFERENCE_KEY, true);
    }

    public boolean getGenAutostartEnabled() {
        return mSharedPreferences.getBoolean(GENERAL_AUTOSTART_PREFERENCE_KEY, false);
    }

    public boolean getGenAutoCallAnsweringEnabled() {
        return mSharedPreferences.getBoolean(GENERAL_AUTO_CALL_ANSWERING_KEY, false);
    }

    /**
     * Reads any boolean key, but its default is true, while most of the typed boolean getters here
     * default to false.
     */
    public Boolean getBooleanPreference(String key) {
        return mSharedPreferences.getBoolean(key, true);
    }

    public void setBooleanPreference(String key, Boolean value) {
        mSharedPreferences.edit().putBoolean(key, value).commit();
    }

    /**
     * True only when the active number, extension, password, server IP and port are all non-blank
     * after trimming, so whitespace-only values count as missing. Because the port defaults to
     * "5060", it fails only when a blank port has been stored.
     */
    public boolean isValid() {
        return !this.getMipNumber().trim().equals("")
                && !this.getMipExtension().trim().equals("")
                && !this.getMipPassword().trim().equals("")
                && !this.getMipServerIP().trim().equals("")
                && !this.getMipServerPort().trim().equals("");
    }

    /**
     * Builds a cancelable dialog: the negative button only cancels it, and the positive button
     * starts SettingsActivity from the given context.
     */
    public static void showVerifyAlertDialog(final Context context) {
        new AlertDialog.Builder(context)
                .setCancelable(true)
                .setMessage(context.getString(R.string.alert_message_check_settings))
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(new Intent(context, SettingsActivity.class));
                    }
                })
                .show();
    }

    /**
     * Returns isValid(), and shows the dialog only when validation fails and showAlertDialog is
     * true. It goes through getInstance, so init must already have run.
     */
    public static boolean isValidOrShowVerifyAlertDialog(final Context context, boolean showAlertDialog) {
        boolean result;
        if (getInstance().isValid()) {
            result = true;
        } else {
            if (showAlertDialog)
                showVerifyAlertDialog(context);
            result = false;
        }
        return result;
    }

}
