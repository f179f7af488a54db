/*
 * Bridges Java code and a native MIP protocol library loaded from "mip", exchanging messages as
 * char arrays whose first element is a message type. Outgoing traffic goes through sysMipMail: UDP
 * events from recvFromUDP and udpOpenOk, and register, call, action and ring requests built as
 * headers followed by NUL-terminated fields. Incoming messages arrive in mipSysMail, which
 * switches on the type, decodes big-endian fields and NUL-terminated strings, and forwards results
 * to the two listeners or to the register, call and action manager singletons. Every request path
 * and recvFromUDP first starts NomadService through sContext, so setContext must run before any of
 * them.
 */
package br.com.obroro.nomad.mip;

import android.content.Context;
import android.content.Intent;

import br.com.obroro.nomad.NomadService;
import br.com.obroro.nomad.mip.listeners.MipListener;
import br.com.obroro.nomad.mip.listeners.MipUdpListener;
import br.com.obroro.nomad.mip.request.MipActionRequestData;
import br.com.obroro.nomad.mip.request.MipCallInfoRequestData;
import br.com.obroro.nomad.mip.request.MipCallRequestData;
import br.com.obroro.nomad.mip.request.MipRegisterRequestData;
import br.com.obroro.nomad.mip.request.MipRequestData;

public class MipController {

    static {
        // Runs once when the class initializes; if the native library cannot be found, an
        // UnsatisfiedLinkError is thrown and none of the native methods below can be used.
        System.loadLibrary("mip");
    }

    private static MipController sInstance = null;

    private final String DEBUG_TAG = "MipController";

    /**
     * Receives UDP open and send-to events from mipSysMail; while it is null those events are
     * dropped.
     */
    private MipUdpListener mMipUdpListener;
    /**
     * Receives the MIP ready event only; registration, call and action results go to the manager
     * singletons instead.
     */
    private MipListener mMipListener;

    /**
     * Static, so it is shared by every instance and survives finish(); startMipTime dereferences
     * it.
     */
    private static Context sContext;

    //Mail types
    private static final char MIPI_UDP_OPEN = 0x00;
    private static final char MIPI_UDP_OPEN_OK = 0x01;
    private static final char MIPI_UDP_ERROR = 0x02;
    private static final char MIPI_UDP_SENDTO = 0x03;
    private static final char MIPI_UDP_RECVFROM = 0x04;
    /**
     * Each constant is the first char of a message: the switch in mipSysMail reads some of them,
     * and the request builders and UDP methods write others.
     */
    private static final char MIPI_MIP_INIT = 0x05;
    private static final char MIPI_MIP_START = 0x06;
    private static final char MIPI_MIP_READY = 0x07;
    private static final char MIPI_MIP_ABORT = 0x08;
    private static final char MIPI_REG_REQ = 0x09;
    private static final char MIPI_REG_NOK = 0x0A;
    private static final char MIPI_REG_AUTH = 0x0B;
    private static final char MIPI_REG_OK = 0x0C;
    private static final char MIPI_CAL_REQ = 0x0D;
    private static final char MIPI_CAL_NOK = 0x0E;
    private static final char MIPI_CAL_AUTH = 0x0F;
    private static final char MIPI_CAL_OK = 0x10;
    private static final char MIPI_CAL_RNG = 0x11;
    private static final char MIPI_CAL_ATB = 0x12;
    private static final char MIPI_RNG_REQ = 0x13;
    private static final char MIPI_RNG_OK = 0x14;
    private static final char MIPI_ACT_REQ = 0x15;
    private static final char MIPI_ACT_RESP = 0x16;
    private static final char MIPI_REQRNG_REQ = 0x17;
    private static final char MIPI_REQRNG_OK = 0x18;
    private static final char MIPI_REQRNG_NOK = 0x19;

    /**
     * Private so that instances come only from getInstance().
     */
    private MipController(){}

    /***
     * Load MipController instance and return it
     * @return MIP controller instance
     */
    public static MipController getInstance() {

        // Created lazily on first use; after finish() the next call builds a fresh instance that
        // has no listeners set.
        if (sInstance == null) {
            sInstance = new MipController();
        }

        return sInstance;
    }

