/*
 * Callback contract that reports an opened UDP listen port and outgoing datagram bytes with their
 * length.
 */
package br.com.obroro.nomad.mip.listeners;

public interface MipUdpListener {
    void onUdpOpen(int listenPort);
    void onUdpSendTo(byte[] data, int length);
}
