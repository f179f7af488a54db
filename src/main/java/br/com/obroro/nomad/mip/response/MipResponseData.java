/*
 * Base response holding an error flag and an error code. A new response starts as not failed with
 * error code 0 until a subclass or a setter changes them.
 */
package br.com.obroro.nomad.mip.response;

public class MipResponseData {

    protected boolean mError;
    protected int mErrorCode;

    public MipResponseData() {
        mError = false;
    }

    public boolean getError() {
        return mError;
    }

    public void setError(boolean error) {
        this.mError = error;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public void setErrorCode(int errorCode) {
        this.mErrorCode = errorCode;
    }
}
