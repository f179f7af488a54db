package br.com.obroro.nomad.mip.response;

/**
 * Call notification: state 0 calling, 1 dialing, 2 incoming, 3 connected, 4 error (with the error
 * code), and the number and display of the other side.
 */
public class MipCallResponseData extends MipResponseData {

    private int mState;
    private String mNumber;
    private String mDisplay;

    public int getState() {
        return mState;
    }

    public void setState(int state) {
        this.mState = state;
    }

    public String getNumber() {
        return mNumber;
    }

    public void setNumber(String number) {
        this.mNumber = number;
    }

    public String getDisplay() {
        return mDisplay;
    }

    public void setDisplay(String display) {
        this.mDisplay = display;
    }
}
