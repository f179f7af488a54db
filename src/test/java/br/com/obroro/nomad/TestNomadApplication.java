/*
 * Resets static app state by reflection before the parent Application starts, so each test sees
 * the process as if it were new. If a socket manager is left over, it is stopped first. Then each
 * listed singleton field is nulled, a static task counter is zeroed, and two NomadService flags
 * are cleared. Only after that does the parent onCreate run.
 */
package br.com.obroro.nomad;

import java.lang.reflect.Field;

import br.com.obroro.nomad.network.SocketManager;

/**
 * The app's Application for tests: Robolectric makes a new one for every test while the app's
 * singletons live on in the JVM, so they are dropped first (the UDP socket closed), as in a new
 * process.
 */
public class TestNomadApplication extends NomadApplication {

    /**
     * Each pair is a fully qualified class name and the name of its static field. The loop sets
     * that field to null, so a misspelt class or field fails test startup instead of leaving stale
     * state.
     */
    private static final String[][] SINGLETONS = {
            {"br.com.obroro.nomad.preferences.NomadPreferences", "mInstance"},
            {"br.com.obroro.nomad.mip.MipController", "sInstance"},
            {"br.com.obroro.nomad.mip.MipRegisterManager", "sInstance"},
            {"br.com.obroro.nomad.mip.MipCallManager", "sInstance"},
            {"br.com.obroro.nomad.mip.MipActionManager", "sInstance"},
            {"br.com.obroro.nomad.mip.UdpController", "sInstance"},
            {"br.com.obroro.nomad.mip.MipNotificationManager", "sInstance"},
            {"br.com.obroro.nomad.utils.LocationUtil", "sInstance"},
            {"br.com.obroro.nomad.NomadPhoneStateListener", "instance"},
            {"br.com.obroro.nomad.FragmentDialer", "instance"},
            {"br.com.obroro.nomad.FragmentFavorite", "instance"},
    };

    @Override
    public void onCreate() {
        try {
            // The field is read directly so that onStop runs only on an instance a previous test
            // left behind, before the singletons that use it are dropped.
            Field socket = SocketManager.class.getDeclaredField("sInstance");
            socket.setAccessible(true);
            if (socket.get(null) != null) {
                SocketManager.getInstance().onStop();
            }
            for (String[] singleton : SINGLETONS) {
                Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
                field.setAccessible(true);
                field.set(null, null);
            }
            // The counter is an int, so it is set back to 0 with setInt rather than nulled like
            // the references above.
            Field ticks = Class.forName("br.com.obroro.nomad.mip.MipTimeController").getDeclaredField("sCurrentTasksCount");
            ticks.setAccessible(true);
            ticks.setInt(null, 0);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        NomadService.mIsBoundService = false;
        NomadService.showFailNetworkInfo = false;
        // The parent onCreate runs last, so whatever it sets up starts from the cleared fields and
        // flags.
        super.onCreate();
    }
}
