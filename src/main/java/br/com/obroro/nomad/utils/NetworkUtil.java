/*
 * Classifies the active network for registration by comparing its type with the allowed-network
 * preference.
 */
package br.com.obroro.nomad.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import br.com.obroro.nomad.preferences.NomadPreferences;

/**
 * Checks the active network against pref_general_enable_registrar ("wifi", "mobile" or
 * "wifi/mobile"): 0 no network, 1 allowed, 2 not allowed.
 */
public class NetworkUtil {

    public static int checkNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return 0;
        }
        String allowed = NomadPreferences.getInstance().getGenEnableRegistrar();
        boolean onWifi = info.getType() == ConnectivityManager.TYPE_WIFI;
        // Only the single values refuse a network: "wifi/mobile" or any other value allows both,
        // and every type other than Wi-Fi counts as mobile.
        if ((onWifi && allowed.equals("mobile")) || (!onWifi && allowed.equals("wifi"))) {
            return 2;
        }
        return 1;
    }
}
