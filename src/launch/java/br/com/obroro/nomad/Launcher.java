package br.com.obroro.nomad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.ContactsProviderStub;

/**
 * Starts the app on its Robolectric host and does the host's part: the MiP server and contacts
 * stand-ins, the permissions a user grants, HomeActivity and the activities it opens, the intents
 * NomadService is started with; then writes the screen shown to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = NomadApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void launch() throws Exception {
        MipHost host = new MipHost();
        System.out.println("MiP server stand-in: 127.0.0.1 port " + host.server.getPort()
                + ", extension " + MipHost.EXTENSION + ", password " + MipHost.PASSWORD);
        ContactsProviderStub.install();

        Activity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        host.pump();
        Intent next;
        while ((next = shadowOf(host.app).getNextStartedActivity()) != null) {
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
            host.pump();
        }

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen of " + activity.getClass().getSimpleName() + ": target/screen.png");
    }
}
