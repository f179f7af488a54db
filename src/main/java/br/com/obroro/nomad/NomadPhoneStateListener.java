/*
 * Process-wide singleton that records the phone's last service state and forwards each change to
 * MipRegisterManager. Changes are forwarded only after setContext has been called and only while
 * pref_mip_is_mobile is true. Until then the state is still recorded for isInService and getState.
 */
package br.com.obroro.nomad;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;

import br.com.obroro.nomad.mip.MipRegisterManager;
import br.com.obroro.nomad.preferences.NomadPreferences;

public class NomadPhoneStateListener extends PhoneStateListener {
    private static NomadPhoneStateListener instance = null;

    private Context mContext = null;
    private SharedPreferences mSharedPreferences = null;

    /**
     * Starts at 0, which equals ServiceState.STATE_IN_SERVICE, so isInService is true before any
     * callback and a first in-service report does not count as a change.
     */
    private int mState = 0;

    private NomadPhoneStateListener() {
        /*  Do Nothing. */
    }

    public static NomadPhoneStateListener getInstance() {
        if(instance == null) {
            instance = new NomadPhoneStateListener();
        }

        return instance;
    }

    @Override
    public void onServiceStateChanged(ServiceState serviceState) {
        // Repeated reports of the same state are ignored, so the register manager is called only
        // on transitions.
        if( mState != serviceState.getState()) {
            mState = serviceState.getState();

            if( mContext != null && mSharedPreferences != null
                    && mSharedPreferences.getBoolean(NomadPreferences.MIP_IS_MOBILE_PREFERENCE_KEY, false)) {

                MipRegisterManager.getInstance().setServiceStateEnabled(mState == ServiceState.STATE_IN_SERVICE);
            }
        }

        super.onServiceStateChanged(serviceState);
    }

    /**
     * Reads the context's default shared preferences; call this before any state change you want
     * forwarded.
     */
    public void setContext(Context context) {
        mContext = context;
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    public boolean isInService() {
        return mState == ServiceState.STATE_IN_SERVICE;
    }

    public int getState() {
        return mState;
    }
}
