package app.control.launcher;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * A pure-Java client for the adbd TLS shell service: the minimal ADB wire
 * protocol over a mutual-TLS socket, enough to run one shell command.
 */
public final class AdbClient {

    private static final int A_CNXN = 0x4e584e43;
    private static final int A_AUTH = 0x48545541;
    private static final int A_OPEN = 0x4e45504f;
    private static final int A_OKAY = 0x59414b4f;
    private static final int A_CLSE = 0x45534c43;
    private static final int A_WRTE = 0x45545257;
    private static final int A_VERSION = 0x01000001;
    private static final int MAX_DATA = 1024 * 1024;

    public static final class Result {
        /** TLS handshake + CNXN completed: adbd presented a device identity. */
        public boolean connected;
        /** The adbd shell service answered with OKAY. */
        public boolean authorized;
        public String output = "";
        public String error = "";
    }

    private AdbClient() {}

    /**
     * Open the adbd TLS listener at (host, port), complete the ADB CNXN
     * handshake over mutual TLS, run one shell command, and tear down.
     * Exceptions land in {@link Result#error}.
     */
    public static Result runShell(Context context, InetAddress host, int port,
                                  String command, int timeoutMs) {
        Result result = new Result();
        SSLSocket socket = null;
        try {
            SSLContext ssl = AdbKeyStore.clientContext(context);
            socket = (SSLSocket) ssl.getSocketFactory().createSocket();
            socket.connect(new InetSocketAddress(host, port), timeoutMs);
            socket.setSoTimeout(8000); // per-read guard; the loop bounds total wall time
            socket.startHandshake();   // mutual TLS handshake

            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();

            // Our CNXN; a CNXN reply means the phone accepted the TLS session,
            // then we open the shell service.
            send(out, A_CNXN, A_VERSION, MAX_DATA, "".getBytes(StandardCharsets.UTF_8));
            Message first = read(in);
            if (first.command == A_AUTH) {
                result.error = "The phone asked for classic ADB auth — Control's key "
                        + "is not paired with this phone.";
                return result;
            }
            if (first.command != A_CNXN) {
                result.error = "Unexpected first message from the phone ("
                        + name(first.command) + ").";
                return result;
            }
            result.connected = true;

            // Open the shell service.
            int localId = 1;
            send(out, A_OPEN, localId, 0,
                    ("shell:" + command).getBytes(StandardCharsets.UTF_8));

            long deadline = System.currentTimeMillis() + timeoutMs;
            // Bytes are kept until the end, so a character split across two packets decodes whole.
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            int remoteId = -1;
            while (System.currentTimeMillis() < deadline) {
                Message m;
                try {
                    m = read(in);
                } catch (EOFException eof) {
                    break;
                }
                switch (m.command) {
                    case A_OKAY:
                        remoteId = m.arg0;
                        break;
                    case A_WRTE:
                        output.write(m.payload, 0, m.payload.length);
                        send(out, A_OKAY, localId, m.arg0, null);
                        break;
                    case A_AUTH:
                        result.error = "The phone did not accept Control's key — it "
                                + "is not paired (or pairing was revoked).";
                        return result;
                    case A_CLSE:
                        if (remoteId >= 0) {
                            send(out, A_CLSE, localId, remoteId, null);
                        }
                        result.authorized = remoteId >= 0;
                        result.output = new String(output.toByteArray(), StandardCharsets.UTF_8);
                        return result;
                    default:
                        break;
                }
            }
            result.authorized = remoteId >= 0;
            result.output = new String(output.toByteArray(), StandardCharsets.UTF_8);
            if (!result.authorized && result.error.isEmpty()) {
                result.error = "The phone never opened the shell service.";
            }
        } catch (Exception e) {
            String msg = e.getMessage() == null ? e.getClass().getSimpleName()
                    : e.getMessage();
            if (!result.connected) {
                result.error = "Could not connect over TLS (" + msg + "). If "
                        + "wireless debugging is on, the usual cause is that "
                        + "Control's key is not paired with this phone.";
            } else {
                result.error = msg;
            }
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception ignored) {
                }
            }
        }
        return result;
    }

    // ---- wire -----------------------------------------------------------

    private static void send(OutputStream out, int command, int arg0, int arg1,
                             byte[] payload) throws Exception {
        byte[] data = payload == null ? new byte[0] : payload;
        int sum = 0;
        for (byte b : data) {
            sum += b & 0xFF;
        }
        byte[] header = new byte[24];
        putLe(header, 0, command);
        putLe(header, 4, arg0);
        putLe(header, 8, arg1);
        putLe(header, 12, data.length);
        putLe(header, 16, sum);
        putLe(header, 20, ~command);
        out.write(header);
        if (data.length > 0) {
            out.write(data);
        }
        out.flush();
    }

    private static final class Message {
        int command;
        int arg0;
        int arg1;
        byte[] payload = new byte[0];
    }

    private static Message read(InputStream in) throws Exception {
        byte[] header = new byte[24];
        readFully(in, header, 0, 24);
        Message m = new Message();
        m.command = getLe(header, 0);
        m.arg0 = getLe(header, 4);
        m.arg1 = getLe(header, 8);
        int len = getLe(header, 12);
        if (len < 0 || len > MAX_DATA * 16) {
            throw new Exception("Implausible ADB payload length " + len);
        }
        m.payload = new byte[len];
        if (len > 0) {
            readFully(in, m.payload, 0, len);
        }
        return m;
    }

    private static void readFully(InputStream in, byte[] buf, int off, int len)
            throws Exception {
        int read = 0;
        while (read < len) {
            int n = in.read(buf, off + read, len - read);
            if (n < 0) {
                throw new EOFException("ADB stream closed");
            }
            read += n;
        }
    }

    private static void putLe(byte[] b, int o, int v) {
        b[o] = (byte) v;
        b[o + 1] = (byte) (v >> 8);
        b[o + 2] = (byte) (v >> 16);
        b[o + 3] = (byte) (v >> 24);
    }

    private static int getLe(byte[] b, int o) {
        return (b[o] & 0xFF) | (b[o + 1] & 0xFF) << 8 | (b[o + 2] & 0xFF) << 16
                | (b[o + 3] & 0xFF) << 24;
    }

    private static String name(int command) {
        switch (command) {
            case A_CNXN: return "CNXN";
            case A_AUTH: return "AUTH";
            case A_OPEN: return "OPEN";
            case A_OKAY: return "OKAY";
            case A_CLSE: return "CLSE";
            case A_WRTE: return "WRTE";
            default: return Integer.toHexString(command);
        }
    }
}
