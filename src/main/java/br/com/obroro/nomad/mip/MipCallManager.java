package br.com.obroro.nomad.mip;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import br.com.obroro.nomad.R;
import br.com.obroro.nomad.mip.response.MipCallResponseData;
import br.com.obroro.nomad.preferences.NomadPreferences;
import br.com.obroro.nomad.utils.CallUtil;
import br.com.obroro.nomad.utils.JToastUtil;

/**
 * Singleton that places calls through the MiP server and follows them. A call asks the exchange
 * to call this phone back and bridge it to the number: the request is "calling" (state 0), the
 * exchange ringing this phone is "dialing" (1) and the bridge is "connected" (3); a refusal or a
 * time-out is an error (4). An incoming call that the server announces is "incoming" (2). Each
 * state is posted as MIP_CALL_NOTIFICATION with a MipCallResponseData.
 */
public class MipCallManager {

  private static final int STATE_CALLING = 0;
  private static final int STATE_DIALING = 1;
  private static final int STATE_INCOMING = 2;
  private static final int STATE_CONNECTED = 3;
  private static final int STATE_ERROR = 4;

  private static MipCallManager sInstance = null;

  private Context mContext;

  /** Number of the call waiting for the exchange, or null. */
  private String mWaitingNumber = null;
  private boolean mWaitingAutoCallAnswering = false;

  /** Number of the incoming call already shown, until the phone is idle again. */
  private String mIncomingNumber = null;

  private MipCallManager() {}

  public static MipCallManager getInstance() {
    if (sInstance == null)
      sInstance = new MipCallManager();

    return sInstance;
  }

  public void setContext(Context context) {
    mContext = context;
  }

  /**
   * Sends the call request for the account in the settings.
   */
  public void call(String number) {
    NomadPreferences preferences = NomadPreferences.getInstance();
    mWaitingNumber = number;
    mWaitingAutoCallAnswering = preferences.getGenAutoCallAnsweringEnabled();

    postCallNotification(STATE_CALLING, number, null, 0);
    MipController.getInstance().callRequest(0, preferences.getMipExtension(), number, "", preferences.getMipPassword());
  }

  /**
   * Stops waiting for the pending call; its later answers only update the screen.
   */
  public void endCallOperation() {
    mWaitingNumber = null;
    mWaitingAutoCallAnswering = false;
  }

  public boolean isWaitingCall() {
    return mWaitingNumber != null;
  }

  public boolean isWaitingAutoCallAnswering() {
    return mWaitingAutoCallAnswering;
  }

  public void onMipCalOk(int transaction) {
    // The request was accepted; the exchange now calls this phone back.
  }

  public void onMipCalNok(int transaction, int errorCode) {
    String number = mWaitingNumber;
    endCallOperation();
    postCallNotification(STATE_ERROR, number, null, errorCode);
  }

  public void onMipCalRng(String user) {
    postCallNotification(STATE_DIALING, mWaitingNumber, null, 0);
  }

  public void onMipCalAtb(String display, String intention) {
    String number = mWaitingNumber;
    endCallOperation();
    postCallNotification(STATE_CONNECTED, number, display, 0);
  }

  /**
   * An incoming call announced by the server: it is logged in the history and shown, once even
   * when the ringing phone asks the server about it too.
   */
  public void onMipRngOk(String number, String display, String name) {
    if (number.equals(mIncomingNumber))
      return;
    mIncomingNumber = number;
    CallUtil.logIncomingCall(mContext, number, name);
    JToastUtil.show(mContext, display.length() > 0 ? display
        : mContext.getString(R.string.mip_call_state_incoming), Toast.LENGTH_LONG);
    postCallNotification(STATE_INCOMING, number, display, 0);
  }

  /**
   * While a call waits for the exchange, the ringing phone is that call: it is shown, and answered
   * when auto answer is on. An idle phone ends the incoming call.
   */
  public void onPhoneStateChanged(Context context, Intent intent) {
    mContext = context;
    if (TelephonyManager.EXTRA_STATE_IDLE.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE)))
      mIncomingNumber = null;
    if (isWaitingCall() && TelephonyManager.EXTRA_STATE_RINGING.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE))) {
      JToastUtil.showOutgoingInfo(context, mWaitingNumber, Toast.LENGTH_LONG, R.drawable.ic_outgoing_call);
      if (mWaitingAutoCallAnswering) {
        CallUtil.autoAnswerCall(context);
      }
    }
  }

  private void postCallNotification(int state, String number, String display, int errorCode) {
    MipCallResponseData responseData = new MipCallResponseData();
    responseData.setState(state);
    responseData.setNumber(number);
    responseData.setDisplay(display);
    responseData.setError(state == STATE_ERROR);
    responseData.setErrorCode(errorCode);
    MipNotificationManager.getInstance().postNotification(MipNotificationManager.MIP_CALL_NOTIFICATION, responseData);
  }
}
