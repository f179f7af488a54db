/*
 * Response payload that describes a call with an integer type, identification, name and display
 * strings, and a long timestamp, alongside the inherited error flag and code. No constructor fills
 * these fields, so until the setters run the strings are null and the numbers are zero.
 */
package br.com.obroro.nomad.mip.response;

public class MipCallInfoResponseData extends MipResponseData {

    private int mType;
    private String mIdentification;
    private String mName;
    private String mDisplay;
    private long mTimestamp;

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        this.mType = type;
    }

    public String getIdentification() {
        return mIdentification;
    }

    public void setIdentification(String identification) {
        this.mIdentification = identification;
    }

    public String getDisplay() {
        return mDisplay;
    }

    public void setDisplay(String display) {
        this.mDisplay = display;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(long timestamp) {
        this.mTimestamp = timestamp;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }
}
