/*
 * Joins the MiP side: gives MipController and the managers their context, listens to the engine
 * (MipListener) and hands its UDP traffic to UdpController, starts the engine and registers once it
 * is ready and registration is enabled. It runs the MIP timer, whose ticks go to MipTimeController,
 * checks the network again on CHANGE_NETWORK and forwards the phone's service state through
 * NomadPhoneStateListener. ACTION_STOP_TASKS unregisters, then stops the engine, the socket and the
 * service.
 */
package br.com.obroro.nomad;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import br.com.obroro.nomad.mip.MipCallManager;
import br.com.obroro.nomad.mip.MipController;
import br.com.obroro.nomad.mip.MipNotificationManager;
import br.com.obroro.nomad.mip.MipRegisterManager;
import br.com.obroro.nomad.mip.MipTimeController;
import br.com.obroro.nomad.mip.UdpController;
import br.com.obroro.nomad.mip.listeners.MipListener;
import br.com.obroro.nomad.mip.response.MipRegisterResponseData;
import br.com.obroro.nomad.preferences.NomadPreferences;
import br.com.obroro.nomad.utils.NetworkUtil;
import br.com.obroro.nomad.utils.ToastUtil;

import java.util.Observable;
import java.util.Observer;

public class NomadService extends Service implements MipListener {

    private static final long MIP_TIME_INTERVAL = 1000;

    /** True while the service is created; the widget toggle is ignored without it. */
    public static boolean mIsBoundService = false;

    /** Set when the user turns registration on; the next network failure is then shown once. */
    public static boolean showFailNetworkInfo = false;

    private final Handler mHandler = new Handler();
    private boolean mMipTimeRunning = false;

    private final Runnable mMipTimeTick = new Runnable() {
        @Override
        public void run() {
            sendBroadcast(new Intent(getApplicationContext(), MipTimeController.class));
            mHandler.postDelayed(this, MIP_TIME_INTERVAL);
        }
    };

    private final BroadcastReceiver mNetworkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (NetworkUtil.checkNetwork(context) == 0) {
                if (showFailNetworkInfo) {
                    showFailNetworkInfo = false;
                    ToastUtil.show(context, getString(R.string.network_unavailable));
                }
            } else {
                startRegistration();
            }
        }
    };

    /** Stops the tasks once the unregistration requested by ACTION_STOP_TASKS has ended. */
    private final Observer mStopObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            if (((MipRegisterResponseData) data).getState() != MipRegisterManager.STATUS_UNREGISTERING) {
                stopTasks();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mIsBoundService = true;

        MipController mipController = MipController.getInstance();
        mipController.setContext(getApplicationContext());
        mipController.setMipListener(this);
        mipController.setMipUdpListener(UdpController.getInstance());
        MipRegisterManager.getInstance().setContext(getApplicationContext());
        MipCallManager.getInstance().setContext(getApplicationContext());

        registerReceiver(mNetworkReceiver, new IntentFilter("CHANGE_NETWORK"));

        NomadPhoneStateListener phoneStateListener = NomadPhoneStateListener.getInstance();
        phoneStateListener.setContext(getApplicationContext());
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE))
                .listen(phoneStateListener, PhoneStateListener.LISTEN_SERVICE_STATE);

        configMip();
        mipController.initMip();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent == null) ? null : intent.getAction();

        if ("br.com.obroro.nomad.ACTION_STOP_TASKS".equals(action)) {
            if (MipRegisterManager.getInstance().isRegistered() || MipRegisterManager.getInstance().isRegistering()) {
                MipNotificationManager.getInstance().addObserver(MipNotificationManager.MIP_REGISTER_NOTIFICATION, mStopObserver);
                MipRegisterManager.getInstance().registrationStop();
            } else {
                stopTasks();
            }
        } else if ("br.com.obroro.nomad.ACTION_START_MIP_TIME".equals(action)) {
            if (!mMipTimeRunning) {
                mMipTimeRunning = true;
                mHandler.postDelayed(mMipTimeTick, MIP_TIME_INTERVAL);
            }
        } else if ("br.com.obroro.nomad.ACTION_STOP_MIP_TIME".equals(action)) {
            stopMipTime();
        } else {
            configMip();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        mIsBoundService = false;
        stopMipTime();
        unregisterReceiver(mNetworkReceiver);
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE))
                .listen(NomadPhoneStateListener.getInstance(), PhoneStateListener.LISTEN_NONE);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onMipReady(String message) {
        startRegistration();
    }

    /** Passes the server of the settings to the engine, once the settings are valid. */
    private void configMip() {
        NomadPreferences preferences = NomadPreferences.getInstance();
        if (preferences.isValid()) {
            MipController.getInstance().setMipConfig(preferences.getMipServerIP(),
                    Integer.parseInt(preferences.getMipServerPort()));
        }
    }

    private void startRegistration() {
        if (NomadPreferences.getInstance().getMipRegisterEnabled() && NomadPreferences.getInstance().isValid()) {
            MipRegisterManager.getInstance().registrationStart();
        }
    }

    private void stopMipTime() {
        mMipTimeRunning = false;
        mHandler.removeCallbacks(mMipTimeTick);
    }

    private void stopTasks() {
        MipNotificationManager.getInstance().removeObserver(MipNotificationManager.MIP_REGISTER_NOTIFICATION, mStopObserver);
        MipRegisterManager.getInstance().finish();
        MipController.getInstance().finish();
        UdpController.getInstance().finish();
        stopMipTime();
        stopSelf();
    }
}
