package app.control.launcher;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONObject;

/**
 * PTT over a Bluetooth RFCOMM socket.
 *
 * Wire format: every message is a single type byte, a 2-byte
 * big-endian length, then that many payload bytes:
 *
 *   'H' hello      JSON {name, channel}   first message each way
 *   'S' spurt      no payload             PTT pressed
 *   'V' frame      audio frame            while held
 *   'E' end        no payload             PTT released
 *   'T' text       JSON {from, text, channel}
 *
 * 'T' messages that name a channel different from ours are dropped.
 */
public class BtWalkie {

    private static final String TAG = "BtWalkie";

    // Fixed so any two phones running this app find each other's service.
    static final UUID SERVICE_UUID =
            UUID.fromString("3f6a1c2e-7b4d-4e8f-9a1c-5d2e8b4f6a70");

    public interface Listener {
        void onState(String message);   // connection status line
        void onPeer(String peerName);
        void onSpurtStart(String peerName);
        void onFrame(byte[] frame);
        void onSpurtEnd();
        void onText(String from, String text);
    }

    private final Listener listener;
    private final String myName;
    private final String channelId;
    private volatile boolean running;

    // Set on the listen or connect thread and read by senders on others.
    private volatile BluetoothSocket socket;
    private BluetoothServerSocket server;
    private volatile DataOutputStream out;
    private String peerName = "Bluetooth peer";

    public BtWalkie(String myName, String myChannel, Listener listener) {
        this.myName = myName;
        // With a null channel stored as "", any 'T' message that names a non-empty channel is
        // dropped.
        this.channelId = myChannel == null ? "" : myChannel;
        this.listener = listener;
    }

    public boolean isConnected() { BluetoothSocket s = socket; return s != null && s.isConnected(); }
    public String peerName() { return peerName; }

    /**
     * Start listening for an incoming connection (blocks a thread, not
     * the UI).
     */
    public void listen(BluetoothAdapter adapter) {
        running = true;
        new Thread(() -> {
            try {
                // The server socket is kept in a field so shutdown can close it. Closing makes
                // accept throw, and because running is already false, no failure is reported.
                server = adapter.listenUsingRfcommWithServiceRecord("ControlWalkie", SERVICE_UUID);
                listener.onState("Bluetooth: listening \u2014 a paired phone can connect");
                while (running) {
                    BluetoothSocket s = server.accept();
                    // Each accepted connection becomes the current socket and gets its own reader
                    // thread.
                    if (s != null) { attach(s); }
                }
            } catch (IOException e) {
                if (running) listener.onState("Bluetooth listen failed: " + e.getMessage());
            }
        }, "bt-listen").start();
    }

    /**
     * Dial a known device directly, cancelling any running discovery first.
     */
    public void connect(BluetoothAdapter adapter, BluetoothDevice device) {
        running = true;
        new Thread(() -> {
            BluetoothSocket s = null;
            try {
                // Discovery still running slows the RFCOMM connect, so it is cancelled first.
                adapter.cancelDiscovery();
                s = device.createRfcommSocketToServiceRecord(SERVICE_UUID);
                s.connect();
                attach(s);
            } catch (IOException e) {
                try { if (s != null) s.close(); } catch (IOException ignored) {}
                listener.onState("Bluetooth connect failed: " + e.getMessage());
            }
        }, "bt-connect").start();
    }

