package br.com.obroro.nomad.utils;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

/**
 * Facilitar a forma de exibição de mensagens na tela. Na versao atual exibe na parte inferior da tela.
 */
public class ToastUtil {

	/**
	 * Exibe uma mensagem de forma facilitada por um Toast.
	 * 
	 * @param context
	 *            Autoexplicativo.
	 * @param message
	 *            Mesagem a ser apresentada.
	 * @param duration
	 *            Tempo de exibição, curto: Toast.LENGTH_SHORT ou longo: Toast.LENGTH_LONG
	 */
	public static void show(Context context, String message, int duration) {
		Toast t = Toast.makeText(context, message, duration);
		// Anchors the toast to the bottom, horizontally centred, raised 101 pixels from the bottom
		// edge with no horizontal shift.
		t.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 101); 
		t.show();
	}
	/**
	 * Sobrecarga do método show da mesma classe, com duração longa.
	 * 
	 * @param context
	 *            Autoexplicativo.
	 * @param message Mesagem a ser apresentada.
	 */
	public static void show(Context context, String message) {
		// Callers that omit a duration always get Toast.LENGTH_LONG.
		show(context, message, Toast.LENGTH_LONG);
	}
}