    /**
     * Decodes one incoming message by its type char in message[0]. Multi-char numbers are
     * big-endian, high part first, and strings run until a 0 char or the end of the array.
     * numBytes is not read; lengths come from message.length.
     */
    private void mipSysMail(int numBytes, char[] message) {

        int port;
        int size;
        String user = "";
        String aces = "";
        String display = "";
        String intention = "";
        byte[] data;
        int code;
        long timestamp;

        switch (message[0]) {
            //UDP Error
            case MIPI_UDP_ERROR: //[0x02]{error}
                //TODO: signals MIP Module that Open UPD not was able to, signal error to UI
                break;
            //UDP Open
            case MIPI_UDP_OPEN: //[0x00]{port [2]}
                // Builds the port from two chars, high one first, e.g. 0x13 and 0xC4 give 0x13C4 =
                // 5060.
                port = (message[1] << 8) + message[2];
                if (mMipUdpListener != null) {
                    mMipUdpListener.onUdpOpen(port);
                }
                break;
            //UDP Recv From
            case MIPI_UDP_RECVFROM: //[0x04]{ip [4]}{port [2]}{numbytes [2]}{buffer []}{0x00}
                break;
            //UDP Send To
            case MIPI_UDP_SENDTO: //[0x03]
                // data length at offsets 9-10, data starts at offset 11
                if (message.length < 11) {
                    break;
                }
                size = (message[9] << 8) + message[10];
                // A declared size that runs past the end of the array drops the message, e.g. a
                // 20-char message allows a size of at most 9.
                if (size > message.length - 11) {
                    break;
                }

                data = new byte[size];

                for (int i = 0; i < size; i++) {
                    // Zero chars are skipped, but the new array is already zero-filled, so those
                    // positions still come out as 0; the cast keeps only the low 8 bits of each
                    // char.
                    if (message[i + 11] != 0) {
                        data[i] = (byte) message[i + 11];
                    }
                }
                if (mMipUdpListener != null) {
                    mMipUdpListener.onUdpSendTo(data, size);
                }
                break;
            //MIP Ready
            case MIPI_MIP_READY: //[0x07]{mip major}{mip minor}
                if (mMipListener != null) {
                    mMipListener.onMipReady(String.format("%d.%d", (int) message[1], (int) message[2]));
                }
                break;
            //MIP Registration Completed
            case MIPI_REG_OK: //[0x0C]
                // Keeps only the chars '0' to '9' from index 3 to the end, ignoring terminators,
                // e.g. '1','2',0,'3' gives "123".
                for (int i = 3; i < message.length; i++) {
                    if (message[i] >= 0x30 && message[i] <= 0x39) {
                        aces += message[i];
                    }
                }
                MipRegisterManager.getInstance().registrationCompleted(aces);
                break;
            //MIP Registration not was Completed
            case MIPI_REG_NOK: //[0x0A], error code at offsets 3-4
                // Error code is read big-endian from indexes 3 and 4, e.g. 0x01, 0x90 gives 400.
                code = (message[3] << 8) + message[4];
                MipRegisterManager.getInstance().registrationNotCompleted(code);

                break;
            //MIP Call not was Completed
            case MIPI_CAL_NOK: //[0x0E]{transaction [2]}{error [2]}
                int transaction = (message[1] << 8) + message[2];
                code = (message[3] << 8) + message[4];
                MipCallManager.getInstance().onMipCalNok(transaction, code);
                break;
            //MIP Auth
            case MIPI_CAL_AUTH: //[0x0F]
                break;

            //MIP Call Ok
            case MIPI_CAL_OK: //[0x10]{transaction [2]}
                transaction = (message[1] << 8) + message[2];
                MipCallManager.getInstance().onMipCalOk(transaction);
                break;

            //MIP Call Ranging
            case MIPI_CAL_RNG: //[0x11]
                // User name is read from index 3 up to the first 0 char.
                for (int i = 3; i < message.length; i++) {
                    if (message[i] != 0) {
                        user += message[i];
                    } else {
                        break;
                    }
                }
                MipCallManager.getInstance().onMipCalRng(user);
                break;

            //MIP Call To Bridge
            case MIPI_CAL_ATB: //[0x12]
                for (int i = 3; i < message.length; i++) {
                    if (message[i] != 0) {
                        display += message[i];
                    } else {
                        break;
                    }
                }
                // Intention starts one past the display's terminator: display begins at 3 and ends
                // at 3 + length, so intention begins at 4 + length. This uses the display's length
                // before the replace calls below shorten it.
                for (int i = 4 + display.length(); i < message.length; i++) {
                    if (message[i] != 0) {
                        intention += message[i];
                    } else {
                        break;
                    }
                }
                // Removes the literal prefixes "\Ramal " and "\Atn " only after both offsets have
                // been worked out.
                display = display.replace("\\Ramal ", "");
                display = display.replace("\\Atn ", "");
                MipCallManager.getInstance().onMipCalAtb(display, intention);
                break;

            case MIPI_RNG_OK:

                // User string starts right after the type char, at index 1.
                for (int i = 1; i < message.length; i++) {
                    if (message[i] != 0x00) {
                        user += message[i];
                    } else {
                        break;
                    }
                }
                // Display scanning begins three positions past the user length, at 3 +
                // user.length().
                for (int i = 2 + 1 + user.length(); i < message.length; i++) {
                    if (message[i] != 0x00) {
                        display += message[i];
                    } else {
                        break;
                    }
                }

                // The same raw display yields three values: the part before '-', a "name (number)"
                // form, and the part after '-'.
                MipCallManager.getInstance().onMipRngOk(getNumberFromDisplay(display), formatDisplay(display), getNameFromDisplay(display));

                break;

            case MIPI_ACT_RESP: //[0x16]{transaction [2]}{error [2]}{accepted}
                transaction = (message[1] << 8) + message[2];
                code = (message[3] << 8) + message[4];
                // message[5] is passed through unchanged as the accepted flag.
                MipActionManager.getInstance().onActResp(transaction, code, message[5]);
                break;
            //MIPI_REQRNG_OK
            case MIPI_REQRNG_OK: //[0x18]
                // Error is a single char at index 10; the user string is read from index 12, and
                // the display from one past the user's terminator, 13 + user length.
                int error = message[10];
                for (int i = 9 + 3; i < message.length; i++) {
                    if (message[i] != 0x00) {
                        user += message[i];
                    } else {
                        break;
                    }
                }
                for (int i = 9 + 4 + user.length(); i < message.length; i++) {
                    if (message[i] != 0x00) {
                        display += message[i];
                    } else {
                        break;
                    }
                }
                MipActionManager.getInstance().onMipReqRngOk(error, getNumberFromDisplay(display), formatDisplay(display), getNameFromDisplay(display));
                break;
            //MIPI_REQRNG_NOK
            case MIPI_REQRNG_NOK: //[0x19], error at offsets 3-4, time at 5-8, display from 9
                error = (message[3] << 8) + message[4];
                // Four chars form a big-endian 32-bit value, e.g. 0x00, 0x01, 0x00, 0x00 gives
                // 65536; a long keeps large values from turning negative.
                timestamp = ((long) message[5] << 24) + ((long) message[6] << 16) + ((long) message[7] << 8) + (long) message[8];
                for (int i = 9; i < message.length; i++) {
                    if (message[i] != 0x00) {
                        display += message[i];
                    } else {
                        break;
                    }
                }
                MipActionManager.getInstance().onMipReqRngNok(error, timestamp, getNumberFromDisplay(display), getNameFromDisplay(display));
                break;

            // These types fall through to default and are ignored.
            case MIPI_ACT_REQ://TODO check
            case MIPI_CAL_REQ://TODO check
            case MIPI_REQRNG_REQ://TODO check

            default:
                break;
        }
    }

