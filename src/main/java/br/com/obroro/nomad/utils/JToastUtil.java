/*
 * Shows custom toasts centered on screen. show builds a TextView with white text over the toast
 * background drawable. showOutgoingInfo inflates the outgoing-call layout and fills its text view.
 * Both pass duration straight to Toast, so it takes Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
 */
package br.com.obroro.nomad.utils;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import br.com.obroro.nomad.R;

public class JToastUtil
{
    public static void show(Context ctx, String message, int duration)
    {
        TextView toastTextView = new TextView(ctx);

        toastTextView.setText(message);
        toastTextView.setGravity(Gravity.CENTER);
        toastTextView.setTextColor(Color.WHITE);
        toastTextView.setBackgroundResource(R.drawable.background_toast);

        Toast customToast = new Toast(ctx);
        customToast.setGravity(Gravity.CENTER, 0, 0);
        customToast.setDuration(duration);
        customToast.setView(toastTextView);

        customToast.show();
    }

    public static void showOutgoingInfo(Context ctx, String message, int duration, int imageResource)
    {
        LayoutInflater layoutInflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated with a null parent because the Toast becomes the owner of the
        // view.
        View layout = layoutInflater.inflate(R.layout.dialog_outgoingcall, null);

        TextView text = (TextView)layout.findViewById(R.id.tvDialogOutgoingInfo);
        text.setText(message);

        Toast toast = new Toast(ctx);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(duration);
        toast.setView(layout);
        toast.show();
    }
}
