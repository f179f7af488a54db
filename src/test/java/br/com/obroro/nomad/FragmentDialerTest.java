/*
 * Opens HomeActivity on its dialer tab through MipHost and checks the keypad's editing and the
 * calls sent from it. For each call it looks at the number reaching host.server, the progress and
 * error dialogs and toasts, the prefix rule set in the preferences, and the rows written through
 * DatabaseHandler. Each test first calls open(), which chooses whether the host registers, and
 * host is closed in tearDown. Helpers press keys by character, read the display and collect a
 * dialog's message text by walking its views.
 */
package br.com.obroro.nomad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import br.com.obroro.database.DatabaseHandler;
import br.com.obroro.nomad.adapters.ContactInfo;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.ContactsProviderStub;

/** The dialer tab: its keypad, and calls placed from it through the MiP server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FragmentDialerTest {

    /**
     * Created with each test instance, but only configured in open(), since tests differ in
     * whether registration is wanted.
     */
    private final MipHost host = new MipHost();
    /**
     * The dialer fragment's view, set by open() and used by every helper below.
     */
    private View dialer;

    @After
    public void tearDown() {
        host.close();
    }

    /** HomeActivity on its dialer tab, with the service started and, if enabled, registered. */
    private void open(boolean register) {
        // The host and the contacts provider are set up before the activity is built.
        host.configure(register);
        ContactsProviderStub.install();
        Robolectric.buildActivity(HomeActivity.class).setup();
        host.pump();
        if (register) {
            // With registration on, calls are only made once the server reports it; the test fails
            // if that never happens.
            assertTrue(host.await(host.server::isRegistered));
        }
        // The dialer fragment is reached through FragmentDialer.getInstance(), and its view is
        // where the keys are found.
        dialer = FragmentDialer.getInstance().getView();
    }

    /**
     * Indexed by position in "0123456789*#": the ten digits, then star and pound.
     */
    private static final int[] KEYS = {R.id.llDialPadZero, R.id.llDialPadOne, R.id.llDialPadTwo,
            R.id.llDialPadThree, R.id.llDialPadFour, R.id.llDialPadFive, R.id.llDialPadSix, R.id.llDialPadSeven,
            R.id.llDialPadEight, R.id.llDialPadNine, R.id.llDialPadStar, R.id.llDialPadPound};

    private void type(String keys) {
        for (char c : keys.toCharArray()) {
            // indexOf returns -1 for any other character, which throws; '+' has no key and comes
            // only from a long press on zero.
            dialer.findViewById(KEYS["0123456789*#".indexOf(c)]).performClick();
        }
    }

    /**
     * all chooses the long press, which the caret test shows removing everything before the caret,
     * and everything at all when no caret was set.
     */
    private void erase(boolean all) {
        View erase = dialer.findViewById(R.id.ibDialPadDisplayErase);
        if (all) {
            erase.performLongClick();
        } else {
            erase.performClick();
        }
    }

    private String display() {
        return ((TextView) dialer.findViewById(R.id.etDialPadDisplayNumber)).getText().toString();
    }

    private void call() {
        dialer.findViewById(R.id.ib_call).performClick();
    }

    /** The dialog's message (a ProgressDialog has its own message view besides the alert's). */
    static String message(Dialog dialog) {
        // Searches the whole decor view, because a ProgressDialog shows its message in its own
        // view.
        return message(dialog.getWindow().getDecorView());
    }

    private static String message(View view) {
        // A view with id android.R.id.message adds its text, and any other view adds nothing.
        // Children are visited depth first and in order, so several message views are joined.
        String text = view.getId() == android.R.id.message ? ((TextView) view).getText().toString() : "";
        // The instanceof test runs on every round, so a plain View ends the loop at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text += message(((ViewGroup) view).getChildAt(i));
        }
        return text;
    }

    private SharedPreferences.Editor settings() {
        // Edits the default preferences of host.app; callers commit, and the next call() runs with
        // the new values.
        return PreferenceManager.getDefaultSharedPreferences(host.app).edit();
    }

    private String string(int id, Object... args) {
        return host.app.getString(id, args);
    }

    private boolean toastShows(String text) {
        // Returns whether host.await saw the latest toast equal text, so callers assert the
        // result.
        return host.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void keypadTypesLongZeroGivesPlusAndEraseRemovesOneOrAll() {
        open(false);
        type("0123456789*#");
        assertEquals("0123456789*#", display());
        dialer.findViewById(R.id.llDialPadZero).performLongClick();
        // A long press on zero appends "+" after the typed keys.
        assertEquals("0123456789*#+", display());
        erase(false);
        erase(false);
        // Each short erase, with no caret set, removes the last character, first "+" and then "#".
        assertEquals("0123456789*", display());
        erase(true);
        assertEquals("", display());
    }

    @Test
    public void keysAndEraseWorkAtTheCaretOfTheTouchedDisplay() {
        open(false);
        EditText display = dialer.findViewById(R.id.etDialPadDisplayNumber);
        type("1234");
        // Focus makes the display the touched field, so keys and erase act at its caret instead of
        // the end.
        assertTrue(display.requestFocus());
        display.setSelection(2);
        type("9");
        // 9 goes in at index 2, giving "12" + "9" + "34", and the caret moves to 3.
        assertEquals("12934", display());
        assertEquals(3, display.getSelectionStart());
        // Erase removes the character before the caret, the 9.
        erase(false);
        assertEquals("1234", display());
        // A selection from 3 to 1, given reversed, is removed as a whole: "1234" becomes "14".
        display.setSelection(3, 1);
        erase(false);
        assertEquals("14", display());
        display.setSelection(0);
        // With the caret at 0 there is nothing before it, so the text stays "14".
        erase(false);
        assertEquals("14", display());
        display.setSelection(1);
        // A long erase with the caret at 1 removes "1" and leaves "4".
        erase(true);
        assertEquals("4", display());
    }

    @Test
    public void callFromDialerIsLoggedReachesTheServerAndShowsItsProgress() {
        open(true);
        type("33334444");
        call();

        // Eight digits reach the default prefix rule (8 digits, prefix 0).
        Dialog calling = ShadowDialog.getLatestDialog();
        // Right after the click, the latest dialog is the calling progress, still showing.
        assertTrue(calling.isShowing());
        assertEquals(string(R.string.fragment_nomad_calling), message(calling));
        // The prefix 0 goes before the eight digits: "033334444".
        assertTrue(toastShows(string(R.string.mip_call_state_connected, "033334444")));
        assertEquals("033334444", host.server.getLastCallTo());
        assertTrue(host.server.isCallUp(MipHost.EXTENSION));

        // Once the call is up, the last dialog shown carries the dialing text, and no dialog is
        // still showing.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        assertEquals(string(R.string.mip_call_state_dialing), message(shown.get(shown.size() - 1)));
        assertTrue(shown.stream().noneMatch(Dialog::isShowing));

        DatabaseHandler db = new DatabaseHandler(host.app);
        // The database keeps the number as typed, without the prefix, in both top calls and
        // recents.
        assertEquals("33334444", db.getTopCall(new ContactInfo("33334444")).getPhoneNumber());
        assertEquals("33334444", db.getFirstRecent().getPhoneNumber());
    }

    @Test
    public void prefixRuleCountsDigitsAndCanBeTurnedOff() {
        open(true);
        type("3333444");
        call();
        // Seven digits fall short of the default eight, so no prefix is sent.
        assertTrue(host.await(() -> "3333444".equals(host.server.getLastCallTo())));

        // The display still holds the number, so call() redials it; with digits "4" and prefix
        // "9", the same seven digits go out as "93333444".
        settings().putString("pref_advanced_number_digits", "4").putString("pref_advanced_prefix", "9").commit();
        call();
        assertTrue(host.await(() -> "93333444".equals(host.server.getLastCallTo())));

        // With the rule turned off, the number goes out unchanged.
        settings().putBoolean("pref_advanced_allowed", false).commit();
        call();
        assertTrue(host.await(() -> "3333444".equals(host.server.getLastCallTo())));

        // Three calls to one number make one top call row that counts three.
        DatabaseHandler db = new DatabaseHandler(host.app);
        assertEquals(1, db.getAllTopCalls().size());
        assertEquals(3, db.getTopCall(new ContactInfo("3333444")).getCount());
        assertEquals(3, db.getAllRecents().size());
    }

    @Test
    public void wrongCallPasswordOffersTheSettings() {
        open(true);
        // The wrong password is set after open(true) has registered.
        settings().putString("pref_mip_passwd", "wrong").commit();
        type("2002");
        call();

        // Waits until the latest dialog is no longer the progress dialog, then expects the alert.
        assertTrue(host.await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)));
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        String message = message(alert);
        assertTrue(message, message.contains(string(R.string.mip_error_rd_password)));
        assertTrue(message, message.contains(string(R.string.verify_settings)));
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.pump();
        // The positive button starts SettingsActivity.
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
        // No call reached the server.
        assertNull(host.server.getLastCallTo());
    }

    @Test
    public void otherRefusalsAndTimeOutShowTheirMessage() {
        // Registration off: the server refuses the call with code 7.
        open(false);
        type("2002");
        call();
        // The refusal shows as the call-impossible toast.
        assertTrue(toastShows(string(R.string.mip_error_call_impossible)));

        // No answer: the engine times the request out after five seconds.
        host.server.stop();
        call();
        // After four ticks the latest toast is still the earlier refusal; two more pass the
        // time-out and show its toast.
        host.tick(4);
        assertEquals(string(R.string.mip_error_call_impossible), ShadowToast.getTextOfLatestToast());
        host.tick(2);
        assertEquals(string(R.string.mip_error_call_timed_out), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void callKeyFillsTheLastNumberRefusesOtherCharactersAndAsksForSettings() {
        open(false);
        call();
        // With no recents, the call key leaves an empty display empty.
        assertEquals("", display());

        DatabaseHandler db = new DatabaseHandler(host.app);
        db.addRecent(new ContactInfo("5550001", "A", 1000, 2));
        db.addRecent(new ContactInfo("5550002", "B", 3000, 1));
        db.addRecent(new ContactInfo("5550003", "C", 2000, 2));
        call();
        // 5550003 is the type 2 entry, the value of CallLog.Calls.OUTGOING_TYPE, with the larger
        // time; 5550002 is newer but has type 1.
        assertEquals("5550003", display());

        // A dash in the number is refused with the validation toast.
        FragmentDialer.getInstance().updateDialer("555-0003");
        call();
        assertEquals(string(R.string.fragment_nomad_calling_number_validation_error), ShadowToast.getTextOfLatestToast());

        // A blank password makes the call show the check-settings alert; the recents still count
        // 3, so neither refused call was logged.
        settings().putString("pref_mip_passwd", " ").commit();
        FragmentDialer.getInstance().updateDialer("5550003");
        call();
        assertEquals(string(R.string.alert_message_check_settings), message(ShadowDialog.getLatestDialog()));
        assertEquals(3, db.getAllRecents().size());
    }
}
