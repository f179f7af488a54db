/*
 * Request payload tagged with requestType 2. It carries an integer code that defaults to 0xFF and
 * an option string that defaults to empty.
 */
package br.com.obroro.nomad.mip.request;

public class MipActionRequestData extends MipRequestData {

    private int mCode;
    private String mOption;

    public MipActionRequestData() {
        requestType = 2;
        mCode = 0xFF;
        mOption = "";
    }

    public int getCode() {
        return mCode;
    }

    public void setCode(int code) {
        this.mCode = code;
    }

    public String getOption() {
        return mOption;
    }

    public void setOption(String option) {
        this.mOption = option;
    }
}
