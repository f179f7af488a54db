/*
 * Drives registration with the MIP engine as a two-level state machine: mState records whether the
 * client counts as registered (UNREGISTERED, REGISTERED or REGISTERED_NO_CONNECTION), and
 * mSubState records the activity in progress or pending. Requests go out through MipController.
 * Results come back through registrationCompleted and registrationNotCompleted, and AlarmManager
 * broadcasts come back through RegisterAlarmController into registrationWaitingTimeout and
 * registrationExpired. Requests sent from registrationStart, registrationStop and
 * registrationWaitingTimeout keep a wake lock held until a result callback releases it. After
 * transitions the state pair is mapped to a public STATUS_ value and posted as a register
 * notification. setContext must run first, since every system service lookup uses the static
 * context.
 */
package br.com.obroro.nomad.mip;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.PowerManager;
import android.widget.Toast;

import br.com.obroro.nomad.R;
import br.com.obroro.nomad.mip.response.MipRegisterResponseData;
import br.com.obroro.nomad.preferences.NomadPreferences;
import br.com.obroro.nomad.utils.LocationUtil;
import br.com.obroro.nomad.utils.NetworkUtil;
import br.com.obroro.nomad.utils.ToastUtil;

public class MipRegisterManager {

  /**
   * Delay in milliseconds (3 minutes) before the waiting alarm retries after a failure, a disabled
   * service or an expiry.
   */
  private static final long IDLE_TIMEOUT = 180000;

  /**
   * Internal sub-state codes held in mSubState; mState only ever takes REGISTERED,
   * REGISTERED_NO_CONNECTION or UNREGISTERED. getRegistrationStatus maps the pair to a STATUS_
   * value before it leaves this class.
   */
  private static final int NOT_REGISTERING = 0x0010;
  private static final int REGISTERING     = 0x0012;
  private static final int REGISTERED_NO_CONNECTION = 0x0002;
  private static final int REGISTERED      = 0x0001;
  private static final int UNREGISTERED    = 0x0000;
  private static final int UNREGISTERING   = 0x0011;

  private static final int WAITING         = 0x0014;
  private static final int WAITING_UNREGISTER = 0x0015;
  private static final int RENEWING = 0x0013;

  /**
   * Public codes carried in posted notifications; STATUS_UNDEFINED reports a state pair that
   * getRegistrationStatus does not map.
   */
  public static final int STATUS_NOT_REGISTERING = 0;
  public static final int STATUS_UNREGISTERING = 1;
  public static final int STATUS_UNREGISTERED = 2;
  public static final int STATUS_REGISTERING = 3;
  public static final int STATUS_REGISTERED = 4;
  public static final int STATUS_REGISTERED_NO_CONNECTION = 5;
  public static final int STATUS_UNDEFINED = 0xFF;

  /**
   * Floor of 10 minutes for the expiry alarm, also used as the waiting-alarm delay after a
   * successful registration.
   */
  private static final long REGISTER_ALARM_TIMEOUT = 10 * 60 * 1000;

  /**
   * Retry value sent with register, renew and alarm-driven requests; registrationStart may prefix
   * it with '#'.
   */
  private static final String RETRY = "360";

  private static MipRegisterManager sInstance = null;
  /**
   * Static, so finish leaves it in place while dropping the instance.
   */
  private static Context mContext = null;

  private PendingIntent mWaitingAlarmPendingIntent;
  private PendingIntent mRegisterAlarmPendingIntent;
  private PowerManager.WakeLock mPartialWakeLock = null;
  private PowerManager.WakeLock mScreenDimWakeLock = null;

  // configurations
  private String mUser, mPassword, mAces, mLoc;

  /**
   * Bound to the Looper of the thread that first builds the instance; showAlert posts its toasts
   * through it.
   */
  private Handler handler = new Handler();

  // status
  private int mState = UNREGISTERED;
  private int mSubState = NOT_REGISTERING;
  private boolean mServiceStateEnabled = true;
  /**
   * Set when a registration fails with error code 17 and cleared at the start of the next result
   * callback; while set, registrationStart prefixes the retry value with '#'.
   */
  private boolean mIsUnlockingIncomingCalls = false;

