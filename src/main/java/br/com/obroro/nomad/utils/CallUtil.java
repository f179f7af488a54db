/*
 * Places and records calls. call looks up the number's counter row in the local database and
 * updates it or adds it, flags a call in progress in preferences, and stores an outgoing recents
 * entry. It then prepends a configured prefix when one applies and hands the number to
 * MipCallManager. logIncomingCall only writes an incoming recents entry, and autoAnswerCall
 * simulates a headset button press.
 */
package br.com.obroro.nomad.utils;

import android.content.Context;
import android.content.Intent;
import android.provider.CallLog;
import android.view.KeyEvent;

import br.com.obroro.database.DatabaseHandler;
import br.com.obroro.nomad.adapters.ContactInfo;
import br.com.obroro.nomad.mip.MipCallManager;
import br.com.obroro.nomad.preferences.NomadPreferences;

import java.util.Calendar;

public class CallUtil
{

    public static void call(Context context, String phoneNumber, String phoneName)
    {
        DatabaseHandler database = new DatabaseHandler(context);

        // A non-null result means this number already has a counter row, so that row is bumped
        // instead of a second row being added.
        ContactInfo currFavorite = database.getTopCall(new ContactInfo(phoneNumber)); // Check if the call already exists on the database
        NomadPreferences.getInstance().setCallInProgress("true"); // Mark the call in progress

        if (currFavorite != null)
        {
            // The update carries only the existing ID and the incremented count, e.g. a stored
            // count of 4 becomes 5.
            database.updateTopCall(new ContactInfo(currFavorite.getID(), currFavorite.getCount() + 1));
        }
        else
        {
            // A first call starts the row at 1 and each later call adds one, so after three calls
            // the stored count is 3.
            database.addTopCall(new ContactInfo(phoneNumber, 1)); // Add instead of update
        }

        // The time is read before dialing, so the recents entry records when the call was started.
        long callStartTime = Calendar.getInstance().getTimeInMillis();

        database.addRecent(new ContactInfo(phoneNumber, phoneName, callStartTime, CallLog.Calls.OUTGOING_TYPE));

        String numberToCall = phoneNumber;

        // The prefix is applied only when enabled and the number has at least the configured digit
        // count. For example, with a threshold of 8 a 4-digit extension is dialed as is. The
        // length test uses the untrimmed number, while the prefix is joined to the trimmed one.
        if(NomadPreferences.getInstance().getAdvPrefixingEnabled() && phoneNumber.length() >= NomadPreferences.getInstance().getAdvPrefixingNumberOfDigits())
        {
            numberToCall = NomadPreferences.getInstance().getAdvPrefixingNumberPrefix() + phoneNumber.trim();
        }

        MipCallManager.getInstance().call(numberToCall);
    }

    public static void logIncomingCall(Context ctx, String phoneNumber, String phoneName)
    {
        // Only all-digit numbers are logged, so empty, withheld or alphanumeric callers leave
        // recents unchanged.
        if (phoneNumber.length() > 0 && phoneNumber.matches("\\d+"))
        {
            DatabaseHandler database = new DatabaseHandler(ctx);

            // The stored time is the moment this method runs.
            long callEndTime = Calendar.getInstance().getTimeInMillis();

            database.addRecent(new ContactInfo(phoneNumber, phoneName, callEndTime, CallLog.Calls.INCOMING_TYPE));
        }
    }

    public static void autoAnswerCall(Context context)
    {
        // A down event and then an up event for KEYCODE_HEADSETHOOK are sent as ordered broadcasts
        // restricted to receivers holding CALL_PRIVILEGED. Together they mimic one headset button
        // click, so the up must follow the down.
        Intent buttonDown = new Intent(Intent.ACTION_MEDIA_BUTTON);
        buttonDown.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        context.sendOrderedBroadcast(buttonDown, "android.permission.CALL_PRIVILEGED");

        Intent buttonUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
        buttonUp.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
        context.sendOrderedBroadcast(buttonUp, "android.permission.CALL_PRIVILEGED");
    }
}
