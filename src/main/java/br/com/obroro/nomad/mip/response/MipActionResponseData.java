/*
 * Response payload that adds only an integer code to the shared error fields.
 */
package br.com.obroro.nomad.mip.response;

public class MipActionResponseData extends MipResponseData {

    private int mCode;

    public int getCode() {
        return mCode;
    }

    public void setCode(int code) {
        this.mCode = code;
    }
}
