/*
 * Places register widgets through the shadow AppWidgetManager and checks which drawable the
 * indicator shows and how a tap on it changes the register preference. With the service running
 * and valid settings, a tap toggles registration, and the indicator and host.server follow.
 * Without the service, or with an empty password, a tap changes nothing and the indicator stays on
 * MID or OFF. Switching the register toggle in HomeActivity's actions tab also redraws a placed
 * widget.
 */
package br.com.obroro.nomad.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import br.com.obroro.nomad.HomeActivity;
import br.com.obroro.nomad.MipHost;
import br.com.obroro.nomad.R;
import br.com.obroro.nomad.mip.MipRegisterManager;
import br.com.obroro.nomad.preferences.NomadPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

import stubs.ContactsProviderStub;

@RunWith(RobolectricTestRunner.class)
public class RegisterWidgetProviderTest {

    /**
     * Compared with the resource id the indicator's drawable was created from.
     */
    private static final int ON = R.drawable.appwidget_settings_ind_on_c_holo;
    private static final int OFF = R.drawable.appwidget_settings_ind_off_c_holo;
    private static final int MID = R.drawable.appwidget_settings_ind_mid_c_holo;

    private MipHost host;
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() {
        // Created without configure; each test sets the preferences it needs before placing a
        // widget.
        host = new MipHost();
        widgets = shadowOf(AppWidgetManager.getInstance(host.app));
    }

    @After
    public void tearDown() {
        host.close();
    }

    private int place() {
        // Returns the new widget's id, which the other helpers use to find its views.
        return widgets.createWidget(RegisterWidgetProvider.class, R.layout.widget_register);
    }

    private ImageView indicator(int widget) {
        return widgets.getViewFor(widget).findViewById(R.id.widget_indicator);
    }

    private int shown(int widget) {
        return shadowOf(indicator(widget).getDrawable()).getCreatedFromResId();
    }

    private void tap(int widget) {
        indicator(widget).performClick();
        // Runs the work the tap posted, so the preference and indicator are checked afterwards.
        host.pump();
    }

    private boolean registerEnabled() {
        return NomadPreferences.getInstance().getMipRegisterEnabled();
    }

    @Test
    public void tapTogglesRegistrationAndTheIndicatorFollows() {
        host.configure(false).startService();
        int widget = place();
        // MID is what a newly placed widget shows while registration is off.
        assertEquals(MID, shown(widget));

        tap(widget);
        assertTrue(registerEnabled());
        assertEquals(ON, shown(widget));
        // The preference and icon change at once, but the registration itself arrives later and is
        // awaited.
        assertTrue(host.await(() -> MipRegisterManager.getInstance().isRegistered()));
        assertTrue(host.server.isRegistered());

        tap(widget);
        assertFalse(registerEnabled());
        assertEquals(MID, shown(widget));
        // Waits until the server sees no registration and the manager has finished unregistering,
        // so the test ends with nothing in flight.
        assertTrue(host.await(() -> !host.server.isRegistered() && !MipRegisterManager.getInstance().isUnregistering()));
    }

    @Test
    public void tapIsIgnoredWithoutTheServiceOrWithInvalidSettings() {
        // The service is never started, so the tap leaves the preference off and the indicator on
        // MID.
        host.configure(false);
        int widget = place();
        tap(widget);
        assertFalse(registerEnabled());
        assertEquals(MID, shown(widget));

        // Registration on, but no password: the off indicator, and a tap changes nothing.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("pref_mip_passwd", "")
                .putBoolean("pref_mip_allow_register", true).commit();
        // The service starts after the preferences are written, and a new widget is placed so it
        // is drawn with these settings.
        host.startService();
        widget = place();
        assertEquals(OFF, shown(widget));
        tap(widget);
        assertTrue(registerEnabled());
        // The preference stays on and the indicator stays OFF.
        assertEquals(OFF, shown(widget));
    }

    @Test
    public void actionsTabToggleRedrawsTheWidget() {
        host.configure(false);
        ContactsProviderStub.install();
        int widget = place();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.setFragment(4);
        host.pump();
        // The toggle is clicked in the actions tab, not on the widget.
        home.getFragment(4).getView().findViewById(R.id.toggle_button_register).performClick();
        host.pump();
        assertTrue(registerEnabled());
        // The widget was never tapped, so ON here comes from the redraw the toggle caused.
        assertEquals(ON, shown(widget));
    }
}
