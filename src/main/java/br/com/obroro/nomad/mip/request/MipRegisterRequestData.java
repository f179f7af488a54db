/*
 * Registration request payload tagged requestType 0, holding user, number, password, IP, location,
 * retry and a user agent string. The no-argument constructor sets every string to empty except the
 * user agent, which it builds from the platform release. The four-argument constructor chains to
 * it first, so the type tag and defaults are in place before it overwrites user, number, password
 * and retry.
 */
package br.com.obroro.nomad.mip.request;

import android.os.Build;

public class MipRegisterRequestData extends MipRequestData {

    private String mNumber;
    private String mPassword;
    private String mIP;
    private String mLocation;
    private String mUserAgent;
    private String mRetry;

    public MipRegisterRequestData() {
        requestType = 0;
        user = "";
        mNumber = "";
        mPassword = "";
        mIP = "";
        mLocation = "";
        // No separator is added and there is no setter, so release "10" gives the fixed value
        // "Android10".
        mUserAgent = "Android" + Build.VERSION.RELEASE;
        mRetry = "";
    }

    public MipRegisterRequestData(String user, String number, String password, String retry) {
        this();
        this.user = user;
        this.mNumber = number;
        this.mPassword = password;
        this.mRetry = retry;
    }

    public String getNumber() {
        return mNumber;
    }

    public void setNumber(String mNumber) {
        this.mNumber = mNumber;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String mPassword) {
        this.mPassword = mPassword;
    }

    public String getIp() {
        return mIP;
    }

    public void setIp(String mIP) {
        this.mIP = mIP;
    }

    public String getLocation() {
        return mLocation;
    }

    public void setLocation(String mLocation) {
        this.mLocation = mLocation;
    }

    public String getUserAgent() {
        return mUserAgent;
    }

    public String getRetry() {
        return mRetry;
    }

    public void setRetry(String mRetry) {
        this.mRetry = mRetry;
    }

}