    //==============================================================|
    //===================== UDP COMMANDS ==========================|
    //==============================================================|

    //[0x01] UDP Open
    public void udpOpenOk(int port) {
        // Only the first offset chars (5 here) are passed to native code; the rest of the 512-char
        // buffer is not sent.
        char[] msg = new char[512];
        int offset = 0;
        msg[offset++] = MIPI_UDP_OPEN_OK;   //type
        // Two 0xFF chars sit between the type and the port, the same filler that starts the
        // request headers below.
        msg[offset++] = (char) 0xFF;
        msg[offset++] = (char) 0xFF;
        msg[offset++] = (char) (port >> 8); //port
        msg[offset++] = (char) (port);
        sysMipMail(offset, msg);
    }

    /***
     * Configure mip (pass params to native), using local address 127.0.0.1 and local port 5060
     * @param serverIP ip address of the server
     * @param serverPort server port number
     */
    public void setMipConfig(String serverIP, int serverPort) {
        char[] lclIP = new char[4];
        char[] svrIP = new char[4];
        String lip[], sip[];

        lip = "127.0.0.1".split("\\.");
        // serverIP must have four dot-separated decimal parts: fewer throws
        // ArrayIndexOutOfBoundsException, and a non-numeric part throws NumberFormatException.
        sip = serverIP.split("\\.");

        lclIP[0] = (char) (Integer.parseInt(lip[0]));
        lclIP[1] = (char) (Integer.parseInt(lip[1]));
        lclIP[2] = (char) (Integer.parseInt(lip[2]));
        lclIP[3] = (char) (Integer.parseInt(lip[3]));

        svrIP[0] = (char) (Integer.parseInt(sip[0]));
        svrIP[1] = (char) (Integer.parseInt(sip[1]));
        svrIP[2] = (char) (Integer.parseInt(sip[2]));
        svrIP[3] = (char) (Integer.parseInt(sip[3]));

        configMip(lclIP, 5060, svrIP, serverPort);
    }

