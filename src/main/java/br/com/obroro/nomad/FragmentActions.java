/*
 * A screen of call-control actions: a toggle that turns registration on or off, buttons that start
 * and stop call recording, and a button that asks for a password before opening the porter. Each
 * click passes the preferences validity check and then calls a singleton manager. Replies arrive
 * later through MipNotificationManager, which this fragment observes for register and action
 * notifications from onCreateView until onDestroy. A single ProgressDialog is shown while a
 * request is running and closed when the matching notification comes in. Register states decide
 * whether the toggle is locked and whether a failed registration clears the saved enabled flag.
 */
package br.com.obroro.nomad;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.ToggleButton;

import br.com.obroro.nomad.mip.MipActionManager;
import br.com.obroro.nomad.mip.MipNotificationManager;
import br.com.obroro.nomad.mip.MipRegisterManager;
import br.com.obroro.nomad.mip.response.MipActionResponseData;
import br.com.obroro.nomad.mip.response.MipRegisterResponseData;
import br.com.obroro.nomad.preferences.NomadPreferences;
import br.com.obroro.nomad.utils.MipUtil;
import br.com.obroro.nomad.utils.ToastUtil;

import java.util.Observable;
import java.util.Observer;

/**
 * One onClick switch on the view id handles every button, and update() sorts incoming
 * notifications by their data type.
 */
public class FragmentActions extends FragmentBase implements Observer, View.OnClickListener {

    private ToggleButton mRegisterToggleButton;
    private Button mStartRecordingButton;
    private Button mStopRecordingButton;
    private Button mPorterButton;
    private Button mEraseHistoryButton;
    private Button mEraseTopCallsButton;