  private MipRegisterManager() {}

  /**
   * After finish clears the instance, the next call builds one with fresh state (UNREGISTERED /
   * NOT_REGISTERING), but the static context is kept.
   */
  public static MipRegisterManager getInstance() {
    if(sInstance == null)
      sInstance = new MipRegisterManager();

    return sInstance;
  }

  public void registrationStart() {
    registrationStart(false);
  }

  /**
   * Sends a register or renew request, or schedules a later attempt when the service state is
   * disabled; forceUnlockIncomingCalls adds the '#' prefix for this one request.
   */
  public void registrationStart(boolean forceUnlockIncomingCalls) {

    // When checkNetwork returns 2, the state resets and alarms are cancelled, and the method
    // returns before any wake lock is taken.
    if (NetworkUtil.checkNetwork(mContext) == 2) {
      showAlert(mContext.getString(R.string.register_blocked_general_configuration));
      changeState(UNREGISTERED, NOT_REGISTERING);
      stopAlarms();
      postRegisterNotification();
      return;
    }

    // Held across the request; registrationCompleted or registrationNotCompleted releases it.
    acquireWakeLock();

    // start location updates
    LocationUtil.getInstance().startRequestingLocationUpdates(mContext);

    // Configurations
    mUser = NomadPreferences.getInstance().getMipExtension();
    mPassword = NomadPreferences.getInstance().getMipPassword();
    mAces = NomadPreferences.getInstance().getMipNumber();
    // Credentials and location are reread on each start and cached for registrationStop and
    // registrationWaitingTimeout.
    mLoc = LocationUtil.getInstance().getLastKnownLocation();

    String retry = RETRY;

    if (mServiceStateEnabled) {

      // From UNREGISTERED this is a first registration, and from either registered state it is a
      // renewal; the sub-state tells the result callbacks which case they are completing.
      if (mState == UNREGISTERED)
        changeSubState(REGISTERING);
      else if (mState == REGISTERED || mState == REGISTERED_NO_CONNECTION)
        changeSubState(RENEWING);

      // Example: RETRY "360" is sent as "#360".
      if (forceUnlockIncomingCalls || mIsUnlockingIncomingCalls)
        retry = String.format("#%s", retry);

      MipController.getInstance().registerRequest(mUser, mAces, mPassword, "", mLoc, retry);
    }
    else {
      // No request is sent; the waiting alarm fires after 3 minutes and registrationWaitingTimeout
      // checks again, so the wake lock can be released here.
      changeState(UNREGISTERED, WAITING);
      stopAlarms();
      startWaitingAlarm(IDLE_TIMEOUT);
      releaseWakeLock();
    }

    postRegisterNotification();
  }

  public void registrationStop() {
    acquireWakeLock();

    // stop location updates
    LocationUtil.getInstance().stopRequestingLocationUpdates(mContext);

    // Cancelling while only waiting to register goes straight to NOT_REGISTERING, dropping the
    // retry; otherwise an unregister request is sent and its result settles the state.
    if (mState == UNREGISTERED && mSubState == WAITING) {
      changeSubState(NOT_REGISTERING);
      stopAlarms();
      releaseWakeLock();
    } else {
      changeSubState(UNREGISTERING);

      // mUser and mPassword are the values cached by the last registrationStart, so they are null
      // if it never ran; the number, location and retry are sent empty.
      MipController.getInstance().registerRequest(mUser, "", mPassword, "", "", "");
    }

    postRegisterNotification();
  }

