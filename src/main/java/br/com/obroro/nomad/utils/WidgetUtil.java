/*
 * Picks the indicator drawable for the widget's button state and builds the broadcast that a
 * button click sends, carrying that state.
 */
package br.com.obroro.nomad.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import br.com.obroro.nomad.R;

/**
 * Classe para tratamentos gerais referentes ao Widget.
 */
public class WidgetUtil {

	/**
	 * With buttonState false the mid image is returned whatever hasAccount is; with true,
	 * hasAccount chooses on or off.
	 */
	public static int getIndicatorImage(boolean hasAccount, boolean buttonState) {
		int indicator;
		if (buttonState) {
			if (hasAccount) {
				indicator = R.drawable.appwidget_settings_ind_on_c_holo;
			} else {
				indicator = R.drawable.appwidget_settings_ind_off_c_holo;
			}
		} else {
			indicator = R.drawable.appwidget_settings_ind_mid_c_holo;
		}
		return indicator;
	}

	public static PendingIntent buildButtonPendingIntent(Context context, boolean widgetButtonState, int appWidgetId) {

		Intent intentClick = new Intent();
		intentClick.setAction("widget.ACTION_REGISTER");
		intentClick.putExtra("WidgetRegisterNotification", widgetButtonState);
		// Request code 0 with FLAG_UPDATE_CURRENT makes calls share one PendingIntent, its extra
		// replaced by the latest state.
		return PendingIntent.getBroadcast(context, 0, intentClick, PendingIntent.FLAG_UPDATE_CURRENT);
	}
}