    /**
     * The dialog is reused across requests. It is set to null only by cancelProgressDialog, so the
     * next show after that builds a new one.
     */
    private ProgressDialog mProgressDialog;
    /**
     * This flag is true between onResume and onPause. It only decides whether a registration error
     * is shown as a toast.
     */
    private boolean isInForeground = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saveInstanceState){
        View view = inflater.inflate(R.layout.fragment_actions, container, false);

        mRegisterToggleButton = (ToggleButton) view.findViewById(R.id.toggle_button_register);
        mRegisterToggleButton.setOnClickListener(this);

        mStartRecordingButton = (Button) view.findViewById(R.id.button_start_recording);
        mStartRecordingButton.setOnClickListener(this);

        mStopRecordingButton = (Button) view.findViewById(R.id.button_stop_recording);
        mStopRecordingButton.setOnClickListener(this);

        mPorterButton = (Button) view.findViewById(R.id.button_porter);
        mPorterButton.setOnClickListener(this);

        // If a start or stop recording request is still pending when the view is rebuilt, this
        // shows its dialog again.
        checkProgressDialog();

        // Both observers stay registered until onDestroy removes them.
        MipNotificationManager.getInstance().addObserver(MipNotificationManager.MIP_ACTION_NOTIFICATION, this);
        MipNotificationManager.getInstance().addObserver(MipNotificationManager.MIP_REGISTER_NOTIFICATION, this);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        isInForeground = false;
        // The dialog is dismissed but the reference is kept, so showProgressDialog can reuse it
        // and a later notification can still dismiss it.
        if (mProgressDialog != null){
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isInForeground = true;
        // The toggle is restored from the saved flag each time the screen returns. It stays locked
        // while the manager reports that it is registering or unregistering.
        mRegisterToggleButton.setChecked(NomadPreferences.getInstance().getMipRegisterEnabled());
        if (MipRegisterManager.getInstance().isRegistering() || MipRegisterManager.getInstance().isUnregistering()){
            mRegisterToggleButton.setEnabled(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MipNotificationManager.getInstance().removeObserver(MipNotificationManager.MIP_ACTION_NOTIFICATION, this);
        MipNotificationManager.getInstance().removeObserver(MipNotificationManager.MIP_REGISTER_NOTIFICATION, this);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){

            case R.id.toggle_button_register:
                // When the check fails, the toggle is set back to unchecked, so it never appears
                // on without a registration having started.
                if (NomadPreferences.isValidOrShowVerifyAlertDialog(getActivity(), true)){
                    if (mRegisterToggleButton.isChecked()){
                        NomadService.showFailNetworkInfo = true;
                        NomadPreferences.getInstance().setMipRegisterEnabled(true);
                        MipRegisterManager.getInstance().registrationStart(true);
                    }
                    else{
                        NomadPreferences.getInstance().setMipRegisterEnabled(false);
                        MipRegisterManager.getInstance().registrationStop();
                    }
                }else{
                    mRegisterToggleButton.setChecked(false);
                }
                // The broadcast is sent on every toggle click, including clicks where the check
                // failed.
                getActivity().sendBroadcast(new Intent("widget.REGISTRATION_CHANGED"));

                break;
            case R.id.button_start_recording:
                if (NomadPreferences.isValidOrShowVerifyAlertDialog(getActivity(), true)){
                    MipActionManager.getInstance().startCallRecording();
                    // This dialog stays up until an action notification reaches
                    // mipActionNotification, or until the user closes it.
                    showProgressDialog(getString(R.string.fragment_actions_starting_recording));
                }
                break;
            case R.id.button_stop_recording:
                if (NomadPreferences.isValidOrShowVerifyAlertDialog(getActivity(), true)){
                    MipActionManager.getInstance().stopCallRecording();
                    showProgressDialog(getString(R.string.fragment_actions_stoping_recording));
                }
                break;
            case R.id.button_porter:
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                LayoutInflater inflater = getActivity().getLayoutInflater();
                final View view = inflater.inflate(R.layout.dialog_password, null);

                builder.setView(view);
                builder.setTitle(getString(R.string.mip_act_porter_password));

                final EditText input = ( EditText ) view.findViewById(R.id.etPassword);

                builder.setPositiveButton(getString(R.string.fragment_actions_porter), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String resposta;

                        // An empty field is sent as the text "empty", so openPorter never receives
                        // an empty string.
                        if(!input.getText().toString().isEmpty()){
                            resposta = input.getText().toString();
                        }else{
                            resposta = "empty";
                        }
                        // Validity is checked only when the user confirms, not when the dialog
                        // opens.
                        if (NomadPreferences.isValidOrShowVerifyAlertDialog(getActivity(), true)){
                            MipActionManager.getInstance().openPorter(resposta);
                            }
                    }
                });

                AlertDialog alertDialog = builder.show();
                // This brings up the keyboard as soon as the dialog shows, so the password can be
                // typed at once.
                alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

                break;
        }
    }

    private void checkProgressDialog(){
        // Starting takes precedence if both flags are set; with neither set, no dialog is shown.
        if (MipActionManager.getInstance().isStartingRecordingCall()){
            showProgressDialog(getString(R.string.fragment_actions_starting_recording));
        }
        else if (MipActionManager.getInstance().isStoppingRecordingCall()){
            showProgressDialog(getString(R.string.fragment_actions_stoping_recording));
        }
    }

    private void showProgressDialog(String message){
        if (mProgressDialog == null){
            mProgressDialog = new ProgressDialog(getActivity());
        }

        mProgressDialog.setMessage(message);
        mProgressDialog.setCancelable(true);
        // The Close button only dismisses the dialog. The request keeps running, and the reference
        // is kept for the next show.
        mProgressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        mProgressDialog.show();
    }

    /**
     * The reference is cleared so the next showProgressDialog creates a fresh dialog.
     */
    private void cancelProgressDialog(){
        if (mProgressDialog != null){
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    private void mipRegisterNotification(MipRegisterResponseData data){
        int state = data.getState();
        // Unregistering and registering are in progress: the toggle is locked and a loading dialog
        // is shown. Any other state ends the wait.
        if (state == MipRegisterManager.STATUS_UNREGISTERING || state == MipRegisterManager.STATUS_REGISTERING){
            mRegisterToggleButton.setEnabled(false);
            showProgressDialog(getString(R.string.loading));
        }
        else{
            // Registered skips the error handling but still unlocks the toggle and closes the dialog.
            if (state != MipRegisterManager.STATUS_REGISTERED){
                int errorCode = data.getErrorCode();
                if (data.getError()){
                    Context context = getActivity();

                    // If the looked-up message equals the default one, the text is the default
                    // plus the verify-settings hint. Otherwise the specific message sits between
                    // the two, giving three paragraphs.
                    String error = MipUtil.getRegisterErrorMessage(context, data.getErrorCode());
                    String defaultError = getString(R.string.mip_error_reg_default);
                    if (error.equals(defaultError)){
                        error = String.format("%s\n\n%s", defaultError, getString(R.string.verify_settings));
                    }
                    else{
                        error = String.format("%s\n\n%s\n\n%s", defaultError, error, getString(R.string.verify_settings));
                    }
                    // Outside the foreground the error is dropped, but the toggle and the saved
                    // flag below are still updated.
                    if (isInForeground){
                        ToastUtil.show(getActivity(), error, Toast.LENGTH_LONG);
                    }

                    // Registration stays enabled for error codes 6 and 16
                    if (errorCode != 6 && errorCode != 16){
                        mRegisterToggleButton.setChecked(false);
                        NomadPreferences.getInstance().setMipRegisterEnabled(false);
                    }
                }
            }
            // Every state other than registering or unregistering reaches this point, with or
            // without an error.
            mRegisterToggleButton.setEnabled(true);
            cancelProgressDialog();
        }
    }

    private void mipActionNotification(MipActionResponseData data){
        // Every action notification closes the dialog and shows a message derived from the code
        // and the error code.
        cancelProgressDialog();
        ToastUtil.show(getActivity(), MipUtil.getActionErrorMessage(getActivity(), data.getCode(), data.getErrorCode()));
    }

    @Override
    public void update(Observable observable, Object data) {
        // The two type checks are independent, so a notification is handled by whichever handler
        // matches its data type.
        if (data instanceof MipRegisterResponseData){
            mipRegisterNotification((MipRegisterResponseData) data);
        }

        if (data instanceof MipActionResponseData){
            mipActionNotification((MipActionResponseData) data);
        }
    }

    @Override
    public String getFragmentName(Context context) {
        // The name comes from a string resource, so it follows the device language.
        return context.getResources().getString(R.string.activity_main_actions);
    }
}