  public void registrationCompleted(String timeRegister) {
    if (mIsUnlockingIncomingCalls)
      mIsUnlockingIncomingCalls = false;

    // Only a pending register or renew reaches REGISTERED; other sub-states except UNREGISTERING
    // just post and release.
    if (mSubState == REGISTERING || mSubState == RENEWING) {
      changeState(REGISTERED, WAITING);
      long retry = 0;

      try {
        // The reported time is multiplied by 10000 and raised to at least REGISTER_ALARM_TIMEOUT:
        // "30" gives 300000, raised to 600000; "120" gives 1200000; a non-number leaves 0, also
        // raised to 600000.
        retry = Long.parseLong(timeRegister) * 10000L;
      } catch (NumberFormatException e) {}

      if (retry < REGISTER_ALARM_TIMEOUT)
        retry = REGISTER_ALARM_TIMEOUT;

      // Two alarms now run: the waiting alarm triggers a renewal after 10 minutes, and the
      // register alarm calls registrationExpired after retry milliseconds.
      startWaitingAlarm(REGISTER_ALARM_TIMEOUT);
      startRegisterAlarm(retry);
    } else if (mSubState == UNREGISTERING) {
      changeState(UNREGISTERED, NOT_REGISTERING);
      stopAlarms();
    }

    postRegisterNotification();
    releaseWakeLock();
  }

  public void registrationNotCompleted(int errorCode) {
    if (mIsUnlockingIncomingCalls)
      mIsUnlockingIncomingCalls = false;

    // Codes 6 and 16 keep the current activity and schedule a retry after IDLE_TIMEOUT; a failed
    // renewal drops to REGISTERED_NO_CONNECTION, which isRegistered still counts as registered.
    if (errorCode == 6 || errorCode == 16) {
      if((mState == REGISTERED || mState == REGISTERED_NO_CONNECTION) && mSubState == RENEWING) {
        changeState(REGISTERED_NO_CONNECTION, WAITING);
        startWaitingAlarm(IDLE_TIMEOUT);
      } else if (mState == UNREGISTERED && mSubState == REGISTERING) {
        changeSubState(WAITING);
        startWaitingAlarm(IDLE_TIMEOUT);
      } else if (mSubState == UNREGISTERING) {
        // A failed unregister waits as WAITING_UNREGISTER, which registrationWaitingTimeout turns
        // back into UNREGISTERING.
        if (mState == REGISTERED)
          changeState(REGISTERED_NO_CONNECTION, WAITING_UNREGISTER);
        else
          changeSubState(WAITING_UNREGISTER);

        startWaitingAlarm(IDLE_TIMEOUT);
      }
    } else {
      // Any other code abandons registration without scheduling a new alarm; code 17 also arms the
      // '#' prefix for the next registrationStart.
      changeState(UNREGISTERED, NOT_REGISTERING);
      if (errorCode == 17)
        mIsUnlockingIncomingCalls = true;
    }

    // Unlike the other notifications, this one carries the error code alongside the mapped status.
    postRegisterNotification(new MipRegisterResponseData(errorCode));
    releaseWakeLock();
  }

  /**
   * Fired by the waiting alarm. When a request is sent, the wake lock stays held until the
   * completed or not-completed callback releases it; otherwise it is released here.
   */
  public void registrationWaitingTimeout() {
    acquireWakeLock();

    // With the service enabled, only a WAITING or WAITING_UNREGISTER sub-state leads to a request,
    // and it is first switched to the matching in-progress value so the result callback knows what
    // it is completing.
    if (mServiceStateEnabled) {
      if (mSubState == WAITING || mSubState == WAITING_UNREGISTER) {
        if ((mState == REGISTERED || mState == REGISTERED_NO_CONNECTION) && mSubState == WAITING)
          changeSubState(RENEWING);
        else if (mState == UNREGISTERED && mSubState == WAITING)
          changeSubState(REGISTERING);
        else if (mSubState == WAITING_UNREGISTER)
          changeSubState(UNREGISTERING);

        mLoc = LocationUtil.getInstance().getLastKnownLocation();

        // A retried unregistration is sent as one: an empty number.
        MipController.getInstance().registerRequest(mUser, mSubState == UNREGISTERING ? "" : mAces,
            mPassword, "", mLoc, RETRY);
      } else {
        releaseWakeLock();
      }
    } else {
      // With the service disabled, no request is sent; REGISTERED drops to
      // REGISTERED_NO_CONNECTION, and the check repeats every IDLE_TIMEOUT.
      if (mState == REGISTERED && mSubState == WAITING) {
        changeState(REGISTERED_NO_CONNECTION, WAITING);
      }
      stopAlarms();
      startWaitingAlarm(IDLE_TIMEOUT);
      postRegisterNotification();
      releaseWakeLock();
    }
  }

