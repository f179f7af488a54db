package br.com.obroro.nomad;

import android.app.Activity;
import android.os.Bundle;

/**
 * The about screen, opened from the menu and from the welcome screen.
 */
public class AboutActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
    }
}
