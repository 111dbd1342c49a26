package app.control.launcher;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Finds other Control phones on the same Wi-Fi by UDP broadcast. Each phone announces itself
 * (name, its TCP port) on 8990; each listens and collects announcements.
 */
public class LanDiscovery {
    /**
     * Only discovery uses UDP; the announced TCP port is MeshNet's own PORT.
     */
    static final int UDP_PORT = 8990;
    private static final String MAGIC = "CONTROL-WALKIE/1";

    private volatile boolean announcing, listening;
    private volatile DatagramSocket sendSock, recvSock;

    public interface FoundListener {
        /** Called (off the main thread) for each announcement heard from another phone. */
        void onFound(String name, InetAddress address);
    }

    public void startAnnouncing(final String name) {
        announcing = true;
        new Thread(() -> {
            try {
                // A stop() that came first leaves no socket open behind it.
                synchronized (this) {
                    if (!announcing) return;
                    sendSock = new DatagramSocket();
                }
                sendSock.setBroadcast(true);
                JSONObject o = new JSONObject();
                // The tcp value is MeshNet's port, not derived from UDP_PORT.
                o.put("magic", MAGIC); o.put("name", name); o.put("tcp", MeshNet.PORT);
                byte[] data = o.toString().getBytes(StandardCharsets.UTF_8);
                // Limited broadcast reaches every host on the local subnet.
                InetAddress bcast = InetAddress.getByName("255.255.255.255");
                while (announcing) {
                    DatagramPacket p = new DatagramPacket(data, data.length, bcast, UDP_PORT);
                    sendSock.send(p);
                    // Re-announce every 2 s until stop(); a send failure ends the thread silently.
                    Thread.sleep(2000);
                }
            } catch (Exception ignored) {}
        }, "lan-announce").start();
    }

    public void startListening(final FoundListener listener) {
        listening = true;
        new Thread(() -> {
            try {
                // A stop() that came first leaves the port unbound for the next listener. A stopped
                // listener's socket lets go of the port only once its receive() has ended, so the
                // port is bound with address reuse: the next listener binds it at once.
                synchronized (this) {
                    if (!listening) return;
                    recvSock = new DatagramSocket(null);
                    recvSock.setReuseAddress(true);
                    recvSock.bind(new InetSocketAddress(UDP_PORT));
                }
                recvSock.setBroadcast(true);
                // Datagrams over 1024 bytes are cut off, fail the JSON parse and are dropped.
                byte[] buf = new byte[1024];
                while (listening) {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    recvSock.receive(p);
                    String text = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                    try {
                        JSONObject o = new JSONObject(text);
                        // Skips broadcasts from anything that isn't a Control phone.
                        if (!MAGIC.equals(o.optString("magic"))) continue;
                        // Skips this phone's own announcements: its address, its sending port.
                        DatagramSocket own = sendSock;
                        if (own != null && p.getPort() == own.getLocalPort()
                                && NetworkInterface.getByInetAddress(p.getAddress()) != null) continue;
                        // Every announcement is reported, so a host still announcing is heard now.
                        listener.onFound(o.optString("name", "Host"), p.getAddress());
                    } catch (Exception ignored) {}
                }
            } catch (Exception ignored) {}
        }, "lan-listen").start();
    }

    /**
     * receive() blocks, so clearing the flags alone wouldn't end the listener; closing the socket
     * makes it throw and exit.
     */
    public synchronized void stop() {
        announcing = false; listening = false;
        if (sendSock != null) sendSock.close();
        if (recvSock != null) recvSock.close();
    }
}