  /**
   * Fired by the register alarm; it changes state only while registered, and otherwise just posts
   * the current status.
   */
  public void registrationExpired() {
    acquireWakeLock();
    
    if (mState == REGISTERED || mState == REGISTERED_NO_CONNECTION) {
      if (mSubState == WAITING || mSubState == RENEWING) {
        // An idle registration (WAITING) goes back to waiting to register, and one caught
        // mid-renewal becomes a registration in progress; these map to STATUS_UNREGISTERED (2) and
        // STATUS_REGISTERING (3), and both retry after IDLE_TIMEOUT.
        stopAlarms();

        // Registration expired without connection
        if (mSubState == WAITING) {
          // Force state 2
          changeState(UNREGISTERED, WAITING);
        } else {
          // Force state 3
          changeState(UNREGISTERED, REGISTERING);
        }

        startWaitingAlarm(IDLE_TIMEOUT);
      }
      else
      {
        // Expiry during an unregister (UNREGISTERING or WAITING_UNREGISTER) ends it outright.
        stopAlarms();
        changeState(UNREGISTERED, NOT_REGISTERING);
      }
    }

    postRegisterNotification();
    releaseWakeLock();    
  }

  /**
   * Maps the state pair to one public code; for example, REGISTERED with RENEWING reports
   * STATUS_REGISTERING, and unlisted pairs such as REGISTERED with NOT_REGISTERING report
   * STATUS_UNDEFINED.
   */
  public int getRegistrationStatus() {
    int status = STATUS_UNDEFINED;

    // Not registering or registered
    if (mState == UNREGISTERED) {

      if (mSubState == NOT_REGISTERING)
        status = STATUS_NOT_REGISTERING;
      else if (mSubState == REGISTERING)
        status = STATUS_REGISTERING;
      else if (mSubState == WAITING || mSubState == WAITING_UNREGISTER)
        status = STATUS_UNREGISTERED;
      else if (mSubState == UNREGISTERING)
        status = STATUS_UNREGISTERING;

    } else if (mState == REGISTERED) {

      if (mSubState == WAITING || mSubState == WAITING_UNREGISTER)
        status = STATUS_REGISTERED;
      else if (mSubState == UNREGISTERING)
        status = STATUS_UNREGISTERING;
      else if (mSubState == RENEWING)
        status = STATUS_REGISTERING;

    } else if (mState == REGISTERED_NO_CONNECTION) {

      if (mSubState == WAITING || mSubState == WAITING_UNREGISTER)
        status = STATUS_REGISTERED_NO_CONNECTION;
      else if (mSubState == UNREGISTERING)
        status = STATUS_UNREGISTERING;
      else if (mSubState == RENEWING)
        status = STATUS_REGISTERING;
    }
    return status;
  }

  /**
   * Only writer of both state fields; it posts nothing, so callers post notifications themselves.
   */
  private void changeState(int newState, int newSubState) {
    mState = newState;
    mSubState = newSubState;
  }

  private void changeSubState(int newSubState) {
    changeState(mState, newSubState);
  }

  private void postRegisterNotification() {
    postRegisterNotification(new MipRegisterResponseData());
  }

  /**
   * Stamps the response with the current mapped status before handing it to
   * MipNotificationManager.
   */
  private void postRegisterNotification(MipRegisterResponseData responseData) {
    responseData.setState(getRegistrationStatus());
    MipNotificationManager.getInstance().postNotification(MipNotificationManager.MIP_REGISTER_NOTIFICATION, responseData);
  }

  public boolean isRegistering() {
    // True for both a first registration and a renewal of an existing one.
    return (mState == UNREGISTERED && mSubState == REGISTERING) || ((mState == REGISTERED || mState == REGISTERED_NO_CONNECTION) && mSubState == RENEWING);
  }

  public boolean isUnregistering() {
    return mSubState == UNREGISTERING;
  }

  public boolean isRegistered() {
    return mState == REGISTERED || mState == REGISTERED_NO_CONNECTION;
  }

