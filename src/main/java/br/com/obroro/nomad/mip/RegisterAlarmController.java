/*
 * Receives the two AlarmManager broadcasts scheduled by MipRegisterManager and routes them by
 * action: the waiting timeout goes to registrationWaitingTimeout, and the expiry goes to
 * registrationExpired. The application context is set first, so the manager has a context for wake
 * locks and alarms even if nothing earlier set one.
 */
package br.com.obroro.nomad.mip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RegisterAlarmController extends BroadcastReceiver {

  public static final String REGISTRATION_WAITING_TIMEOUT_ACTION = "br.com.obroro.nomad.mip.RegisterTimerControlle.REGISTRATION_WAITING_TIMEOUT_ACTION";
  public static final String REGISTRATION_EXPIRED_ACTION = "br.com.obroro.nomad.mip.RegisterTimerControlle.REGISTRATION_EXPIRED__ACTION";

  @Override
  public void onReceive(Context context, Intent intent) {
    MipRegisterManager.getInstance().setContext(context.getApplicationContext());

    if (intent.getAction().equals(REGISTRATION_WAITING_TIMEOUT_ACTION))
      MipRegisterManager.getInstance().registrationWaitingTimeout();
    else if (intent.getAction().equals(REGISTRATION_EXPIRED_ACTION))
      MipRegisterManager.getInstance().registrationExpired();
  }
}
