/*
 * Covers the DNS ad filter. The settings screen asks for VPN consent and starts DnsVpnService, and
 * turning the filter off stops it. DnsVpnService.handlePacket answers blocked names itself,
 * forwards other names to a real dnsmasq, and drops input it cannot use. The settings screen also
 * saves the resolver, opens the bypass picker and copies a hostname. query() and packet() build
 * the raw bytes the tunnel would hand over: a DNS question wrapped in IPv4 and UDP headers. Each
 * test starts from a fresh phone with first run marked done and Relay.standIn in place; only the
 * lookup test starts dnsmasq, which the teardown then destroys.
 */
package app.control.launcher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FilterJobsTest {
    /** The upstream resolver: Debian's dnsmasq on a loopback address, answering one name. */
    private static final String UPSTREAM = "127.0.0.2";
    private Context ctx;
    /**
     * Null unless startDnsmasq ran, so stopDns destroys the process only in the test that started
     * it.
     */
    private Process dnsmasq;

    @Before public void fresh() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        Phones.fresh(ctx);
        // Without this flag MainActivity would hand over to first run instead of showing the home
        // summary the first test checks.
        Prefs.get(ctx).edit().putBoolean("firstrun_done", true).apply();
        Relay.standIn();
    }

    @After public void stopDns() {
        if (dnsmasq != null) dnsmasq.destroy();
    }

    private void startDnsmasq() throws Exception {
        // -k keeps dnsmasq in the foreground so that destroy() stops it. The empty config,
        // --no-resolv and --no-hosts leave the single --address rule as its only answer. Binding
        // port 53 needs privilege, and --user/--group root keep dnsmasq from dropping it.
        dnsmasq = new ProcessBuilder("dnsmasq", "-k", "--conf-file=/dev/null", "--listen-address=" + UPSTREAM,
                "--bind-interfaces", "--port=53", "--no-resolv", "--no-hosts", "--user=root", "--group=root",
                "--address=/allowed.test/10.1.2.3").redirectErrorStream(true).start();
        // Gives dnsmasq time to bind; isAlive then catches a start failure such as the address
        // already being in use.
        Thread.sleep(500);
        assertTrue("dnsmasq is running", dnsmasq.isAlive());
    }

    /** A DNS query for name, type A. */
    static byte[] query(int id, String name) {
        ByteArrayOutputStream q = new ByteArrayOutputStream();
        // The DNS header starts with the 16-bit ID, high byte first (0x4242 becomes 0x42 0x42),
        // then flags 0x01 0x00, which set "recursion desired".
        q.write(id >> 8); q.write(id); q.write(1); q.write(0);
        // Question count 1; the answer, authority and additional counts are 0.
        q.writeBytes(new byte[]{0, 1, 0, 0, 0, 0, 0, 0});
        // Each label is written with a length prefix, so "ads.doubleclick.net" becomes 3 "ads", 11
        // "doubleclick", 3 "net".
        for (String label : name.split("\\.")) {
            q.write(label.length());
            q.writeBytes(label.getBytes(StandardCharsets.US_ASCII));
        }
        // The root label (0) ends the name, followed by QTYPE 1 (A) and QCLASS 1 (IN).
        q.writeBytes(new byte[]{0, 0, 1, 0, 1});
        return q.toByteArray();
    }

    /** The query wrapped as the tunnel hands it over: IPv4, UDP from 10.111.222.1:40000 to port 53. */
    static byte[] packet(byte[] dns) {
        // 28 bytes is a 20-byte IPv4 header with no options plus an 8-byte UDP header.
        byte[] p = new byte[28 + dns.length];
        // 0x45 means version 4 with a five-word header. Bytes 2 and 3 hold the total length, TTL
        // is 64 and protocol 17 is UDP; both checksums stay zero.
        p[0] = 0x45; p[2] = (byte) (p.length >> 8); p[3] = (byte) p.length; p[8] = 64; p[9] = 17;
        p[12] = 10; p[13] = 111; p[14] = (byte) 222; p[15] = 1;
        p[16] = 10; p[17] = 111; p[18] = (byte) 222; p[19] = 2;
        // Source port 40000 in bytes 20 and 21; destination port 53 needs only its low byte, 23.
        p[20] = (byte) (40000 >> 8); p[21] = (byte) 40000; p[23] = 53;
        // The UDP length covers its own 8-byte header plus the DNS payload.
        p[24] = (byte) ((8 + dns.length) >> 8); p[25] = (byte) (8 + dns.length);
        System.arraycopy(dns, 0, p, 28, dns.length);
        return p;
    }

    @Test public void filterOnAsksConsentStartsTheServiceAndHomeSaysSo() throws Exception {
        Activity s = Robolectric.buildActivity(SettingsFilterActivity.class).setup().get();
        Views.click(s.getWindow().getDecorView(), "Turn filter on / off");
        // The click asks for VpnService consent through startActivityForResult with request code
        // 7001. Feeding RESULT_OK back makes the screen start the service.
        org.robolectric.shadows.ShadowActivity.IntentForResult consent = shadowOf(s).getNextStartedActivityForResult();
        assertEquals(7001, consent.requestCode);
        shadowOf(s).receiveResult(consent.intent, Activity.RESULT_OK, null);
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("app.control.launcher.START_FILTER", start.getAction());
        // Robolectric records startService without running it, so the service is built and started
        // by hand with the recorded intent.
        ServiceController<DnsVpnService> svc = Robolectric.buildService(DnsVpnService.class, start).create().startCommand(0, 1);
        assertTrue(shadowOf(svc.get()).isForegroundStopped() == false);
        assertNotNull(shadowOf(svc.get()).getLastForegroundNotification());
        assertTrue(Prefs.get(ctx).getBoolean("filter_on", false));
        // Seeds the counter so the home screen's summary can be checked against a known number.
        Prefs.get(ctx).edit().putLong("blocked_count", 3).apply();
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Views.shows(m.getWindow().getDecorView(), "Ad filter on · 3 blocked"));
    }

    @Test public void filterOffStopsItAndReadsOff() throws Exception {
        // A null prepare result means consent is already held, so the click starts the service
        // directly with no consent round trip.
        ShadowVpnService.setPrepareResult(null);
        org.robolectric.android.controller.ActivityController<SettingsFilterActivity> c =
                Robolectric.buildActivity(SettingsFilterActivity.class).setup();
        Activity s = c.get();
        Views.click(s.getWindow().getDecorView(), "Turn filter on / off");
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<DnsVpnService> svc = Robolectric.buildService(DnsVpnService.class, start).create().startCommand(0, 1);
        // Pausing and resuming makes the screen re-read the filter state after the service has
        // started.
        c.pause().resume();
        assertTrue(Views.shows(s.getWindow().getDecorView(), "Status: on"));
        Views.click(s.getWindow().getDecorView(), "Turn filter on / off");
        Intent stop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("app.control.launcher.STOP_FILTER", stop.getAction());
        // The stop intent goes to the same service instance, which must stop itself and clear
        // filter_on.
        svc.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(svc.get()).isStoppedBySelf());
        assertFalse(Prefs.get(ctx).getBoolean("filter_on", true));
        assertTrue(Views.shows(s.getWindow().getDecorView(), "Status: off"));
    }

    @Test public void lookupsAreBlockedForwardedOrDropped() throws Exception {
        startDnsmasq();
        Profile.setUpstreamDns(ctx, UPSTREAM);
        // Both the listed domain and a subdomain of it must be blocked.
        for (String name : new String[]{"doubleclick.net", "ads.doubleclick.net"}) {
            byte[] q = query(0x4242, name);
            long before = Prefs.get(ctx).getLong("blocked_count", 0);
            // The reply is a whole IP packet, so the DNS message is the part after the 28 header
            // bytes.
            byte[] r = DnsVpnService.handlePacket(ctx, packet(q));
            byte[] dns = Arrays.copyOfRange(r, 28, r.length);
            assertEquals(0x42, dns[0]);
            assertEquals(0x42, dns[1]);
            assertEquals(3, dns[3] & 0x0f);                 // NXDOMAIN
            assertTrue((dns[2] & 0x80) != 0);               // a response
            // Everything from byte 12 on matches the query, so the blocked reply echoes the
            // question and adds no records.
            assertArrayEquals(Arrays.copyOfRange(q, 12, q.length), Arrays.copyOfRange(dns, 12, dns.length));
            assertEquals(before + 1, Prefs.get(ctx).getLong("blocked_count", 0));
            // The reply's ports are swapped: it comes from 53 and goes back to 40000.
            assertEquals(53, ((r[20] & 0xff) << 8) | (r[21] & 0xff));
            assertEquals(40000, ((r[22] & 0xff) << 8) | (r[23] & 0xff));
        }
        byte[] r = DnsVpnService.handlePacket(ctx, packet(query(7, "allowed.test")));
        byte[] dns = Arrays.copyOfRange(r, 28, r.length);
        assertEquals(0, dns[3] & 0x0f);
        assertEquals(1, dns[7]);                                     // one answer
        assertArrayEquals(new byte[]{10, 1, 2, 3}, Arrays.copyOfRange(dns, dns.length - 4, dns.length));
        // Still 2 after the forwarded lookup, so only blocked names raise the count.
        assertEquals(2, Prefs.get(ctx).getLong("blocked_count", 0));

        // A three-byte packet is too short to parse and yields null, as do the TCP and non-DNS
        // packets below.
        assertNull(DnsVpnService.handlePacket(ctx, new byte[]{0x45, 0, 0}));
        byte[] tcp = packet(query(8, "doubleclick.net"));
        // Byte 9 set to 6 turns the same query into TCP.
        tcp[9] = 6;
        assertNull(DnsVpnService.handlePacket(ctx, tcp));
        byte[] notDns = packet(new byte[]{1, 2, 3});
        assertNull(DnsVpnService.handlePacket(ctx, notDns));
    }

    @Test public void settingsScreenSavesResolverAndOffersItsTools() throws Exception {
        Activity s = Robolectric.buildActivity(SettingsFilterActivity.class).setup().get();
        // The first text field on the screen is the upstream resolver.
        EditText up = Views.input(s.getWindow().getDecorView(), 0);
        up.setText("9.9.9.9");
        Views.click(s.getWindow().getDecorView(), "Save");
        assertEquals("9.9.9.9", Prefs.upstreamDns(ctx));
        up.setText("dns.example");
        Views.click(s.getWindow().getDecorView(), "Save");
        assertEquals("Enter an IPv4 address, e.g. 1.1.1.1", ShadowToast.getTextOfLatestToast());
        assertEquals("9.9.9.9", Prefs.upstreamDns(ctx));

        Views.click(s.getWindow().getDecorView(), "Apps that bypass the filter");
        // The bypass list opens the app picker with pref_key "bypass_apps".
        assertEquals("bypass_apps", shadowOf(s).getNextStartedActivity().getStringExtra("pref_key"));
        assertTrue(Views.shows(s.getWindow().getDecorView(), "Blocklist: " + Blocklist.size(ctx) + " ad/tracker"));
        assertTrue(Blocklist.size(ctx) > 50);
        Views.click(s.getWindow().getDecorView(), "Copy hostname");
        ClipboardManager clip = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("dns.adguard-dns.com", clip.getPrimaryClip().getItemAt(0).getText().toString());

        // privateDnsSummary gives the specifier in "hostname" mode and "DNS off" when the mode is
        // "off".
        Settings.Global.putString(ctx.getContentResolver(), "private_dns_mode", "hostname");
        Settings.Global.putString(ctx.getContentResolver(), "private_dns_specifier", "dns.example.net");
        assertEquals("dns.example.net", SettingsFilterActivity.privateDnsSummary(ctx));
        Settings.Global.putString(ctx.getContentResolver(), "private_dns_mode", "off");
        assertEquals("DNS off", SettingsFilterActivity.privateDnsSummary(ctx));
    }
}
