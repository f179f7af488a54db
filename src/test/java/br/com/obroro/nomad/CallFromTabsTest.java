package br.com.obroro.nomad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import br.com.obroro.database.DatabaseHandler;
import br.com.obroro.nomad.adapters.ContactInfo;
import br.com.obroro.nomad.adapters.MainAdapter;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.ContactsProviderStub;

/** Calls placed from the favorites, contacts and history tabs, and what the phone and server bring. */
@RunWith(RobolectricTestRunner.class)
public class CallFromTabsTest {

    /**
     * JUnit builds a new instance per test method, so each test gets its own host, contacts stub
     * and database handle.
     */
    private final MipHost host = new MipHost();
    private final ContactsProviderStub contacts = ContactsProviderStub.install();
    private final DatabaseHandler db = new DatabaseHandler(host.app);
    private HomeActivity activity;

    @After
    public void tearDown() {
        host.close();
    }

    private void open() {
        host.configure(true);
        activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        host.pump();
        assertTrue(host.await(host.server::isRegistered));
    }

    private ViewPager pager() {
        return activity.findViewById(R.id.viewpager);
    }

    /** Shows a tab and waits until the list (found by id) has a row. */
    private <T extends ViewGroup> T tab(int index, int listId) {
        pager().setCurrentItem(index);
        // Several tab fragments stay alive in the pager, so the list is found by whichever
        // fragment's view holds the id, not by the tab index; get() fails the test if none holds
        // it.
        T list = activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f.getView() != null && f.getView().findViewById(listId) != null)
                .findFirst().get().getView().findViewById(listId);
        // Rows load asynchronously, so the list is polled until it shows at least one.
        assertTrue(host.await(() -> list.getChildCount() > 0));
        return list;
    }

    /** Picks "call" (the first option) in the selector that a tap on a row opened. */
    private void callFromSelector(String number) {
        // After the call reaches the server, the pager must be back on tab 0, the dialer.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertTrue(host.await(() -> number.equals(host.server.getLastCallTo())));
        assertEquals(0, pager().getCurrentItem());
    }

    private String display() {
        return ((TextView) FragmentDialer.getInstance().getView().findViewById(R.id.etDialPadDisplayNumber))
                .getText().toString();
    }

    @Test
    public void selectorOfFavoritesHistoryAndContactsCalls() {
        db.addFavorite(new ContactInfo("Favorita", "2101"));
        db.addRecent(new ContactInfo("2102", "", 1000, 1));
        // The number is stored with punctuation; the call goes to "2103", with the parentheses and
        // space stripped.
        contacts.addContact("Contato", "(21) 03", Phone.TYPE_WORK, null, null);
        open();

        ListView history = tab(3, R.id.list_recents);
        history.performItemClick(history.getChildAt(0), 0, 0);
        callFromSelector("2102");

        ListView favorites = tab(1, R.id.lv_main_list);
        favorites.performItemClick(favorites.getChildAt(1), 1, 1); // row 0: the top call 2102
        callFromSelector("2101");
        assertEquals("2101", display());

        RecyclerView list = tab(2, R.id.lvMainContactList);
        list.getChildAt(0).performClick();
        callFromSelector("2103");
        assertEquals("2103", display());
    }

    @Test
    public void rowCallButtonsCall() {
        db.addFavorite(new ContactInfo("Favorita", "2201"));
        db.addRecent(new ContactInfo("2202", "", 1000, 1));
        contacts.addContact("Contato", "(22) 03", Phone.TYPE_WORK, null, null);
        open();

        tab(3, R.id.list_recents).getChildAt(0).findViewById(R.id.call_button).performClick();
        assertTrue(host.await(() -> "2202".equals(host.server.getLastCallTo())));
        tab(1, R.id.lv_main_list).getChildAt(1).findViewById(R.id.call_button).performClick();
        assertTrue(host.await(() -> "2201".equals(host.server.getLastCallTo())));
        tab(2, R.id.lvMainContactList).getChildAt(0).findViewById(R.id.call_button).performClick();
        assertTrue(host.await(() -> "2203".equals(host.server.getLastCallTo())));
    }

    /** The MEDIA_BUTTON broadcasts sent, as "action:keycode". */
    private List<String> mediaButtons() {
        // Each media-button broadcast becomes "action:keycode", so one headset click reads as
        // ACTION_DOWN then ACTION_UP of KEYCODE_HEADSETHOOK.
        return shadowOf(host.app).getBroadcastIntents().stream()
                .filter(i -> Intent.ACTION_MEDIA_BUTTON.equals(i.getAction()))
                .map(i -> i.<KeyEvent>getParcelableExtra(Intent.EXTRA_KEY_EVENT))
                .map(e -> e.getAction() + ":" + e.getKeyCode()).collect(Collectors.toList());
    }

    private void ring() {
        // Simulates the system's phone-state broadcast for a ringing phone; pump lets the app's
        // receivers handle it.
        host.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        host.pump();
    }

    private void dial(String number) {
        // Fills the dialer display and taps its call button, as a user would.
        FragmentDialer.getInstance().updateDialer(number);
        FragmentDialer.getInstance().getView().findViewById(R.id.ib_call).performClick();
    }

    private void autoAnswer(boolean on) {
        // commit writes the setting synchronously, so the next dial reads it; the auto-answer flag
        // is captured when a call is dialed.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putBoolean("pref_general_autocall_answering", on).commit();
    }

    @Test
    public void autoAnswerPicksUpThePhoneRingingForAWaitingCall() {
        open();
        autoAnswer(true);
        dial("2301");
        // The connected toast shows the exchange bridged the call, which ends the wait for 2301.
        String connected = activity.getString(R.string.mip_call_state_connected, "2301");
        assertTrue(host.await(() -> connected.equals(ShadowToast.getTextOfLatestToast())));
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // The last dialog shown while dialing holds the dialing state and the auto-answer note,
        // separated by a blank line.
        assertEquals(activity.getString(R.string.mip_call_state_dialing) + "\n \n"
                + activity.getString(R.string.fragment_nomad_waiting_auto_call_answering),
                FragmentDialerTest.message(shown.get(shown.size() - 1)));
        ring(); // the call is connected, not waiting
        assertTrue(mediaButtons().isEmpty());

        host.server.stop(); // the exchange does not answer, so the call waits
        dial("2302");
        ring();
        List<String> headsetClick = Arrays.asList(KeyEvent.ACTION_DOWN + ":" + KeyEvent.KEYCODE_HEADSETHOOK,
                KeyEvent.ACTION_UP + ":" + KeyEvent.KEYCODE_HEADSETHOOK);
        // Exactly one click was sent, for the ring of waiting call 2302.
        assertEquals(headsetClick, mediaButtons());
        assertEquals("2302", ((TextView) ShadowToast.getLatestToast().getView()
                .findViewById(R.id.tvDialogOutgoingInfo)).getText().toString());

        autoAnswer(false);
        dial("2303");
        ring();
        // Dialed with auto answer off, 2303 rings without a new click, so the list still holds
        // only the earlier one.
        assertEquals(headsetClick, mediaButtons());
    }

    @Test
    public void incomingCallIsLoggedAndReloadsHistoryAndFavorites() {
        open();
        ListView history = tab(2, R.id.list_recents); // tabs 1 to 3 are up
        ListView favorites = tab(2, R.id.lv_main_list);
        // Counted before the new favorite is added, so the later count shows the list reloaded
        // after the incoming call.
        int favoriteRows = favorites.getAdapter().getCount();
        db.addFavorite(new ContactInfo("Nova", "2401"));

        // The server announces an incoming call for this extension; logging it must reload both
        // the history and favorites lists.
        host.server.ring(MipHost.EXTENSION, "5559876", "Maria");
        assertTrue(host.await(() -> db.getAllRecents().size() == 1));
        assertEquals("5559876", db.getAllRecents().get(0).getPhoneNumber());
        // The logged entry has call type 1, the type the seeded recents in the other tests also
        // use.
        assertEquals(1, db.getAllRecents().get(0).getCallType());
        assertTrue(host.await(() -> ((MainAdapter) history.getAdapter()).getContactsCount() == 1));
        assertEquals("5559876", ((ContactInfo) history.getAdapter().getItem(0)).getPhoneNumber());
        assertEquals(favoriteRows + 1, favorites.getAdapter().getCount());
        // The toast built from the server's announcement shows the name followed by the number in
        // parentheses.
        assertEquals("Maria (5559876)", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
    }
}
