/*
 * Bridges the MIP engine and the UDP socket layer. Received datagrams go to MipController as
 * sender address bytes, port, length and data buffer, while the engine's open and send callbacks
 * are carried out by SocketManager. onUdpOpen ignores its argument and reports the port returned
 * by openUDPPort. finish stops the socket and drops the shared instance.
 */
package br.com.obroro.nomad.mip;

import br.com.obroro.nomad.mip.listeners.MipUdpListener;
import br.com.obroro.nomad.network.SocketManager;

import java.net.DatagramPacket;

public class UdpController implements MipUdpListener {

  private static UdpController sInstance;

  private UdpController() {
  }

  public static UdpController getInstance() {
    if (sInstance == null)
      sInstance = new UdpController();

    return sInstance;
  }

  public void receive(DatagramPacket packet) {
    // getData returns the whole backing buffer, so getLength is passed to bound the received
    // bytes.
    MipController.getInstance().recvFromUDP(packet.getAddress().getAddress(), packet.getPort(), packet.getLength(),
        packet.getData());
  }

  public void finish() {
    SocketManager.getInstance().onStop();
    sInstance = null;
  }

  @Override
  public void onUdpOpen(int local) {
    //Notify the engine of UDP port opening
    MipController.getInstance().udpOpenOk(SocketManager.getInstance().openUDPPort());
  }

  @Override
  public void onUdpSendTo(byte[] message, int length) {
    SocketManager.getInstance().sendData(message, length);
  }
}
