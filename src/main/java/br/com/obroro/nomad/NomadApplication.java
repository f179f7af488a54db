/*
 * Initializes the preferences singleton once per process, before any component calls
 * NomadPreferences.getInstance().
 */
package br.com.obroro.nomad;

import android.app.Application;

import br.com.obroro.nomad.preferences.NomadPreferences;

public class NomadApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        NomadPreferences.init(this);
    }
}
