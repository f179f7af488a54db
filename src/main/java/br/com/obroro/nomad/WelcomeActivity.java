/*
 * Shows the first screen before setup: one button opens an about screen and the other starts
 * SetupActivity for a result. A RESULT_OK from setup closes this screen as well, so going back
 * does not return here. Backing out before the initial configuration is done asks NomadService to
 * stop its tasks.
 */
package br.com.obroro.nomad;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import br.com.obroro.nomad.preferences.NomadPreferences;

public class WelcomeActivity extends Activity
                             implements View.OnClickListener {
    // Start setup activity request code
    private static final int SETUP_ACTIVITY_REQUEST_CODE = 1;

    // Finish welcome activity result code
    public static final int RESULT_FINISH = RESULT_FIRST_USER + 1;
    private final int REQUEST_PERMISSION_CODE = 1001;
    private Button mKnowMoreButton;
    private Button mSetupButton;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        mKnowMoreButton = (Button) findViewById(R.id.know_more_button);
        mKnowMoreButton.setOnClickListener(this);

        mSetupButton = (Button) findViewById(R.id.setup_button);
        mSetupButton.setOnClickListener(this);


    }



    @Override
    protected void onResume(){
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode , int resultCode , Intent data){
        // Only the setup request code with RESULT_OK closes this screen; cancelling setup leaves
        // it open.
        if(requestCode == SETUP_ACTIVITY_REQUEST_CODE ){
            if(resultCode == RESULT_OK){
                // Ended setup activity from the welcome activity. Finishes this activity
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed() finishes the activity first. The stop request is sent afterwards,
        // and only while the initial configuration is not done.
        super.onBackPressed();
        NomadPreferences preferences = NomadPreferences.getInstance();
        if(!preferences.getAppInitialConfigDone()) {
            Intent stopRegisterServiceIntent = new Intent(getApplicationContext(), NomadService.class);
            // NomadService must handle this exact action string for the stop to take effect.
            stopRegisterServiceIntent.setAction("br.com.obroro.nomad.ACTION_STOP_TASKS");
            startService(stopRegisterServiceIntent);
        }
    }

    @Override
    public void onClick(View v){
        switch (v.getId()){
            case R.id.know_more_button:
                startActivity(new Intent(getApplicationContext(), AboutActivity.class));
                break;
            case R.id.setup_button:
                // Started for a result so onActivityResult can close this screen once setup
                // succeeds.
                startActivityForResult(new Intent(getApplicationContext(), SetupActivity.class),
                                        SETUP_ACTIVITY_REQUEST_CODE);
                break;
            default:
                break;
        }
    }


}
