/*
 * Callback contract through which a single text message signals readiness.
 */
package br.com.obroro.nomad.mip.listeners;

public interface MipListener {
    void onMipReady(String message);
}
