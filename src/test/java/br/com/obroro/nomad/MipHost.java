package br.com.obroro.nomad;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.MipServer;

/**
 * Does the host's part for tests that reach the MiP server: runs the server stand-in, enters the
 * settings a user enters, grants the permissions a user grants, hands NomadService the intents it
 * is started with, and runs the main looper (UDP answers, the MIP timer) until something happens.
 */
public class MipHost {

    public static final String NUMBER = "5551234";
    public static final String EXTENSION = "2001";
    public static final String PASSWORD = "secret";

    public final MipServer server = new MipServer(EXTENSION, PASSWORD);
    public final Application app = RuntimeEnvironment.getApplication();
    public ServiceController<NomadService> service;

    public MipHost() {
        try {
            server.start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WAKE_LOCK, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.GET_ACCOUNTS);
    }

    /** The settings of a finished setup, pointing at the server stand-in. */
    public MipHost configure(boolean registerEnabled) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("pref_mip_number_0", NUMBER)
                .putString("pref_mip_extension", EXTENSION)
                .putString("pref_mip_passwd", PASSWORD)
                .putString("pref_mip_server_ip", "127.0.0.1")
                .putString("pref_mip_server_port", Integer.toString(server.getPort()))
                .putBoolean("pref_app_initial_config_done", true)
                .putBoolean("pref_app_show_intro", false)
                .putBoolean("pref_mip_allow_register", registerEnabled)
                .commit();
        return this;
    }

    /** Starts NomadService as HomeActivity does. */
    public NomadService startService() {
        app.startService(new Intent(app, NomadService.class));
        pump();
        return service.get();
    }

    /** Hands the recorded startService intents to NomadService and runs what is due. */
    public void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (!intent.getComponent().getClassName().equals(NomadService.class.getName())) {
                continue;
            }
            if (service == null) {
                service = Robolectric.buildService(NomadService.class, intent).create();
            }
            service.get().onStartCommand(intent, 0, 0);
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
                // What was started before the stop went to the stopping service, as on a phone.
                while (shadowOf(app).getNextStartedService() != null) {
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the host until the condition holds, for at most five seconds. */
    public boolean await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            pump();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return false;
    }

    /** Lets the given seconds pass on the main looper, one at a time (MIP timer ticks). */
    public void tick(int seconds) {
        for (int i = 0; i < seconds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            pump();
        }
    }

    public void close() {
        server.stop();
    }
}
