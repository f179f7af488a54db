/*
 * Registration response carrying an integer state; the errorCode constructor builds a response
 * that is already marked as failed.
 */
package br.com.obroro.nomad.mip.response;

public class MipRegisterResponseData extends MipResponseData {

    private int mState;

    public MipRegisterResponseData() {
    }

    public MipRegisterResponseData(int errorCode) {
        // this() runs the base constructor, which clears mError, so mError has to be set true
        // after this call.
        this();
        this.mError = true;
        this.mErrorCode = errorCode;
    }

    public int getState() {
        return mState;
    }

    public void setState(int state) {
        this.mState = state;
    }
}