    /**
     * Wraps a received datagram as a RECVFROM message: type, four IP chars, two port chars, two
     * length chars, the payload, then a 0 char. Invalid arguments return without starting the
     * timer or sending anything.
     */
    public void recvFromUDP(byte[] ip, int port, int numBytes, byte[] inBuf) {
        char[] message = new char[512];
        int offset = 0;

        // The limit leaves room for 9 header chars plus the trailing 0, so numBytes can be at most
        // 502; the message then fills all 512 chars.
        if (ip == null || ip.length < 4 || inBuf == null || numBytes < 0
                || numBytes > inBuf.length || numBytes > message.length - 10) {
            return;
        }

        // Starts the timer service before the message reaches native code, as every request path
        // does.
        startMipTime();

        message[offset++] = MIPI_UDP_RECVFROM;

        message[offset++] = (char) ip[0];
        message[offset++] = (char) ip[1];
        message[offset++] = (char) ip[2];
        message[offset++] = (char) ip[3];

        message[offset++] = (char) (port >> 8);
        message[offset++] = (char) port;

        message[offset++] = (char) (numBytes >> 8);
        message[offset++] = (char) (numBytes);

        for (int i = 0; i < numBytes; i++) {
            message[offset++] = (char) inBuf[i];
        }

        // The trailing 0 is counted in offset, so native code receives numBytes + 10 chars.
        message[offset++] = (char) 0;

        sysMipMail(offset, message);
    }

    //==============================================================|
    //===================== MIP COMMANDS ===========================|
    //==============================================================|

    public void request(MipRequestData requestData) {
        // Dispatches on the runtime type; null or any other subclass matches no branch and throws
        // IllegalArgumentException.
        if (requestData instanceof MipRegisterRequestData) {
            registerRequest((MipRegisterRequestData) requestData);
        } else if (requestData instanceof MipCallRequestData) {
            callRequest((MipCallRequestData) requestData);
        } else if (requestData instanceof MipActionRequestData) {
            actionRequest((MipActionRequestData) requestData);
        } else if (requestData instanceof MipCallInfoRequestData) {
            callInfoRequest((MipCallInfoRequestData) requestData);
        } else {
            throw new IllegalArgumentException("Illegal request data argument");
        }

    }

