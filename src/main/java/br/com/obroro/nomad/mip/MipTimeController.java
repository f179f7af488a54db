/*
 * Counts broadcasts on which MipController.mipTime() returns 0. On every third such broadcast, it
 * starts NomadService with the stop-MIP-time action and resets the count, which is static and so
 * shared across receiver instances.
 */
package br.com.obroro.nomad.mip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import br.com.obroro.nomad.NomadService;

public class MipTimeController extends BroadcastReceiver {

  private static int sCurrentTasksCount = 0;

  @Override
  public void onReceive(Context context, Intent intent) {
    if (MipController.getInstance().mipTime() == 0)
      sCurrentTasksCount++;

    if (sCurrentTasksCount == 3) {
      Intent nomadIntent = new Intent(context.getApplicationContext(), NomadService.class);
      nomadIntent.setAction("br.com.obroro.nomad.ACTION_STOP_MIP_TIME");
      context.startService(nomadIntent);

      sCurrentTasksCount = 0;
    }
  }
}
