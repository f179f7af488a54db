/*
 * Holds one integer state value behind a getter and setter.
 */
package br.com.obroro.nomad;

public class NomadResponseData {
    private int mState;

    public int getState() {
        return mState;
    }

    public void setState(int state) {
        mState = state;
    }
}