    private void registerRequest(MipRegisterRequestData requestData) {
        // Header is the type, six 0xFF chars and two 0 chars, followed by seven NUL-terminated
        // fields in this fixed order.
        String message = new String(new char[]{MIPI_REG_REQ, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0x00, 0x00})
            + join(requestData.getUser(), requestData.getNumber(), requestData.getPassword(), requestData.getIp(),
                requestData.getLocation(), requestData.getUserAgent(), requestData.getRetry());
        mipRequest(message);
    }

    private void callRequest(MipCallRequestData requestData) {
        // The call method is sent as a single char right after the nine-char header, before the
        // four string fields.
        String message = new String(new char[]{MIPI_CAL_REQ, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0x00, 0x00,
            (char) requestData.getMethod()})
            + join(requestData.getUser(), requestData.getCallTo(), requestData.getIntention(),
                requestData.getPassword());
        mipRequest(message);
    }

    private void actionRequest(MipActionRequestData requestData) {
        // The action code sits as a single char after the type and two 0xFF chars, followed by the
        // NUL-terminated user and option.
        String message = new String(new char[]{MIPI_ACT_REQ, 0xFF, 0xFF, (char) requestData.getCode()})
                + join(requestData.getUser(), requestData.getOption());
        mipRequest(message);
    }

    private void callInfoRequest(MipCallInfoRequestData requestData) {
        // The shortest request: type, two 0xFF chars and the NUL-terminated user.
        String message = new String(new char[]{MIPI_REQRNG_REQ, 0xFF, 0xFF}) + join(requestData.getUser());
        mipRequest(message);
    }

    private void mipRequest(String message) {
        // The length sent is the full string length, including the 0 separators added by join.
        startMipTime();
        sysMipMail(message.length(), message.toCharArray());
    }

    /**
     * Convenience form for registration: the user agent is never set here, so it keeps whatever
     * value the request object holds by default.
     */
    public void registerRequest(String user, String aces, String password, String ip, String location, String retry) {

        MipRegisterRequestData requestData = new MipRegisterRequestData();
        requestData.setUser(user);
        requestData.setNumber(aces);
        requestData.setPassword(password);
        requestData.setIp(ip);
        requestData.setLocation(location);
        requestData.setRetry(retry);

        registerRequest(requestData);
    }

    /**
     * Convenience form that copies its arguments into a call request and sends it immediately.
     */
    public void callRequest(int method, String user, String callTo, String intention, String password) {
        MipCallRequestData requestData = new MipCallRequestData();
        requestData.setMethod(method);
        requestData.setUser(user);
        requestData.setCallTo(callTo);
        requestData.setIntention(intention);
        requestData.setPassword(password);

        callRequest(requestData);
    }

    /**
     * Send MIP command to request action for current call
     *
     * @param user identifier string
     * @param code [0] end call, [2] transfer, [3] open call recording and [4] close call recording, [5]
     * open porter
     * @param option string vary depending on the request type, this string is most used to send destination number.
     */
    private void actionRequest(String user, int code, String option) {
        // Codes follow the Javadoc above, as used by endCallRequest (0), transferRequest (2),
        // callRecordingRequest (3 or 4) and openPorterRequest (5).
        MipActionRequestData requestData = new MipActionRequestData();
        requestData.setUser(user);
        requestData.setCode(code);
        requestData.setOption(option);

        actionRequest(requestData);
    }

    public void endCallRequest(String referenceNumber) {
        // Ending a call needs no option, so an empty string is sent, giving just the 0 terminator.
        actionRequest(referenceNumber, 0, "");
    }

    public void transferRequest(String referenceNumber, String extension) {
        actionRequest(referenceNumber, 2, extension);
    }

    public void openPorterRequest(String referenceNumber, String deviceNumber) {
        actionRequest(referenceNumber, 5, deviceNumber);
    }