  /**
   * Locks are created once and reused. The screen-dim lock, which also wakes the screen, is taken
   * only when the screen-on preference is set and the active network is Wi-Fi; the partial lock is
   * always taken.
   */
  private synchronized void acquireWakeLock() {
    PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
    ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = cm.getActiveNetworkInfo();

    boolean screenOn = NomadPreferences.getInstance().getAdvScreenOnEnabled();
    boolean onWifi = info != null && info.getType() == ConnectivityManager.TYPE_WIFI;

    if (screenOn && onWifi) {
      if (mScreenDimWakeLock == null) {
        mScreenDimWakeLock = powerManager.newWakeLock(
            (PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP) , "NomadRegister.ScreenOn");        
      }
      mScreenDimWakeLock.acquire();
    }

    if (mPartialWakeLock == null) 
      mPartialWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NomadRegister");
    mPartialWakeLock.acquire();
  }

  /**
   * Each lock is released only if held, so a call when neither is held does nothing.
   */
  private synchronized void releaseWakeLock() {
    if (mScreenDimWakeLock != null) {
      if (mScreenDimWakeLock.isHeld()) {
        mScreenDimWakeLock.release();
      }
    }

    if (mPartialWakeLock != null) {
      if (mPartialWakeLock.isHeld()) {
        mPartialWakeLock.release();
      }
    }
  }

  /**
   * Request code 1 keeps this PendingIntent apart from the register alarm's code 2; cancelling the
   * previous one first leaves at most one waiting alarm pending.
   */
  private void startWaitingAlarm(long alarmTimeout) {
    // cancela o alarme anterior
    if (mWaitingAlarmPendingIntent != null)
      stopAlarm(mWaitingAlarmPendingIntent);

    Intent intent = new Intent(mContext.getApplicationContext(), RegisterAlarmController.class);
    intent.setAction(RegisterAlarmController.REGISTRATION_WAITING_TIMEOUT_ACTION);
    mWaitingAlarmPendingIntent = PendingIntent.getBroadcast(mContext, 1, intent, 0);
    AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
    // RTC_WAKEUP fires at wall-clock time and wakes the device; RegisterAlarmController receives
    // the broadcast.
    am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + alarmTimeout, mWaitingAlarmPendingIntent);
  }

  /**
   * Same pattern as startWaitingAlarm, with request code 2 and the expiry action.
   */
  private void startRegisterAlarm(long alarmTimeout) {
    // cancela o alarme anterior
    if (mRegisterAlarmPendingIntent != null)
      stopAlarm(mRegisterAlarmPendingIntent);

    Intent intent = new Intent(mContext.getApplicationContext(), RegisterAlarmController.class);
    intent.setAction(RegisterAlarmController.REGISTRATION_EXPIRED_ACTION);
    mRegisterAlarmPendingIntent = PendingIntent.getBroadcast(mContext, 2, intent, 0);
    AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
    am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + alarmTimeout, mRegisterAlarmPendingIntent);
  }

  /**
   * stopAlarm skips a null intent, so this works before either alarm was ever set.
   */
  private void stopAlarms() {
    stopAlarm(mWaitingAlarmPendingIntent);
    stopAlarm(mRegisterAlarmPendingIntent);
  }

  private void stopAlarm(PendingIntent pendingIntent) {
    if (pendingIntent != null) {
      AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
      am.cancel(pendingIntent);
    }
  }

  /**
   * Alarms and locks are released before the instance is dropped, because a new instance holds no
   * references to them.
   */
  public void finish() {
    stopAlarms();
    releaseWakeLock();
    sInstance = null;
  }

  public void setContext(Context context) {
    mContext = context;
  }

  public void setServiceStateEnabled(boolean state) {
    this.mServiceStateEnabled = state;
  }

  /**
   * Posting through the handler allows calls from threads without a Looper; the toast runs on the
   * handler's thread.
   */
  private void showAlert(final String warning) {
    try {
      handler.post(new Runnable() {
        @Override
        public void run() {
          ToastUtil.show(mContext, warning, Toast.LENGTH_LONG);
        }
      });
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
