package stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the company exchange's MiP server, which cannot be had. It runs alone on a loopback
 * UDP port with one account (extension and password) and the state of its calls, and answers the
 * request mails that the engine stand-in (stubs/mip.c) sends, each to the datagram's sender. Mails
 * are handled as ISO-8859-1 strings, one char a byte; offsets 1-2 hold the transaction.
 */
public class MipServer {

    private final String extension;
    private final String password;
    private DatagramSocket socket;
    private SocketAddress phone;
    private boolean registered;
    private final Map<String, String> calls = new HashMap<>(); // user -> callTo
    private String lastCallTo;
    private String ringUser;
    private String ringDisplay;

    public MipServer(String extension, String password) {
        this.extension = extension;
        this.password = password;
    }

    /** Starts on any free loopback port and returns it. */
    public int start() throws IOException {
        return start(0);
    }

    public int start(int port) throws IOException {
        socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::receive, "MipServer");
        thread.setDaemon(true);
        thread.start();
        return getPort();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public void stop() {
        socket.close();
    }

    /** Pushes RNG_OK to the phone, as an incoming call to the extension would, and keeps the caller for REQRNG. */
    public synchronized void ring(String extension, String number, String name) {
        ringUser = extension;
        ringDisplay = number + "-" + name + "\\";
        if (phone != null) {
            send(phone, c(0x14) + extension + c(0, 0) + ringDisplay + c(0));
        }
    }

    public synchronized boolean isRegistered() {
        return registered;
    }

    public synchronized boolean isCallUp(String user) {
        return calls.containsKey(user);
    }

    public synchronized String getLastCallTo() {
        return lastCallTo;
    }

    private void receive() {
        byte[] buf = new byte[1024];
        while (!socket.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(p);
                handle(p.getSocketAddress(), new String(buf, 0, p.getLength(), StandardCharsets.ISO_8859_1));
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private synchronized void handle(SocketAddress from, String m) {
        if (m.length() < 3) {
            return;
        }
        phone = from;
        String t = m.substring(1, 3);
        switch (m.charAt(0)) {
            case 0x09: { // REG: 09 t t FF FF FF FF 00 00, user, number, password, ip, location, agent, retry
                String[] f = fields(m, 9);
                if (!f[0].equals(extension) || !f[2].equals(password)) {
                    send(from, c(0x0A) + t + c(0, 4));
                    return;
                }
                registered = !f[1].isEmpty();
                send(from, c(0x0C) + t + f[6].replaceAll("\\D", ""));
                break;
            }
            case 0x0D: { // CAL: 0D t t FF FF FF FF 00 00 method, user, callTo, intention, password
                String[] f = fields(m, 10);
                if (!registered) {
                    send(from, c(0x0E) + t + c(0, 7));
                } else if (!f[3].equals(password)) {
                    send(from, c(0x0E) + t + c(0, 3));
                } else {
                    calls.put(f[0], f[1]);
                    lastCallTo = f[1];
                    send(from, c(0x10) + t);
                    send(from, c(0x11) + t + f[0] + c(0));
                    send(from, c(0x12) + t + f[1] + c(0) + f[2] + c(0));
                }
                break;
            }
            case 0x15: { // ACT: 15 t t code, user, option
                int code = m.length() > 3 ? m.charAt(3) : 0;
                String user = fields(m, 4)[0];
                int error = 0;
                if (code != 5) {
                    if (!calls.containsKey(user)) {
                        error = 7;
                    } else if (code == 0 || code == 2) {
                        calls.remove(user);
                    }
                }
                send(from, c(0x16) + t + c(0, error, error == 0 ? 1 : 0));
                break;
            }
            case 0x17: { // REQRNG: 17 t t user
                String user = fields(m, 3)[0];
                if (user.equals(ringUser)) { // 18 t t, 00 x6, error[2] at 9-10, 00, user 00 display 00
                    send(from, c(0x18) + t + c(0, 0, 0, 0, 0, 0, 0, 0, 0) + user + c(0) + ringDisplay + c(0));
                } else { // 19 t t error[2] time[4] display 00
                    send(from, c(0x19) + t + c(0, 7, 0, 0, 0, 0, 0));
                }
                break;
            }
            default:
                break;
        }
    }

    /** The NUL-separated fields from offset, with "" for any missing one. */
    private static String[] fields(String m, int offset) {
        String[] f = new String[8];
        String[] s = offset < m.length() ? m.substring(offset).split("\0", -1) : new String[0];
        for (int i = 0; i < f.length; i++) {
            f[i] = i < s.length ? s[i] : "";
        }
        return f;
    }

    private static String c(int... bytes) {
        StringBuilder sb = new StringBuilder();
        for (int b : bytes) {
            sb.append((char) b);
        }
        return sb.toString();
    }

    private void send(SocketAddress to, String mail) {
        byte[] b = mail.getBytes(StandardCharsets.ISO_8859_1);
        try {
            socket.send(new DatagramPacket(b, b.length, to));
        } catch (IOException e) {
            // closed by stop()
        }
    }
}