    private void attach(BluetoothSocket s) {
        // One peer at a time: a newer connection closes the one before, whose reader then ends.
        // The lock keeps the hello whole against a frame being sent meanwhile.
        synchronized (this) {
            BluetoothSocket old = socket;
            socket = s;
            try { if (old != null) old.close(); } catch (IOException ignored) {}
            // This is the device name, used until the peer's hello supplies the name it chose.
            peerName = safeName(s.getRemoteDevice());
            try {
                out = new DataOutputStream(s.getOutputStream());
                JSONObject hello = new JSONObject();
                hello.put("name", myName);
                hello.put("channel", channelId);
                send('H', hello.toString().getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                Log.w(TAG, "hello failed", e);
            }
        }
        // Reported as connected even if sending the hello failed.
        listener.onState("Bluetooth: connected");
        listener.onPeer(peerName);

        new Thread(() -> {
            try {
                DataInputStream in = new DataInputStream(s.getInputStream());
                while (running && s.isConnected()) {
                    char t = (char) in.readByte();
                    // Length is 0..65535; readFully blocks until the whole payload arrives, and
                    // end of stream throws, which ends the loop.
                    int len = in.readUnsignedShort();
                    byte[] payload = new byte[len];
                    in.readFully(payload);
                    switch (t) {
                        case 'H':
                            try {
                                JSONObject h = new JSONObject(new String(payload, StandardCharsets.UTF_8));
                                peerName = h.optString("name", peerName);
                                listener.onPeer(peerName);
                            } catch (Exception ignored) {}
                            break;
                        case 'S': listener.onSpurtStart(peerName); break;
                        case 'V': listener.onFrame(payload); break;
                        case 'E': listener.onSpurtEnd(); break;
                        case 'T':
                            try {
                                JSONObject j = new JSONObject(new String(payload, StandardCharsets.UTF_8));
                                String theirChannel = j.optString("channel", "");
                                // A peer that sends an empty channel is accepted on any channel.
                                // The break only leaves the switch; the read loop continues.
                                if (!theirChannel.isEmpty() && !theirChannel.equals(channelId)) {
                                    break;
                                }
                                listener.onText(j.optString("from", peerName), j.optString("text", ""));
                            } catch (Exception ignored) {}
                            break;
                    }
                }
            } catch (IOException e) {
                // Peer walked away / socket closed.
            } finally {
                // Runs on every exit, including one caused by shutdown. A peer that went away
                // leaves nothing connected; one replaced by a newer peer says nothing.
                try { s.close(); } catch (IOException ignored) {}
                boolean replaced;
                synchronized (BtWalkie.this) {
                    replaced = socket != null && socket != s;
                    if (socket == s) { socket = null; out = null; }
                }
                if (!replaced) listener.onState("Bluetooth: disconnected");
            }
        }, "bt-reader").start();
    }

    private String safeName(BluetoothDevice d) {
        try {
            String n = d.getName();
            // getName can throw SecurityException when Bluetooth connect permission is not
            // granted.
            return n != null && !n.isEmpty() ? n : "Bluetooth peer";
        } catch (SecurityException e) {
            return "Bluetooth peer";
        }
    }

    /**
     * Synchronized so that two senders cannot interleave the bytes of their messages on the
     * stream.
     */
    public synchronized void sendSpurtStart() { send('S', new byte[0]); }
    public synchronized void sendFrame(byte[] frame) { send('V', frame); }
    public synchronized void sendSpurtEnd() { send('E', new byte[0]); }
    public synchronized void sendText(String text) {
        try {
            JSONObject o = new JSONObject();
            o.put("from", myName);
            o.put("text", text);
            o.put("channel", channelId);
            send('T', o.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {}
    }

    /**
     * Before a connection is attached, out is null and messages are silently dropped. A payload
     * must not exceed 65535 bytes, since writeShort keeps only the low 16 bits of the length.
     */
    private void send(char type, byte[] payload) {
        DataOutputStream out = this.out;
        if (out == null) return;
        try {
            out.writeByte(type);
            out.writeShort(payload.length);
            out.write(payload);
            out.flush();
        } catch (IOException e) {
            Log.w(TAG, "send failed", e);
        }
    }

    public void shutdown() {
        // Cleared first so the listen thread treats the resulting accept failure as a normal stop.
        running = false;
        try { if (server != null) server.close(); } catch (IOException ignored) {}
        try { if (socket != null) socket.close(); } catch (IOException ignored) {}
        socket = null;
        out = null;
    }
}
