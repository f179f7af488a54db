/*
 * Routes broadcasts by their action string. After boot, NomadService starts if autostart is
 * enabled. Phone-state changes go to both the call manager and the action manager. The widget
 * action toggles registration with the server. Connectivity changes are sent on again as a
 * CHANGE_NETWORK broadcast. Each action is tested on its own, so one intent can only match one
 * branch.
 */
package br.com.obroro.nomad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import br.com.obroro.nomad.mip.MipActionManager;
import br.com.obroro.nomad.mip.MipCallManager;
import br.com.obroro.nomad.mip.MipRegisterManager;
import br.com.obroro.nomad.preferences.NomadPreferences;

public class NomadBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
            if(NomadPreferences.getInstance().getGenAutostartEnabled()) {
                Intent startServiceIntent = new Intent(context, NomadService.class);
                context.startService(startServiceIntent);
            }
        }

        if(intent.getAction().equals("android.intent.action.PHONE_STATE")) {
            // The call manager gets the application context rather than the receiver's short-lived
            // context.
            MipCallManager.getInstance().onPhoneStateChanged(context.getApplicationContext(), intent);
            MipActionManager.getInstance().onPhoneStateChanged(intent);
        }

        if(intent.getAction().equals("widget.ACTION_REGISTER")) {
            // The widget toggle is ignored unless the service is bound; no state is kept for
            // later.
            if(NomadService.mIsBoundService) {
                boolean registerState = intent.getBooleanExtra("WidgetRegisterNotification", false);

                // The false argument is passed to the check along with the context; registration
                // is changed only when the check passes.
                if(NomadPreferences.isValidOrShowVerifyAlertDialog(context, false)) {

                    // The extra holds the widget's current registration state: false or missing
                    // starts registration, true stops it. The stored preference is then changed to
                    // match.
                    if(!registerState) {
                        MipRegisterManager.getInstance().registrationStart(true);
                        NomadPreferences.getInstance().setMipRegisterEnabled(true);

                    } else {
                        MipRegisterManager.getInstance().registrationStop();

                        NomadPreferences.getInstance().setMipRegisterEnabled(false);
                    }
                    context.sendBroadcast(new Intent("widget.REGISTRATION_CHANGED"));
                }
            }
        }

        if(intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
            // Sent again under the app's own action name so other receivers can react without
            // listening for the system action.
            Intent i = new Intent("CHANGE_NETWORK");
            context.sendBroadcast(i);
        }
    }
}
