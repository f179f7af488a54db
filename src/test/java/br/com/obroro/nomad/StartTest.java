/*
 * Checks start paths and screens that need no registration: whether HomeActivity opens the intro,
 * the welcome screen or its tabs, where the options menu leads, which manual help opens per
 * locale, the settings summaries and numbers list, and how the welcome screen reacts to the setup
 * result. setUp gives each test a fresh MipHost, the shared preferences and the contacts provider
 * stub before any activity is built. Activities are built with Robolectric, and what they start is
 * read back from the application's recorded start queues: next() takes and opens the next
 * activity, assertStopRequested drains the service starts and checks the last one.
 */
package br.com.obroro.nomad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.view.Menu;
import android.widget.ListView;

import br.com.obroro.nomad.mip.MipNotificationManager;
import br.com.obroro.nomad.preferences.NomadPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;

import stubs.ContactsProviderStub;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private MipHost host;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        host = new MipHost();
        prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
        ContactsProviderStub.install();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** The last service start recorded asks NomadService to stop its tasks. */
    private void assertStopRequested() {
        // Drains the whole queue and keeps only the last start; with nothing recorded, last stays
        // null and the check fails.
        Intent intent, last = null;
        while ((intent = shadowOf(host.app).getNextStartedService()) != null) {
            last = intent;
        }
        assertEquals(NomadService.class.getName(), last.getComponent().getClassName());
        assertEquals("br.com.obroro.nomad.ACTION_STOP_TASKS", last.getAction());
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The next activity started, checked to be of the given class, and opened. */
    private <T extends Activity> T next(Class<T> type) {
        // Takes the intent off the queue, so successive calls see successive starts in order.
        Intent intent = shadowOf(host.app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return start(type, intent);
    }

    private static Menu menu(HomeActivity home) {
        // A RoboMenu filled by onCreateOptionsMenu directly; items are read by their position in
        // that menu.
        Menu menu = new RoboMenu(home);
        home.onCreateOptionsMenu(menu);
        return menu;
    }

    private SettingsActivity.PreferenceFragment settings() {
        // Builds a new SettingsActivity on each call, so its fragment reads the preferences as
        // they stand at that moment.
        return (SettingsActivity.PreferenceFragment) start(SettingsActivity.class, null).getFragmentManager()
                .findFragmentById(R.id.fragment_preferences);
    }

    @Test
    public void firstStartShowsTheIntroUntilSkippedOrDone() {
        host.configure(false);
        for (int button : new int[] {R.id.skip, R.id.done}) {
            // The intro flag is removed each round so Home shows the intro again before the second
            // button is tried.
            prefs.edit().remove("pref_app_show_intro").commit();
            start(HomeActivity.class, null);
            JIntroActivity intro = next(JIntroActivity.class);
            intro.findViewById(button).performClick();
            assertTrue(intro.isFinishing());
            assertFalse(prefs.getBoolean("pref_app_show_intro", true));

            start(HomeActivity.class, null);
            // Once either button set the flag false, Home starts no other activity.
            assertNull(shadowOf(host.app).getNextStartedActivity());
        }
    }

    @Test
    public void startBeforeSetupWelcomesAndBackStopsTheTasks() {
        // Intro off but setup never done: Home finishes itself and starts the welcome screen.
        prefs.edit().putBoolean("pref_app_show_intro", false).commit();
        assertTrue(start(HomeActivity.class, null).isFinishing());
        WelcomeActivity welcome = next(WelcomeActivity.class);
        welcome.findViewById(R.id.know_more_button).performClick();
        next(AboutActivity.class);
        welcome.findViewById(R.id.setup_button).performClick();
        next(SetupActivity.class);
        welcome.onBackPressed();
        assertTrue(welcome.isFinishing());
        assertStopRequested();
    }

    @Test
    public void configuredStartShowsFiveTabsWithTheirIcons() {
        host.configure(false);
        HomeActivity home = start(HomeActivity.class, null);
        // With setup done and the intro off, Home starts nothing and shows its tabs.
        assertNull(shadowOf(host.app).getNextStartedActivity());
        TabLayout tabs = home.findViewById(R.id.tabs);
        int[] icons = {R.drawable.phone, R.drawable.favorite, R.drawable.contacts, R.drawable.history, R.drawable.settings};
        List<Class<?>> pages = Arrays.asList(FragmentDialer.class, FragmentFavorite.class, FragmentContacts.class,
                FragmentRecents.class, FragmentActions.class);
        assertEquals(5, tabs.getTabCount());
        for (int i = 0; i < 5; i++) {
            assertEquals(icons[i], shadowOf(tabs.getTabAt(i).getIcon()).getCreatedFromResId());
            tabs.getTabAt(i).select();
            // Pumping after each select lets the pager create that page's fragment and view.
            host.pump();
            assertEquals(pages.get(i), home.getFragment(i).getClass());
            assertNotNull(home.getFragment(i).getView());
        }

        // Recreated (turned, or brought back after its process went): the pages it shows.
        HomeActivity recreated = Robolectric.buildActivity(HomeActivity.class).setup().recreate().get();
        host.pump();
        // Only the first two pages are checked to have views after recreation.
        for (int i = 0; i < 2; i++) {
            assertNotNull(recreated.getFragment(i).getView());
        }
    }

    @Test
    public void menuOpensSettingsIntroHelpAboutAndExitStopsTheTasks() throws Exception {
        host.configure(false);
        HomeActivity home = start(HomeActivity.class, null);
        Menu menu = menu(home);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        // The default-locale menu titles, in this order; the calls below go by these positions.
        assertEquals(Arrays.asList("Configurações", "Permissões", "Ajuda", "Sobre", "Sair"), titles);

        home.onOptionsItemSelected(menu.getItem(0));
        next(SettingsActivity.class);
        home.onOptionsItemSelected(menu.getItem(1));
        next(JIntroActivity.class);
        home.onOptionsItemSelected(menu.getItem(2));
        assertHelp("file:///android_asset/www/manual.html");
        home.onOptionsItemSelected(menu.getItem(3));
        next(AboutActivity.class);
        home.onOptionsItemSelected(menu.getItem(4));
        assertTrue(home.isFinishing());
        assertStopRequested();
    }

    private void assertHelp(String url) throws Exception {
        WebViewActivity help = next(WebViewActivity.class);
        assertEquals(url, help.getIntent().getStringExtra("url"));
        // Opening the asset path, without the android_asset prefix, fails the test if the manual
        // file is missing.
        help.getAssets().open(url.substring("file:///android_asset/".length())).close();
    }

    @Test
    @Config(qualifiers = "es")
    public void helpUnderSpanishOpensTheSpanishManual() throws Exception {
        host.configure(false);
        HomeActivity home = start(HomeActivity.class, null);
        home.onOptionsItemSelected(menu(home).getItem(2));
        assertHelp("file:///android_asset/www/manual_es.html");
    }

    @Test
    public void settingsShowSummariesNumbersAndPostPictureChanges() {
        host.configure(false);
        prefs.edit().putString("pref_mip_number_2", "5552222").putString("pref_mip_number_4", "5554444")
                .putString("pref_general_enable_registrar", "mobile").commit();
        SettingsActivity.PreferenceFragment fragment = settings();
        // Values the fragment is expected to show, with the password masked and the prefix and
        // digit count present without being stored by the test.
        String[][] summaries = {
                {"pref_general_enable_registrar", fragment.getString(R.string.pref_general_register_settings_mobile)},
                {"pref_mip_numbers_list", MipHost.NUMBER},
                {"pref_mip_number_0", MipHost.NUMBER}, {"pref_mip_number_2", "5552222"}, {"pref_mip_number_4", "5554444"},
                {"pref_mip_extension", MipHost.EXTENSION}, {"pref_mip_passwd", "******"},
                {"pref_mip_server_ip", "127.0.0.1"}, {"pref_mip_server_port", Integer.toString(host.server.getPort())},
                {"pref_advanced_prefix", "0"}, {"pref_advanced_number_digits", "8"}};
        for (String[] summary : summaries) {
            assertEquals(summary[0], summary[1], String.valueOf(fragment.findPreference(summary[0]).getSummary()));
        }
        ListPreference numbers = (ListPreference) fragment.findPreference("pref_mip_numbers_list");
        // Empty slots 1 and 3 are left out, so the list has three entries whose values are their
        // slot indexes.
        assertEquals(Arrays.asList(MipHost.NUMBER, "5552222", "5554444"), Arrays.asList(numbers.getEntries()));
        assertEquals(Arrays.asList("0", "2", "4"), Arrays.asList(numbers.getEntryValues()));

        List<Object> posted = new ArrayList<>();
        MipNotificationManager.getInstance().addObserver("DATA_CHANGED_NOTIFICATION", (o, data) -> posted.add(data));
        ListView list = fragment.getView().findViewById(android.R.id.list);
        // Clicks the contact-pictures entry through the list; that turns the setting off and posts
        // exactly one data-changed notification.
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) == fragment.findPreference("pref_general_show_contact_pictures")) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
            }
        }
        assertFalse(NomadPreferences.getInstance().getGenShowContactsPhotosEnabled());
        assertEquals(1, posted.size());
        assertEquals(101, ((NomadResponseData) posted.get(0)).getState());
    }

    @Test
    public void introWhileAPermissionIsMissingAndWelcomeClosesOnlyOnSetupSuccess() {
        host.configure(false);
        // One missing permission makes Home open the intro even though configure turned the intro
        // off.
        shadowOf(host.app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        start(HomeActivity.class, null);
        next(JIntroActivity.class);

        WelcomeActivity welcome = start(WelcomeActivity.class, null);
        welcome.findViewById(R.id.setup_button).performClick();
        Intent setup = shadowOf(welcome).getNextStartedActivityForResult().intent;
        // A cancelled setup keeps the welcome screen open; only RESULT_OK closes it.
        shadowOf(welcome).receiveResult(setup, Activity.RESULT_CANCELED, null);
        assertFalse(welcome.isFinishing());
        shadowOf(welcome).receiveResult(setup, Activity.RESULT_OK, null);
        assertTrue(welcome.isFinishing());

        // Back once setup is done leaves the service running.
        shadowOf(host.app).clearStartedServices();
        start(WelcomeActivity.class, null).onBackPressed();
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void numbersListFallsBackToTheFirstNumberAndIsOffWithoutNumbers() {
        host.configure(false);
        // With slot 0 empty, the active number falls back to the first filled slot, 2.
        prefs.edit().putString("pref_mip_number_0", "").putString("pref_mip_number_2", "5552222").commit();
        ListPreference numbers = (ListPreference) settings().findPreference("pref_mip_numbers_list");
        assertEquals(2, NomadPreferences.getInstance().getMipActiveNumberId());
        assertEquals("5552222", numbers.getSummary().toString());

        // With no number left, the list has no entries and is disabled.
        prefs.edit().putString("pref_mip_number_2", "").commit();
        numbers = (ListPreference) settings().findPreference("pref_mip_numbers_list");
        assertFalse(numbers.isEnabled());
        assertEquals(0, numbers.getEntries().length);
    }
}
