/*
 * Drives the call actions (end call, transfer, recording, porter) and incoming-call info through
 * the real UI against host.server. It then checks the toasts, progress dialogs and
 * MipActionManager flags that the answers produce, and uses the server's call and registration
 * state to confirm what reached it. openTab builds one HomeActivity lazily and waits until it is
 * registered. spyOnActions swaps the UDP listener to record each outgoing action mail while still
 * forwarding it. After the server is stopped, tickUntilToast advances the timer to reach each
 * time-out. tearDown closes the host, so the next test starts with a new one.
 */
package br.com.obroro.nomad.mip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import br.com.obroro.database.DatabaseHandler;
import br.com.obroro.nomad.HomeActivity;
import br.com.obroro.nomad.MipHost;
import br.com.obroro.nomad.R;
import br.com.obroro.nomad.adapters.ContactInfo;
import br.com.obroro.nomad.mip.listeners.MipUdpListener;
import br.com.obroro.nomad.mip.response.MipCallInfoResponseData;
import br.com.obroro.nomad.utils.CallUtil;

import stubs.ContactsProviderStub;

@RunWith(RobolectricTestRunner.class)
public class MipActionManagerTest {

    private MipHost host;
    /**
     * Built on the first openTab and reused by later calls, so every tab in a test belongs to the
     * same activity.
     */
    private HomeActivity home;

