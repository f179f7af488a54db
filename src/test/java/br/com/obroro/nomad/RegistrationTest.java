package br.com.obroro.nomad;

import static br.com.obroro.nomad.mip.MipRegisterManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.*;
import android.support.v4.view.ViewPager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.ToggleButton;

import br.com.obroro.nomad.mip.*;
import br.com.obroro.nomad.mip.response.MipRegisterResponseData;
import br.com.obroro.nomad.preferences.NomadPreferences;

import java.util.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import stubs.MipServer;

/** Registration with the MiP server stand-in, driven as the user and the system drive the app. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    /**
     * Short names for the two alarm actions; alarm() picks a scheduled alarm by comparing one of
     * these with the action of the intent saved in its PendingIntent.
     */
    private static final String WAITING = RegisterAlarmController.REGISTRATION_WAITING_TIMEOUT_ACTION;
    private static final String EXPIRED = RegisterAlarmController.REGISTRATION_EXPIRED_ACTION;
    /**
     * The widget register action with the WidgetRegisterNotification extra set; the tests send it
     * to end registration, while the same action without the extra asks to register.
     */
    private static final Intent WIDGET_OFF = new Intent("widget.ACTION_REGISTER").putExtra("WidgetRegisterNotification", true);

    private final MipHost host = new MipHost();
    private MipServer restarted;

    @After
    public void tearDown() {
        host.close();
        if (restarted != null) {
            restarted.stop();
        }
    }

    /**
     * Reads the singleton's current status, to be compared with the STATUS_ constants imported
     * from MipRegisterManager.
     */
    private static int status() {
        return MipRegisterManager.getInstance().getRegistrationStatus();
    }

    private static NomadPreferences prefs() {
        return NomadPreferences.getInstance();
    }

    /**
     * Pumps for up to MipHost.await's five seconds until the status equals the given value;
     * returns false on time-out, so tests wrap it in assertTrue.
     */
    private boolean reaches(int status) {
        return host.await(() -> status() == status);
    }

    /** The states the registration notifications report from now on. */
    private static List<Integer> states() {
        // The observer records the state of each register notification posted after this call; the
        // list only grows while the looper runs, so tests compare it inside host.await.
        List<Integer> states = new ArrayList<>();
        MipNotificationManager.getInstance().addObserver(MipNotificationManager.MIP_REGISTER_NOTIFICATION,
                (o, data) -> states.add(((MipRegisterResponseData) data).getState()));
        return states;
    }

    private String text(int id) {
        return host.app.getString(id);
    }

    /**
     * Pumping right after the broadcast lets receivers run and hands any service start they record
     * to NomadService before the test checks anything.
     */
    private void broadcast(Intent intent) {
        host.app.sendBroadcast(intent);
        host.pump();
    }

    /**
     * Accepts only Boolean or String values; commit writes synchronously, so the app sees the
     * value on its next read.
     */
    private void pref(String key, Object value) {
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(host.app).edit();
        (value instanceof Boolean ? e.putBoolean(key, (Boolean) value) : e.putString(key, (String) value)).commit();
    }

    /** Points the settings at another server stand-in with this password, or at a closed port for null. */
    private void moveServer(String password) throws Exception {
        restarted = new MipServer(MipHost.EXTENSION, "" + password);
        pref("pref_mip_server_port", "" + restarted.start());
        if (password == null) {
            restarted.stop();
        }
    }

    /**
     * Makes the shadow ConnectivityManager report a connected network of this type; the app is
     * only told when a test also broadcasts CONNECTIVITY_ACTION.
     */
    private void network(int type) {
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private ScheduledAlarm alarm(String action) {
        // First scheduled alarm whose saved intent carries the action, or null when none matches.
        return shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().stream()
                .filter(a -> action.equals(shadowOf(a.operation).getSavedIntent().getAction())).findFirst().orElse(null);
    }

    /** Minutes until the alarm with this action, -1 when none is set. */
    private long alarmIn(String action) {
        ScheduledAlarm a = alarm(action);
        // Adds half a minute before the integer division, so it rounds to the nearest minute: an
        // alarm 599,800 ms away gives (599800 + 30000) / 60000 = 10.
        return a == null ? -1 : (a.triggerAtTime - System.currentTimeMillis() + 30000) / 60000;
    }

    private void fire(String action) throws Exception {
        // Sends the alarm's PendingIntent as AlarmManager would when it goes off; a missing alarm
        // makes alarm() return null and the test fail here.
        alarm(action).operation.send();
        host.pump();
    }

    private static PreferenceFragment form(Activity activity, int id) {
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(id);
    }

    /** Taps the preference in the fragment's list. */
    private static void tap(PreferenceFragment form, String key) {
        // Clicks through the fragment's ListView so the preference gets the same item-click path a
        // touch would give.
        ListView list = form.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Compares by identity with the Preference object the fragment holds for this key.
            if (list.getAdapter().getItem(i) == form.findPreference(key)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
    }

    /** Taps "test settings" on a new setup screen and delivers the intent it sends. */
    private ActivityController<SetupActivity> testSettings(ActivityController<SetupActivity> setup) {
        // The tap records an activity start; newIntent delivers that intent back to the same
        // SetupActivity rather than opening a new one.
        tap(form(setup.get(), R.id.fragment_preference_setup), "pref_mip_test_settings");
        return setup.newIntent(shadowOf(host.app).getNextStartedActivity());
    }

    private AlertDialog setupDialog() {
        // String.valueOf turns a dialog without a message into "null", so the wait keeps polling
        // instead of throwing; the latest dialog is returned even when the wait ran out.
        host.await(() -> String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())
                .startsWith(text(R.string.activity_setup_could_not_validate_config)));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void assertHomeOpened() {
        // Peeks so the wait does not take the intent off the queue; the next line then takes and
        // checks it.
        host.await(() -> shadowOf(host.app).peekNextStartedActivity() != null);
        assertEquals(HomeActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(prefs().getAppInitialConfigDone());
    }

    private ToggleButton actionsToggle() {
        // Page 4 of the pager holds the register toggle; pumping after building and after paging
        // lets the page fragment create its view.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        host.pump();
        ((ViewPager) home.findViewById(R.id.viewpager)).setCurrentItem(4);
        host.pump();
        return home.getFragment(4).getView().findViewById(R.id.toggle_button_register);
    }

    @Test
    public void setupTestSettingsRegistersAndOpensHome() {
        host.startService();
        ActivityController<SetupActivity> setup = Robolectric.buildActivity(SetupActivity.class).setup();
        PreferenceFragment form = form(setup.get(), R.id.fragment_preference_setup);
        // Each field is filled in turn and the test-settings entry is checked to stay disabled
        // until the last one is set.
        String[][] fields = {{"pref_mip_server_port", "" + host.server.getPort()}, {"pref_mip_number_0", MipHost.NUMBER},
                {"pref_mip_extension", MipHost.EXTENSION}, {"pref_mip_passwd", MipHost.PASSWORD}, {"pref_mip_server_ip", "127.0.0.1"}};
        for (String[] f : fields) {
            assertFalse(form.findPreference("pref_mip_test_settings").isEnabled());
            ((EditTextPreference) form.findPreference(f[0])).setText(f[1]);
        }
        assertTrue(form.findPreference("pref_mip_test_settings").isEnabled());

        // Tested twice before the answer: two registering states, and no progress dialog stays up.
        testSettings(setup);
        testSettings(setup);
        // The latest dialog is the progress dialog from the second test, before any answer was
        // pumped.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertHomeOpened();
        // After Home opened, none of the dialogs shown along the way is still up.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        assertTrue(host.server.isRegistered());
        assertTrue(setup.get().isFinishing());
        assertTrue(prefs().getMipRegisterEnabled());
    }

    @Test
    public void setupFailureAsksToContinueAnyway() {
        host.configure(false);
        pref("pref_app_initial_config_done", false);
        pref("pref_mip_passwd", "wrong");
        host.startService();
        ActivityController<SetupActivity> setup = testSettings(Robolectric.buildActivity(SetupActivity.class).setup());
        AlertDialog dialog = setupDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains(text(R.string.mip_error_reg_unauthorized)));
        // The positive button continues despite the failure; Home opens with registration left
        // off.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertHomeOpened();
        assertFalse(prefs().getMipRegisterEnabled());
        // The first setup screen is torn down before a second one is built.
        setup.pause().stop().destroy();

        // No server listening: the engine times the request out after five ticks of the MIP timer.
        host.server.stop();
        pref("pref_mip_passwd", MipHost.PASSWORD);
        testSettings(Robolectric.buildActivity(SetupActivity.class).setup());
        host.tick(5);
        // With no answer at all the message holds only the two fixed texts, with no error reason
        // as in the refusal above.
        assertEquals(text(R.string.activity_setup_could_not_validate_config) + "\n\n"
                + text(R.string.activity_setup_would_like_to_continue), shadowOf(setupDialog()).getMessage());
    }

    @Test
    public void actionsToggleRegistersAndUnregisters() {
        pref("pref_app_initial_config_done", true);
        pref("pref_app_show_intro", false);
        // Before configure there are no server settings, so the first click leaves the toggle
        // unchecked and shows the check-settings alert.
        ToggleButton toggle = actionsToggle();
        toggle.performClick();
        assertFalse(toggle.isChecked());
        assertEquals(text(R.string.alert_message_check_settings), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        host.configure(false);
        toggle.performClick();
        // While the request is pending the toggle is disabled and a dialog shows; both clear when
        // the answer arrives.
        assertFalse(toggle.isEnabled());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(host.await(toggle::isEnabled));
        assertTrue(toggle.isChecked());
        assertTrue(host.server.isRegistered());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // A second click unregisters and turns the register preference off.
        toggle.performClick();
        assertTrue(host.await(() -> toggle.isEnabled() && !host.server.isRegistered()));
        assertEquals(STATUS_NOT_REGISTERING, status());
        assertFalse(prefs().getMipRegisterEnabled());
    }

    @Test
    public void actionsToggleBacksOffOnRefusalButNotOnTimeOut() {
        host.configure(false);
        pref("pref_mip_passwd", "wrong");
        ToggleButton toggle = actionsToggle();
        toggle.performClick();
        assertTrue(host.await(toggle::isEnabled));
        assertFalse(toggle.isChecked());
        assertFalse(prefs().getMipRegisterEnabled());
        // A refusal unchecks the toggle and turns the preference off; the toast joins three texts
        // with blank lines.
        assertEquals(text(R.string.mip_error_reg_default) + "\n\n" + text(R.string.mip_error_reg_unauthorized) + "\n\n"
                + text(R.string.verify_settings), ShadowToast.getTextOfLatestToast());

        // An unanswered request, in contrast, keeps the toggle checked and the preference on after
        // the five-tick time-out.
        host.server.stop();
        pref("pref_mip_passwd", MipHost.PASSWORD);
        toggle.performClick();
        host.tick(5);
        assertTrue(toggle.isEnabled());
        assertTrue(toggle.isChecked());
        assertTrue(prefs().getMipRegisterEnabled());
    }

    private static boolean wakeLockHeld() {
        // Looks only at the most recently created wake lock.
        return ShadowPowerManager.getLatestWakeLock().isHeld();
    }

    @Test
    public void noWakeLockIsKeptWhereNoRequestIsSent() {
        host.configure(true);
        // Mobile mode with the server down: the first attempt times out and a retry is scheduled
        // three minutes out.
        pref("pref_mip_is_mobile", true);
        host.server.stop();
        host.startService();
        host.tick(5);
        assertEquals(STATUS_UNREGISTERED, status());
        assertEquals(3, alarmIn(WAITING));

        // Stopped while only waiting to register: nothing is sent and the retry is dropped.
        broadcast(WIDGET_OFF);
        assertEquals(STATUS_NOT_REGISTERING, status());
        assertEquals(-1, alarmIn(WAITING));
        assertFalse(wakeLockHeld());

        // A waiting alarm that comes outside a waiting state sends nothing either.
        broadcast(new Intent(host.app, RegisterAlarmController.class).setAction(WAITING));
        assertFalse(wakeLockHeld());

        // Started without phone service: it waits for it, sending nothing.
        ServiceState state = new ServiceState();
        state.setState(ServiceState.STATE_OUT_OF_SERVICE);
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setServiceState(state);
        // The plain widget action asks to register; without phone service the status stays
        // unregistered and no wake lock is held.
        broadcast(new Intent("widget.ACTION_REGISTER"));
        assertEquals(STATUS_UNREGISTERED, status());
        assertFalse(wakeLockHeld());
    }

    @Test
    public void widgetTogglesRegistrationWhileTheServiceRuns() {
        host.configure(false);
        // Sent before the service runs, the widget action leaves the register preference off.
        broadcast(new Intent("widget.ACTION_REGISTER"));
        assertFalse(prefs().getMipRegisterEnabled());

        host.startService();
        broadcast(new Intent("widget.ACTION_REGISTER"));
        assertTrue(reaches(STATUS_REGISTERED));
        assertTrue(host.server.isRegistered());
        assertTrue(prefs().getMipRegisterEnabled());

        broadcast(WIDGET_OFF);
        assertTrue(reaches(STATUS_NOT_REGISTERING));
        assertFalse(host.server.isRegistered());
        assertFalse(prefs().getMipRegisterEnabled());
    }

    @Test
    public void alarmsRenewOrDropTheRegistration() throws Exception {
        host.configure(true).startService();
        assertTrue(reaches(STATUS_REGISTERED));
        // The server grants 360: the registration expires in 360 x 10 s and is renewed every ten minutes.
        assertEquals(10, alarmIn(WAITING));
        assertEquals(60, alarmIn(EXPIRED));

        // Collected only after the first registration, so the list shows just what the renewal
        // reports: one REGISTERED state.
        List<Integer> states = states();
        fire(WAITING);
        assertTrue(host.await(() -> states.equals(Arrays.asList(STATUS_REGISTERED))));

        // Expiry drops the registration at once, clears the expiry alarm and schedules a waiting
        // retry in three minutes.
        fire(EXPIRED);
        assertEquals(STATUS_UNREGISTERED, status());
        assertEquals(-1, alarmIn(EXPIRED));
        assertEquals(3, alarmIn(WAITING));
        fire(WAITING);
        assertTrue(reaches(STATUS_REGISTERED));
    }

    @Test
    public void unansweredUnregistrationIsRetriedAsOne() throws Exception {
        host.configure(true).startService();
        assertTrue(reaches(STATUS_REGISTERED));
        // The unregistration goes to a closed port, times out, and leaves the status registered
        // without connection with a retry alarm.
        moveServer(null);
        broadcast(WIDGET_OFF);
        host.tick(5);
        assertEquals(STATUS_REGISTERED_NO_CONNECTION, status());
        assertEquals(3, alarmIn(WAITING));

        pref("pref_mip_server_port", "" + host.server.getPort());
        fire(WAITING);
        assertTrue(reaches(STATUS_NOT_REGISTERING));
        assertFalse(host.server.isRegistered());
    }

    @Test
    public void forbiddenNetworkBlocksRegistrationUntilCheckedAgain() {
        network(ConnectivityManager.TYPE_WIFI);
        host.configure(true);
        // Registration allowed on mobile only while the active network is wifi, so starting shows
        // the blocked toast and sends nothing.
        pref("pref_general_enable_registrar", "mobile");
        host.startService();
        assertEquals(text(R.string.register_blocked_general_configuration), ShadowToast.getTextOfLatestToast());
        assertEquals(STATUS_NOT_REGISTERING, status());
        assertFalse(host.server.isRegistered());

        network(ConnectivityManager.TYPE_MOBILE);
        // The connectivity broadcast makes the app check again, now on mobile, and it registers.
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(reaches(STATUS_REGISTERED));

        // Settings now allow wifi only, on a mobile network: leaving them checks again.
        ShadowToast.reset();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        ((ListPreference) form(settings.get(), R.id.fragment_preferences).findPreference("pref_general_enable_registrar"))
                .setValue("wifi");
        settings.get().onBackPressed();
        settings.pause().stop().destroy();
        host.pump();
        assertEquals(text(R.string.register_blocked_general_configuration), ShadowToast.getTextOfLatestToast());
        assertEquals(STATUS_NOT_REGISTERING, status());
    }

    @Test
    public void bootStartsTheServiceWithAutostart() {
        host.configure(true);
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // No NomadService start reached pump, so the boot broadcast without autostart started
        // nothing.
        assertNull(host.service);

        pref("pref_general_autostart", true);
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNotNull(host.service);
        assertTrue(reaches(STATUS_REGISTERED));
    }

    @Test
    public void exitAndBackOnWelcomeStopEverything() {
        host.startService();
        Robolectric.buildActivity(WelcomeActivity.class).setup().get().onBackPressed();
        host.pump();
        // pump destroys the service once it stops itself, which leaves host.service null.
        assertNull(host.service);
        assertFalse(NomadService.mIsBoundService);

        host.configure(true);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        host.pump();
        assertTrue(reaches(STATUS_REGISTERED));
        MenuBuilder menu = (MenuBuilder) ((Toolbar) home.findViewById(R.id.toolbar)).getMenu();
        // Finds the exit item by its title and performs it as the toolbar menu would.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().equals(text(R.string.menu_exit))) {
                menu.performItemAction(menu.getItem(i), 0);
            }
        }
        assertTrue(home.isFinishing());
        assertTrue(host.await(() -> host.service == null));
        assertFalse(host.server.isRegistered());
        assertFalse(NomadService.mIsBoundService);
    }

    @Test
    public void changingTheActiveNumberRegistersWithItOrRollsBack() throws Exception {
        host.configure(true);
        pref("pref_mip_number_1", "5559999");
        host.startService();
        assertTrue(reaches(STATUS_REGISTERED));
        ListPreference numbers = (ListPreference) form(Robolectric.buildActivity(SettingsActivity.class).setup().get(),
                R.id.fragment_preferences).findPreference("pref_mip_numbers_list");

        numbers.setValue("1");
        // The status is already REGISTERING right after setValue, before any pump.
        assertEquals(STATUS_REGISTERING, status());
        assertTrue(reaches(STATUS_REGISTERED));
        assertEquals("5559999", prefs().getMipNumber());

        // Another exchange that refuses the account: the choice goes back to number 1.
        moveServer("changed");
        numbers.setValue("0");
        assertTrue(reaches(STATUS_NOT_REGISTERING));
        // The refusal by the moved server puts the list value and the active number id back to 1.
        assertEquals("1", numbers.getValue());
        assertEquals(1, prefs().getMipActiveNumberId());
    }

    private long timerTicks() {
        // Counts every broadcast addressed to MipTimeController since the test began, so the
        // figure is cumulative.
        return shadowOf(host.app).getBroadcastIntents().stream().filter(i -> i.getComponent() != null
                && i.getComponent().getClassName().equals(MipTimeController.class.getName())).count();
    }

    @Test
    public void mipTimerRunsWhileRequestsArePending() throws Exception {
        host.configure(true).startService();
        assertTrue(reaches(STATUS_REGISTERED));
        host.tick(6);
        // Three timer broadcasts in the six idle seconds after registering.
        assertEquals(3L, timerTicks());

        // An unanswered renewal: four busy ticks, the time-out on the fifth, then two more idle ones.
        host.server.stop();
        fire(WAITING);
        host.tick(10);
        // Ten in all: the earlier 3 plus the 4 busy, 1 time-out and 2 idle ticks of the comment
        // above.
        assertEquals(10L, timerTicks());
        assertEquals(STATUS_REGISTERED_NO_CONNECTION, status());
    }

    @Test
    public void losingPhoneServiceHoldsRegistration() throws Exception {
        host.configure(true);
        pref("pref_mip_is_mobile", true);
        host.startService();
        assertTrue(reaches(STATUS_REGISTERED));
        TelephonyManager tm = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        ServiceState state = new ServiceState();
        // Collected from here on, so the final list holds only the two renewals' states.
        List<Integer> states = states();

        state.setState(ServiceState.STATE_OUT_OF_SERVICE);
        shadowOf(tm).setServiceState(state);
        // Out of service, the renewal reports registered without connection at once, before any
        // pump wait.
        fire(WAITING);
        assertEquals(STATUS_REGISTERED_NO_CONNECTION, status());

        state.setState(ServiceState.STATE_IN_SERVICE);
        shadowOf(tm).setServiceState(state);
        // Back in service, the next renewal reports registered again.
        fire(WAITING);
        assertTrue(host.await(() -> states.equals(Arrays.asList(STATUS_REGISTERED_NO_CONNECTION, STATUS_REGISTERED))));
    }
}
