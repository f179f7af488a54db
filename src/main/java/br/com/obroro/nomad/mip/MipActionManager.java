package br.com.obroro.nomad.mip;

import android.content.Intent;
import android.telephony.TelephonyManager;

import br.com.obroro.nomad.mip.response.MipActionResponseData;
import br.com.obroro.nomad.mip.response.MipCallInfoResponseData;
import br.com.obroro.nomad.preferences.NomadPreferences;

/**
 * Singleton that sends the actions on the current call (end call 0, transfer 2, start recording 3,
 * stop recording 4, porter 5) for the account in the settings. The action waiting for its answer
 * is kept until the server answers, and the answer is posted as MIP_ACTION_NOTIFICATION with the
 * action as code and the answer as error code. A ringing phone asks the server who rings it; the
 * answer is posted as MIP_CALL_INFO_NOTIFICATION and shown as an incoming call.
 */
public class MipActionManager {

  private static final int NO_ACTION = -1;
  private static final int ACTION_END_CALL = 0;
  private static final int ACTION_TRANSFER = 2;
  private static final int ACTION_START_RECORDING = 3;
  private static final int ACTION_STOP_RECORDING = 4;
  private static final int ACTION_PORTER = 5;

  private static MipActionManager sInstance = null;

  private int mPendingAction = NO_ACTION;

  private MipActionManager() {}

  public static MipActionManager getInstance() {
    if (sInstance == null)
      sInstance = new MipActionManager();

    return sInstance;
  }

  public void endCall() {
    mPendingAction = ACTION_END_CALL;
    MipController.getInstance().endCallRequest(getUser());
  }

  public void transferCall(String number) {
    mPendingAction = ACTION_TRANSFER;
    MipController.getInstance().transferRequest(getUser(), number);
  }

  public void startCallRecording() {
    mPendingAction = ACTION_START_RECORDING;
    MipController.getInstance().callRecordingRequest(getUser(), true);
  }

  public void stopCallRecording() {
    mPendingAction = ACTION_STOP_RECORDING;
    MipController.getInstance().callRecordingRequest(getUser(), false);
  }

  public void openPorter(String password) {
    mPendingAction = ACTION_PORTER;
    MipController.getInstance().openPorterRequest(getUser(), password);
  }

  public boolean isTransferingCall() {
    return mPendingAction == ACTION_TRANSFER;
  }

  public boolean isStartingRecordingCall() {
    return mPendingAction == ACTION_START_RECORDING;
  }

  public boolean isStoppingRecordingCall() {
    return mPendingAction == ACTION_STOP_RECORDING;
  }

  public void onActResp(int transaction, int errorCode, int accepted) {
    MipActionResponseData responseData = new MipActionResponseData();
    responseData.setCode(mPendingAction);
    responseData.setError(errorCode != 0);
    responseData.setErrorCode(errorCode);
    mPendingAction = NO_ACTION;
    MipNotificationManager.getInstance().postNotification(MipNotificationManager.MIP_ACTION_NOTIFICATION, responseData);
  }

  /**
   * A ringing phone asks the server who is calling.
   */
  public void onPhoneStateChanged(Intent intent) {
    if (TelephonyManager.EXTRA_STATE_RINGING.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE))
        && NomadPreferences.getInstance().isValid()) {
      MipController.getInstance().ringRequest(getUser());
    }
  }

  public void onMipReqRngOk(int error, String number, String display, String name) {
    postCallInfoNotification(error, 0, number, display, name);
    MipCallManager.getInstance().onMipRngOk(number, display, name);
  }

  public void onMipReqRngNok(int error, long timestamp, String number, String name) {
    postCallInfoNotification(error, timestamp, number, number, name);
  }

  private void postCallInfoNotification(int error, long timestamp, String number, String display, String name) {
    MipCallInfoResponseData responseData = new MipCallInfoResponseData();
    responseData.setError(error != 0);
    responseData.setErrorCode(error);
    responseData.setTimestamp(timestamp);
    responseData.setIdentification(number);
    responseData.setDisplay(display);
    responseData.setName(name);
    MipNotificationManager.getInstance().postNotification(MipNotificationManager.MIP_CALL_INFO_NOTIFICATION, responseData);
  }

  private String getUser() {
    return NomadPreferences.getInstance().getMipExtension();
  }
}
