/*
 * Request payload tagged requestType 1 that holds call parameters: an integer method that defaults
 * to 0, and target, intention and password strings that start empty rather than null. The setters
 * store values exactly as given, so a null passed in replaces the empty default.
 */
package br.com.obroro.nomad.mip.request;

public class MipCallRequestData extends MipRequestData {

    private int mMethod;
    private String mCallTo;
    private String mIntention;
    private String mPassword;

    public MipCallRequestData() {
        requestType = 1;
        mMethod = 0;
        mCallTo = "";
        mIntention = "";
        mPassword = "";
    }

    public int getMethod() {
        return mMethod;
    }

    public void setMethod(int method) {
        this.mMethod = method;
    }

    public String getCallTo() {
        return mCallTo;
    }

    public void setCallTo(String mCallTo) {
        this.mCallTo = mCallTo;
    }

    public String getIntention() {
        return mIntention;
    }

    public void setIntention(String mIntention) {
        this.mIntention = mIntention;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String mPassword) {
        this.mPassword = mPassword;
    }
}