    public void callRecordingRequest(String referenceNumber, boolean isOpenCallRecording) {
        // true sends code 3 to open recording, false sends code 4 to close it.
        actionRequest(referenceNumber, isOpenCallRecording ? 3 : 4, "");
    }

    public void ringRequest(String referenceNumber) {
        // Asks for ring or call information for the given reference; the answer comes back as a
        // REQRNG_OK or REQRNG_NOK message.
        MipCallInfoRequestData requestData = new MipCallInfoRequestData();
        requestData.setUser(referenceNumber);
        callInfoRequest(requestData);
    }

    /**
     * Ask NomadService to start the MIP time engine.
     */
    private void startMipTime() {
        // sContext must be set through setContext first, or startService throws a
        // NullPointerException.
        Intent mipTimeIntent = new Intent(sContext, NomadService.class);
        mipTimeIntent.setAction("br.com.obroro.nomad.ACTION_START_MIP_TIME");
        sContext.startService(mipTimeIntent);
    }

    public void finish() {
        // Only the static reference is cleared; sContext is kept, and this object's listeners are
        // not carried over to the next instance.
        sInstance = null;
    }

    //========================================================================
    // NATIVE METHODS
    //========================================================================
    public native void initMip();

    /**
     * Receives the addresses as four-char octet arrays built by setMipConfig.
     */
    private native void configMip(char[] localIP, int localPort, char[] serverIP, int serverPort);

    /**
     * Sends numBytes chars of message to native code; all outgoing traffic from this class goes
     * through here.
     */
    private native void sysMipMail(int numBytes, char[] message);

    public native int mipTime();

    //========================================================================
    // OTHER METHODS
    //========================================================================
    public void setMipListener(MipListener l) {
        mMipListener = l;
    }

    public void setMipUdpListener(MipUdpListener l) {
        mMipUdpListener = l;
    }

    /**
     * Stored statically, so one call serves every instance this singleton creates.
     */
    public void setContext(Context context) {
        sContext = context;
    }

    private String join(String... inStrings) {
        // Each field is followed by a 0 char, the last one too, e.g. join("a", "b") gives
        // "a\0b\0"; a null field is appended as the text "null".
        String glue = new String(new char[]{0x00});
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < inStrings.length; i++) {
            sb.append(inStrings[i]);
            sb.append(glue);
        }
        return sb.toString();
    }

    /**
     * Format the number and its display, removing '\'
     *
     * @param display (ex.: "00912345678-Callbox\") (ex.: "Callbox\") (ex.: "00987654\")
     * @return (ex.: Callbox (00912345678)) (ex.: Callbox) (ex.: 00987654)
     */
    private String formatDisplay(String display) {
        // Backslashes are removed first, then "number-name" is turned around, e.g.
        // "00912345678-Callbox\" gives "Callbox (00912345678)". A display with more than one '-'
        // uses only the first two parts, and one without '-' is returned trimmed.
        display = display.replace("\\", "");
        display = display.trim();
        String[] displayArray = display.split("-");
        if (displayArray.length > 1) {
            display = String.format("%s (%s)", displayArray[1].trim(), displayArray[0].trim());
        }

        return display;
    }

    /**
     * Get number from display.
     *
     * @param display string with format "number-name" or only "number"
     * @return number, or the whole display if it has no '-'.
     */
    private String getNumberFromDisplay(String display) {
        String result = "";
        try {
            // split always returns at least one element, so "" gives [""] and the result is ""; a
            // null display throws inside the try and also yields "".
            String[] displayParts = display.replace("\\", "").split("-");
            if (displayParts.length >= 1) {
                result = displayParts[0].trim();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Get name from display.
     *
     * @param display string with format "number-name"
     * @return name, or an empty string if the display has no name part.
     */
    private String getNameFromDisplay(String display) {
        String result = "";
        try {
            // A display without '-' gives a one-element array, so the result stays "", e.g.
            // "00987654\" yields an empty name.
            String[] displayParts = display.replace("\\", "").split("-");
            if (displayParts.length >= 2) {
                result = displayParts[1].trim();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }
}
