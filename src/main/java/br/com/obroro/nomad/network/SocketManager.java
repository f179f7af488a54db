package br.com.obroro.nomad.network;

import android.os.Handler;
import android.os.Message;

import br.com.obroro.nomad.mip.UdpController;
import br.com.obroro.nomad.preferences.NomadPreferences;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * Singleton that owns one UDP socket, a receive loop and a send thread per packet; received
 * packets go to UdpController through a Handler.
 */
public class SocketManager {

    /**
     * Constants
     */
    private static final int PACKET_RECEIVED = 0;

    /**
     * Attributes
     */
    private static SocketManager sInstance = null;
    private boolean mActive = false;
    private DatagramSocket mDatagramSocket = null;
    private DatagramPacket mReceivePacket = null;
    /**
     * Created without a Looper argument, so it binds to the thread that loads this class; packets
     * are handed to UdpController on that thread and not on the receive thread.
     */
    private static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == PACKET_RECEIVED) {
                UdpController.getInstance().receive((DatagramPacket) msg.obj);
            }
        }
    };

    /**
     * Private constructor
     */
    private SocketManager() {
        // Do nothing
    }

    /**
     * Returns the SocketManager singleton
     * @return SocketManager
     */
    public static SocketManager getInstance() {
        // Unsynchronized lazy init; if two threads call this at the same time, each may get its
        // own instance.
        if (sInstance == null) {
            sInstance = new SocketManager();
        }
        return sInstance;
    }

    /**
     * Creates the UDP socket
     */
    public int openUDPPort() {
        // Calling this again reuses the open socket and starts no second receive thread.
        try {
            // If there is not a DatagramSocket yet
            if (mDatagramSocket == null) {
                // Create DatagramSocket on any available port
                mDatagramSocket = new DatagramSocket(0);
                // Set it as active
                mActive = true;
                // Create the receive thread
                new ReceiveThread().start();
            }
        } catch (SocketException e) {
            // If socket creation fails, mDatagramSocket stays null and the return statement below
            // throws NullPointerException.
            e.printStackTrace();
        }
        // Return socket port
        return mDatagramSocket.getLocalPort();
    }

    /**
     * Creates and start a thread to send the given packet to the server
     */
    public void sendData(byte[] message, int messageLength) {
        // A new thread per send keeps network I/O off the calling thread.
        new SendThread(message, messageLength).start();
    }

    /**
     * Stops receiving and closes the socket
     */
    public void onStop() {
        // Clear the flag before closing so the receive loop exits; the IOException from close
        // wakes the blocked receive call.
        mActive = false;
        mDatagramSocket.close();
        // Dropping the singleton makes the next getInstance build a fresh manager with a new
        // socket.
        sInstance = null;
    }

    /**
     * Thread that sends a packet to the server
     */
    private class SendThread extends Thread {

        private byte[] message;
        private int messageLength;

        public SendThread(byte[] message, int messageLength) {
            this.message = message;
            this.messageLength = messageLength;
        }

        @Override
        public void run() {
            try {
                DatagramPacket packet = new DatagramPacket(message, messageLength);
                // The server IP and port are read at send time, so changes to the settings apply
                // to the next packet.
                packet.setAddress(InetAddress.getByName(NomadPreferences.getInstance().getMipServerIP()));
                // A non-numeric port throws NumberFormatException, which the IOException catch
                // below does not handle.
                packet.setPort(Integer.parseInt(NomadPreferences.getInstance().getMipServerPort()));
                mDatagramSocket.send(packet);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Thread that waits for server packets
     */
    private class ReceiveThread extends Thread {
        /**
         * Loops until onStop clears mActive; receive errors are printed and the loop goes on.
         */
        @Override
        public void run() {
            // Wait for server packets
            while (mActive) {
                // Create a new receive buffer
                byte[] receiveData = new byte[1024];
                // Create a new DatagramPacket
                mReceivePacket = new DatagramPacket(receiveData, receiveData.length);
                // A fresh 1024-byte buffer on each pass means that a packet already posted to the
                // handler is not overwritten. Datagrams longer than 1024 bytes are truncated.
                try {
                    // Block this thread until the next packet arrives
                    mDatagramSocket.receive(mReceivePacket);
                    // Send it to the handler
                    handler.obtainMessage(PACKET_RECEIVED, mReceivePacket).sendToTarget();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
