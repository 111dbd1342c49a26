package app.control.launcher;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

/**
 * The ad filter: a local VPN that carries only DNS. The phone's resolver is pointed at a tunnel
 * address; each lookup read from the tunnel is answered NXDOMAIN when its name (or a parent
 * domain) is on the Blocklist, and otherwise forwarded to the upstream resolver setting.
 */
public class DnsVpnService extends VpnService {
    public static final String ACTION_START = "app.control.launcher.START_FILTER";
    public static final String ACTION_STOP = "app.control.launcher.STOP_FILTER";

    private static final String CHANNEL = "filter";
    private static final int NOTIFICATION_ID = 7001;
    /** The tunnel's own address and the resolver address the phone is told to use. */
    static final String TUN_ADDRESS = "10.111.222.1";
    static final String TUN_DNS = "10.111.222.2";

    private ParcelFileDescriptor tunnel;
    private Thread worker;

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            shutDown();
            return START_NOT_STICKY;
        }
        startForeground(NOTIFICATION_ID, notification());
        if (tunnel == null) establish();
        Prefs.get(this).edit().putBoolean(Prefs.KEY_FILTER_ON, true).apply();
        OwnLog.log(this, "Filter", "Ad filter started");
        return START_STICKY;
    }

    private void establish() {
        try {
            Builder b = new Builder()
                    .setSession("Control ad filter")
                    .addAddress(InetAddress.getByName(TUN_ADDRESS), 32)
                    .addDnsServer(InetAddress.getByName(TUN_DNS))
                    .addRoute(InetAddress.getByName(TUN_DNS), 32);
            // Control's own upstream lookups must not loop back into the tunnel.
            b.addDisallowedApplication(getPackageName());
            for (String pkg : Profile.bypassApps(this)) {
                try { b.addDisallowedApplication(pkg); } catch (Exception notInstalled) { }
            }
            tunnel = b.establish();
        } catch (Exception e) {
            OwnLog.log(this, "Filter", "VPN not established: " + e.getMessage());
        }
        if (tunnel == null) return;
        final ParcelFileDescriptor fd = tunnel;
        worker = new Thread(() -> pump(fd), "dns-filter");
        worker.start();
    }

    /** Reads lookups from the tunnel and writes back the answers until the tunnel closes. */
    private void pump(ParcelFileDescriptor fd) {
        byte[] buf = new byte[32767];
        try (FileInputStream in = new FileInputStream(fd.getFileDescriptor());
             FileOutputStream out = new FileOutputStream(fd.getFileDescriptor())) {
            while (!Thread.currentThread().isInterrupted()) {
                int n = in.read(buf);
                if (n < 0) break;
                byte[] reply = handlePacket(this, Arrays.copyOf(buf, n));
                if (reply != null) out.write(reply);
            }
        } catch (Exception ignored) {
            // The tunnel was closed.
        }
    }

    @Override public void onRevoke() {
        shutDown();
        super.onRevoke();
    }

    @Override public void onDestroy() {
        closeTunnel();
        Prefs.get(this).edit().putBoolean(Prefs.KEY_FILTER_ON, false).apply();
        super.onDestroy();
    }

    private void shutDown() {
        closeTunnel();
        Prefs.get(this).edit().putBoolean(Prefs.KEY_FILTER_ON, false).apply();
        OwnLog.log(this, "Filter", "Ad filter stopped");
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    private void closeTunnel() {
        if (worker != null) worker.interrupt();
        worker = null;
        try { if (tunnel != null) tunnel.close(); } catch (Exception ignored) { }
        tunnel = null;
    }

    private Notification notification() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel(CHANNEL, "Ad filter",
                NotificationManager.IMPORTANCE_LOW));
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, SettingsFilterActivity.class), PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_lock_lock)
                .setContentTitle("Ad filter on")
                .setContentText("Ad and tracker lookups are blocked on this phone.")
                .setContentIntent(open)
                .setOngoing(true)
                .build();
    }

    // ---- the per-packet work ----

    /**
     * One IPv4 packet from the tunnel: a UDP lookup to port 53 gets the IPv4/UDP packet carrying
     * its answer; anything else, or anything malformed, gets null and is dropped.
     */
    static byte[] handlePacket(Context ctx, byte[] ip) {
        if (ip.length < 28 || (ip[0] >> 4) != 4 || ip[9] != 17) return null;
        int ihl = (ip[0] & 0x0f) * 4;
        int total = u16(ip, 2);
        if (ihl < 20 || total > ip.length || total < ihl + 8) return null;
        if (u16(ip, ihl + 2) != 53) return null;
        int udpLen = u16(ip, ihl + 4);
        if (udpLen < 8 || ihl + udpLen > total) return null;
        byte[] answer = answer(ctx, Arrays.copyOfRange(ip, ihl + 8, ihl + udpLen));
        if (answer == null) return null;

        byte[] out = new byte[28 + answer.length];
        out[0] = 0x45;
        put16(out, 2, out.length);
        out[8] = 64;   // TTL
        out[9] = 17;   // UDP
        System.arraycopy(ip, 16, out, 12, 4);   // from the address that was asked
        System.arraycopy(ip, 12, out, 16, 4);   // to the asker
        put16(out, 10, checksum(out, 0, 20));
        System.arraycopy(ip, ihl + 2, out, 20, 2);   // source port 53
        System.arraycopy(ip, ihl, out, 22, 2);       // the asker's port
        put16(out, 24, 8 + answer.length);           // UDP checksum 0: none, allowed on IPv4
        System.arraycopy(answer, 0, out, 28, answer.length);
        return out;
    }

    /**
     * One DNS query message: NXDOMAIN (same id and question) when the asked name is blocked,
     * counted in blocked_count; otherwise the upstream resolver's answer. Null for a message that
     * is not a single-question query, or when upstream does not answer.
     */
    static byte[] answer(Context ctx, byte[] q) {
        if (q.length < 12 || (q[2] & 0x80) != 0 || u16(q, 4) != 1) return null;
        StringBuilder name = new StringBuilder();
        int p = 12;
        while (true) {
            if (p >= q.length) return null;
            int len = q[p] & 0xff;
            if (len == 0) break;
            if (len > 63 || p + 1 + len > q.length) return null;
            if (name.length() > 0) name.append('.');
            name.append(new String(q, p + 1, len, StandardCharsets.US_ASCII));
            p += 1 + len;
        }
        int questionEnd = p + 5;   // zero byte, type, class
        if (questionEnd > q.length) return null;

        if (Blocklist.isBlocked(ctx, name.toString().toLowerCase(Locale.US))) {
            synchronized (DnsVpnService.class) {
                SharedPreferences prefs = Prefs.get(ctx);
                prefs.edit().putLong(Prefs.KEY_BLOCKED_COUNT, prefs.getLong(Prefs.KEY_BLOCKED_COUNT, 0) + 1).apply();
            }
            byte[] r = Arrays.copyOf(q, questionEnd);
            r[2] = (byte) (0x80 | (q[2] & 0x01));   // a response, recursion desired as asked
            r[3] = (byte) 0x83;                     // recursion available, NXDOMAIN
            for (int i = 6; i < 12; i++) r[i] = 0;  // no answer, authority or additional records
            return r;
        }
        try (DatagramSocket s = new DatagramSocket()) {
            s.setSoTimeout(4000);
            s.send(new DatagramPacket(q, q.length, InetAddress.getByName(Prefs.upstreamDns(ctx)), 53));
            byte[] buf = new byte[4096];
            DatagramPacket reply = new DatagramPacket(buf, buf.length);
            s.receive(reply);
            return Arrays.copyOf(buf, reply.getLength());
        } catch (Exception e) {
            return null;
        }
    }

    private static int u16(byte[] b, int off) {
        return ((b[off] & 0xff) << 8) | (b[off + 1] & 0xff);
    }

    private static void put16(byte[] b, int off, int v) {
        b[off] = (byte) (v >> 8);
        b[off + 1] = (byte) v;
    }

    private static int checksum(byte[] b, int off, int len) {
        int sum = 0;
        for (int i = off; i < off + len; i += 2) sum += u16(b, i);
        while ((sum >> 16) != 0) sum = (sum & 0xffff) + (sum >> 16);
        return ~sum & 0xffff;
    }
}
