/*
 * Request payload with no fields of its own, tagged requestType 3.
 */
package br.com.obroro.nomad.mip.request;

public class MipCallInfoRequestData extends MipRequestData {

    public MipCallInfoRequestData() {
        requestType = 3;
    }
}
