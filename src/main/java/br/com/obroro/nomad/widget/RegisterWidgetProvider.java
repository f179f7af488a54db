/*
 * Redraws every placed instance of the registration widget from the stored preferences, both on
 * the system's update calls and on the app's REGISTRATION_CHANGED broadcast. Each instance gets an
 * indicator image chosen from whether the account is valid and registration is enabled, and a
 * click intent built from the enabled state and that instance's id.
 */
package br.com.obroro.nomad.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import br.com.obroro.nomad.R;
import br.com.obroro.nomad.preferences.NomadPreferences;
import br.com.obroro.nomad.utils.WidgetUtil;

/**
 * Home-screen widget with the registration indicator; tapping it sends widget.ACTION_REGISTER,
 * and widget.REGISTRATION_CHANGED redraws it.
 */
public class RegisterWidgetProvider extends AppWidgetProvider {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass still dispatches the system's widget broadcasts, such as the update
        // broadcast, to onUpdate.
        super.onReceive(context, intent);
        if ("widget.REGISTRATION_CHANGED".equals(intent.getAction())) {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            // The custom broadcast carries no widget ids, so they are looked up for this provider;
            // with none placed the loop draws nothing.
            onUpdate(context, manager, manager.getAppWidgetIds(new ComponentName(context, RegisterWidgetProvider.class)));
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Both preferences are read once before the loop, so all instances show the same state.
        boolean registerEnabled = NomadPreferences.getInstance().getMipRegisterEnabled();
        boolean hasAccount = NomadPreferences.getInstance().isValid();
        for (int appWidgetId : appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_register);
            views.setImageViewResource(R.id.widget_indicator, WidgetUtil.getIndicatorImage(hasAccount, registerEnabled));
            views.setOnClickPendingIntent(R.id.widget_indicator,
                    WidgetUtil.buildButtonPendingIntent(context, registerEnabled, appWidgetId));
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
}