    @Before
    public void setUp() {
        // Each test gets a new, empty contacts provider before the host and activity are created.
        ContactsProviderStub.install();
        // The true argument leads to registration once the service runs, which openTab waits for.
        host = new MipHost().configure(true);
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void endCallFromTheDialerShowsTheServersAnswer() {
        View dialer = openTab(0);
        dial(dialer, "2002");
        dialer.findViewById(R.id.ib_call).performClick();
        // The call must be up at the server first; otherwise the server answers any action except
        // code 5 with error 7.
        assertTrue(host.await(() -> host.server.isCallUp(MipHost.EXTENSION)));

        dialer.findViewById(R.id.ib_end_call).performClick();
        awaitToast(R.string.mip_error_act_end_call_ok);
        // The server removes the user's call entry for action codes 0 and 2, so the end call
        // leaves no call up.
        assertFalse(host.server.isCallUp(MipHost.EXTENSION));
    }

    @Test
    public void transferFromTheDialerAndTheSelectorShowsTransferringUntilTheAnswer() {
        View dialer = openTab(0);
        // Installed before dialing, so both transfer mails in this test are recorded in the order
        // they are sent.
        List<String> sent = spyOnActions();
        dial(dialer, "2002");
        dialer.findViewById(R.id.ib_call).performClick();
        assertTrue(host.await(() -> host.server.isCallUp(MipHost.EXTENSION)));

        // Dialer: "transferring" until the server answers; the call is then down.
        dial(dialer, "");
        // The transfer target is typed after the empty dial has cleared the 2002 that was still in
        // the display.
        dial(dialer, "2003");
        dialer.findViewById(R.id.ib_transfer).performClick();
        // The progress dialog is already showing on the click, before any answer arrives.
        assertProgress(R.string.fragment_nomad_transfering);
        awaitToast(R.string.mip_error_act_transfer_ok);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Transfer is action code 2, which the server handles like end call by dropping the call
        // entry.
        assertFalse(host.server.isCallUp(MipHost.EXTENSION));

        // Selector dialog of the history entry the call left: no call up, so "impossible".
        ListView recents = openTab(3).findViewById(R.id.list_recents);
        // Row 0 is the newest history entry, the call to 2002 just made; clicking it opens the
        // selector alert.
        recents.performItemClick(recents.getAdapter().getView(0, null, recents), 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertProgress(R.string.fragment_nomad_transfering);
        assertTrue(MipActionManager.getInstance().isTransferingCall());
        // The first transfer took the call down, so the server answers this one with error 7,
        // shown as "impossible".
        awaitToast(R.string.mip_error_act_transfer_impossible);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(MipActionManager.getInstance().isTransferingCall());
        // Each entry is code|user|option: two transfers (code 2) from the extension, first to the
        // typed 2003 and then to 2002 from the history entry.
        assertEquals(List.of("2|" + MipHost.EXTENSION + "|2003", "2|" + MipHost.EXTENSION + "|2002"), sent);
    }

    @Test
    public void transferValidatesTheNumberAndSendsNothingElse() {
        View dialer = openTab(0);
        List<String> sent = spyOnActions();
        dialer.findViewById(R.id.ib_transfer).performClick();
        assertEquals(string(R.string.fragment_nomad_transfer_empty_validation_error), ShadowToast.getTextOfLatestToast());
        ((EditText) dialer.findViewById(R.id.etDialPadDisplayNumber)).setText("20a2");
        dialer.findViewById(R.id.ib_transfer).performClick();
        assertEquals(string(R.string.fragment_nomad_transfer_empty_validation_error), ShadowToast.getTextOfLatestToast());
        assertTrue(sent.isEmpty());
        assertFalse(MipActionManager.getInstance().isTransferingCall());
        // No dialog was ever shown, because validation fails before any progress appears.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void recordingFromTheActionsTabShowsProgressThenTheAnswer() {
        View actions = openTab(4);
        // The call is placed through CallUtil directly, since only the actions tab is open.
        CallUtil.call(home, "2002", "");
        assertTrue(host.await(() -> host.server.isCallUp(MipHost.EXTENSION)));

        actions.findViewById(R.id.button_start_recording).performClick();
        assertProgress(R.string.fragment_actions_starting_recording);
        assertTrue(MipActionManager.getInstance().isStartingRecordingCall());
        awaitToast(R.string.mip_error_act_start_recording_ok);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Recording codes are neither 0, 2 nor 5, so the server only checks that the call is up.
        // The call therefore stays up for the stop request as well.
        actions.findViewById(R.id.button_stop_recording).performClick();
        assertProgress(R.string.fragment_actions_stoping_recording);
        assertTrue(MipActionManager.getInstance().isStoppingRecordingCall());
        awaitToast(R.string.mip_error_act_stop_recording_ok);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(MipActionManager.getInstance().isStoppingRecordingCall());
    }

    @Test
    public void porterSendsThePasswordAndShowsTheAnswer() {
        View actions = openTab(4);
        List<String> sent = spyOnActions();

        // Porter is action code 5, which the server answers OK even with no call up.
        porter(actions, "4321");
        awaitToast(R.string.mip_error_act_porter_ok);
        // No toast is awaited here; the mail is recorded the moment it is sent, and an empty
        // password goes out as "empty".
        porter(actions, "");
        assertEquals(List.of("5|" + MipHost.EXTENSION + "|4321", "5|" + MipHost.EXTENSION + "|empty"), sent);
    }

    @Test
    public void ringingPhoneShowsAndLogsTheCallerTheServerNames() {
        // The false argument means no registration. The ringing query below still gets answered,
        // because the server does not check registration for it.
        host.configure(false).startService();
        List<MipCallInfoResponseData> infos = new ArrayList<>();
        MipNotificationManager.getInstance().addObserver("MIP_CALL_INFO_NOTIFICATION",
                (o, data) -> infos.add((MipCallInfoResponseData) data));

        // ring keeps the caller at the server; the RINGING broadcast is what makes the app ask for
        // it.
        host.server.ring(MipHost.EXTENSION, "5550001", "Maria");
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        assertTrue(host.await(() -> ShadowToast.getLatestToast() != null));
        // The server's display "5550001-Maria\" reaches the user as "Maria (5550001)".
        assertEquals("Maria (5550001)", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        ContactInfo logged = new DatabaseHandler(host.app).getAllRecents().get(0);
        assertEquals("5550001", logged.getPhoneNumber());
        assertEquals("Maria", logged.getName());
        assertEquals(1, logged.getCallType());
        assertEquals(1, infos.size());
        assertEquals("5550001", infos.get(0).getIdentification());
        assertEquals("Maria", infos.get(0).getName());
    }

    @Test
    public void ringingWithoutACallerOrWhenIdleReachesNobody() {
        host.configure(false).startService();
        List<MipCallInfoResponseData> infos = new ArrayList<>();
        MipNotificationManager.getInstance().addObserver("MIP_CALL_INFO_NOTIFICATION",
                (o, data) -> infos.add((MipCallInfoResponseData) data));

        // Ringing with no caller known to the server is answered REQRNG_NOK 7: nothing shown or logged.
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        // The server has no ringing user, so the request is answered with error code 7. The IDLE
        // broadcast before it sent nothing, so this is the first info.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        assertTrue(host.await(() -> !infos.isEmpty()));
        assertTrue(infos.get(0).getError());
        assertEquals(7, infos.get(0).getErrorCode());
        assertNull(ShadowToast.getLatestToast());
        // An error answer produces neither a toast nor a history entry.
        assertTrue(new DatabaseHandler(host.app).getAllRecents().isEmpty());

        // Idle asked nothing: the answers come in order, and the next one is the second.
        host.server.ring(MipHost.EXTENSION, "5550001", "Maria");
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        assertTrue(host.await(() -> !infos.get(infos.size() - 1).getError()));
        // Exactly two infos: the error answer and this one. This shows IDLE added none and the
        // earlier answer was not repeated.
        assertEquals(2, infos.size());
    }

    @Test
    public void aCallerAnnouncedAndAskedForIsLoggedOnceUntilThePhoneIsIdle() {
        // Registered, the server knows the phone's address, so ring pushes the caller at once and
        // the app logs it before any phone state.
        host.configure(true).startService();
        assertTrue(host.await(() -> MipRegisterManager.getInstance().isRegistered()));
        List<MipCallInfoResponseData> infos = new ArrayList<>();
        MipNotificationManager.getInstance().addObserver("MIP_CALL_INFO_NOTIFICATION",
                (o, data) -> infos.add((MipCallInfoResponseData) data));
        DatabaseHandler database = new DatabaseHandler(host.app);

        host.server.ring(MipHost.EXTENSION, "5550001", "Maria");
        assertTrue(host.await(() -> database.getAllRecents().size() == 1));
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        assertTrue(host.await(() -> infos.size() == 1));
        // Asking again on RINGING delivers the info, but the same caller is not logged a second
        // time.
        assertEquals(1, database.getAllRecents().size());

        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        host.server.ring(MipHost.EXTENSION, "5550001", "Maria");
        // After IDLE, a new ring for the same caller is logged again, giving two entries.
        assertTrue(host.await(() -> database.getAllRecents().size() == 2));
    }

    @Test
    public void noAnswerEndsEachActionInItsTimeOut() {
        View dialer = openTab(0);
        // Closing the server's socket means nothing is answered from here on, so each action can
        // only end by timing out.
        host.server.stop();

        // End call needs no number, so it is sent straight from the empty dialer.
        dialer.findViewById(R.id.ib_end_call).performClick();
        tickUntilToast(R.string.mip_error_act_end_call_timed_out);

        dial(dialer, "2003");
        dialer.findViewById(R.id.ib_transfer).performClick();
        assertProgress(R.string.fragment_nomad_transfering);
        tickUntilToast(R.string.mip_error_act_transfer_timed_out);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        View actions = openTab(4);
        actions.findViewById(R.id.button_start_recording).performClick();
        tickUntilToast(R.string.mip_error_act_start_recording_timed_out);
        actions.findViewById(R.id.button_stop_recording).performClick();
        tickUntilToast(R.string.mip_error_act_stop_recording_timed_out);
        porter(actions, "4321");
        tickUntilToast(R.string.mip_error_act_porter_error); // porter has no time-out text of its own
    }

    // --- helpers ---

    /** HomeActivity with its service registered at the stand-in, on the given tab; returns the tab's view. */
    private View openTab(int tab) {
        // Only the first call builds the activity and waits until host.server sees the
        // registration.
        if (home == null) {
            home = Robolectric.buildActivity(HomeActivity.class).setup().get();
            host.pump();
            assertTrue(host.await(host.server::isRegistered));
        }
        home.setSelectedNavigationItem(tab);
        host.pump();
        // Tab 0 is the dialer, 3 the recents list and 4 the actions, as used by the tests.
        return home.getFragment(tab).getView();
    }

    /** Types the digits on the dialer's keypad; "" clears the display with a long press on erase. */
    private static void dial(View dialer, String digits) {
        // Indexed by digit: c - '0' maps '7' to 7, llDialPadSeven.
        int[] keys = {R.id.llDialPadZero, R.id.llDialPadOne, R.id.llDialPadTwo, R.id.llDialPadThree,
                R.id.llDialPadFour, R.id.llDialPadFive, R.id.llDialPadSix, R.id.llDialPadSeven,
                R.id.llDialPadEight, R.id.llDialPadNine};
        // With an empty string the loop below does nothing, so the long press is the only step.
        if (digits.isEmpty()) {
            dialer.findViewById(R.id.ibDialPadDisplayErase).performLongClick();
        }
        for (char c : digits.toCharArray()) {
            dialer.findViewById(keys[c - '0']).performClick();
        }
    }

    private void porter(View actions, String password) {
        actions.findViewById(R.id.button_porter).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.etPassword)).setText(password);
        // The positive button sends the password; pump then runs what the click posted.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
    }

    private void phoneState(String state) {
        // Goes through sendBroadcast, as the system would when the phone state changes, rather
        // than calling the listener.
        host.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state));
        host.pump();
    }

    /** Records the action mails (code|user|option) that go out to the server; the engine sends them at once. */
    private static List<String> spyOnActions() {
        List<String> sent = new ArrayList<>();
        // Replaces the UDP listener, and each call is passed on to UdpController so the traffic
        // still flows.
        MipController.getInstance().setMipUdpListener(new MipUdpListener() {
            @Override
            public void onUdpOpen(int port) {
                UdpController.getInstance().onUdpOpen(port);
            }

            @Override
            public void onUdpSendTo(byte[] data, int length) {
                // 0x15 is the action mail: bytes 1-2 hold the transaction, byte 3 the code, and
                // NUL-separated fields start at offset 4. For example, code 2, user 2001 and
                // option 2003 is recorded as "2|2001|2003".
                if (length > 4 && data[0] == 0x15) {
                    String[] f = new String(data, 4, length - 4, java.nio.charset.StandardCharsets.ISO_8859_1).split("\0", -1);
                    sent.add(data[3] + "|" + f[0] + "|" + f[1]);
                }
                // Forwarded after recording, so the mail still reaches the server unchanged.
                UdpController.getInstance().onUdpSendTo(data, length);
            }
        });
        return sent;
    }

    private void assertProgress(int message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog must be a progress dialog and still on screen.
        assertTrue(dialog instanceof ProgressDialog && dialog.isShowing());
        assertEquals(string(message), shadowOf((ProgressDialog) dialog).getMessage().toString());
    }

    private void awaitToast(int message) {
        // The expected text doubles as the assertion message, so a failed wait names the toast it
        // wanted.
        assertTrue(string(message), host.await(() -> string(message).equals(ShadowToast.getTextOfLatestToast())));
    }

    /** The engine times a request out after 5 MIP timer ticks. */
    private void tickUntilToast(int message) {
        // Six ticks is one more than the five after which a request times out.
        host.tick(6);
        assertEquals(string(message), ShadowToast.getTextOfLatestToast());
    }

    private String string(int id) {
        return host.app.getString(id);
    }
}
