/*
 * Robolectric tests that drive the Deep view, Deep control, filter and settings screens against an
 * adbd object and check the UI text, the simulated device state and the audit log. Each test
 * starts from a fresh phone with no bridge and a new adbd, and both are torn down afterwards.
 * bridgeUp pairs this phone's key directly, presses the restart button, advertises the connect
 * service and waits until the screen reports the bridge is up, so most tests start from a running
 * bridge. Waits go through Relay.until with a condition on what the screen shows. The last test
 * instead launches ShellBridgeMain as its own JVM and exchanges newline-terminated JSON with it
 * over a loopback socket.
 */
package app.control.launcher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class AdbBridgeJobsTest {
    private Context ctx;
    /**
     * Recreated for every test by fresh(); its pairing port, shell port and pairing code feed both
     * the UI pairing path and the direct AdbPairing call.
     */
    private AdbdStandIn adbd;

    @Before public void fresh() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        // Order matters: reset the phone, kill any bridge a previous test left running, then
        // create the daemon, so no test inherits a live bridge or paired state.
        Phones.fresh(ctx);
        Device.killBridge();
        adbd = Device.freshAdbd("482913");
    }

    @After public void stop() throws Exception {
        // The daemon is stopped and the bridge killed again so the next test's fresh() starts with
        // nothing listening.
        adbd.stop();
        Device.killBridge();
    }

    private static View root(Activity a) { return a.getWindow().getDecorView(); }

    /**
     * Returns the whole text of the first TextView whose text begins with the prefix, or "" when
     * none does, so callers test isEmpty() for absence. Passing "Processes\n" matches only a
     * result block, not the "Processes" button itself.
     */
    private static String text(Activity a, String startsWith) {
        for (TextView t : Views.texts(root(a))) if (t.getText().toString().startsWith(startsWith)) return t.getText().toString();
        return "";
    }

    /**
     * Types the code into the first input of the newest dialog and confirms it, and only then
     * advertises the pairing service on adbd's pairing port, so the screen has the code by the
     * time it can reach the daemon.
     */
    private void pairWith(Activity deep, String code) throws Exception {
        Views.click(root(deep), "Enter pairing code");
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        Views.input(d.getWindow().getDecorView(), 0).setText(code);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.advertise(ctx, AdbMdns.TYPE_PAIRING, adbd.pairingPort());
    }

    /** Pairs this phone's key directly, then brings the bridge up as "Restart deep view" does. */
    private Activity bridgeUp() throws Exception {
        // Pairs with the daemon's own code without touching the UI; if this fails every later wait
        // would only time out, so it is asserted here.
        assertTrue(AdbPairing.pair(ctx, InetAddress.getLoopbackAddress(), adbd.pairingPort(), adbd.pairingCode, null).success);
        Activity deep = Robolectric.buildActivity(DeepViewActivity.class).setup().get();
        Views.click(root(deep), "Restart deep view (no computer)");
        Device.advertise(ctx, AdbMdns.TYPE_CONNECT, adbd.shellPort());
        // Both parts must hold: no leftover "No pairing" line and the success line, so a stale
        // message from an earlier attempt cannot satisfy the wait.
        Relay.until(() -> text(deep, "No pairing").isEmpty() && Views.shows(root(deep), "✓ Bridge is up."));
        return deep;
    }

    /**
     * A wrong code first, then the right one, on the same screen: the mistyped attempt must leave
     * adb_paired false, and the bridge only comes up once the connect service is advertised after
     * a good pairing.
     */
    @Test public void pairingWithTheShownCodeBringsTheBridgeUp() throws Exception {
        Activity deep = Robolectric.buildActivity(DeepViewActivity.class).setup().get();
        pairWith(deep, "111111");
        Relay.until(() -> Views.shows(root(deep), "✗ Attempt ended"));
        // Even with the wrong code the secure session is reported as established, and the failure
        // is worded as a mistyped code rather than a connection fault.
        assertTrue(Views.shows(root(deep), "✓ Secure session established"));
        assertTrue(Views.shows(root(deep), "mistyped"));
        assertFalse(Prefs.get(ctx).getBoolean("adb_paired", false));

        pairWith(deep, adbd.pairingCode);
        Relay.until(() -> Views.shows(root(deep), "phone stored Control's key"));
        assertTrue(Prefs.get(ctx).getBoolean("adb_paired", false));
        Device.advertise(ctx, AdbMdns.TYPE_CONNECT, adbd.shellPort());
        Relay.until(() -> Views.shows(root(deep), "✓ Done — bridge is up."));
        // Ping succeeding proves a bridge is really answering, not just that the screen says so.
        assertTrue(ShellBridgeClient.ping(ctx).ok);
    }

    @Test public void restartDiagnoseStatusAndCopy() throws Exception {
        Activity deep = bridgeUp();
        Views.click(root(deep), "Check again");
        Relay.until(() -> Views.shows(root(deep), "Deep view is on — bridge running as shell UID"));
        ShellBridgeClient.Response ping = ShellBridgeClient.ping(ctx);
        // The status line must carry the same PID the bridge reports about itself through ping.
        assertTrue(text(deep, "Deep view is on").contains("PID " + ping.bridgePid));

        Views.click(root(deep), "Diagnose (bridge won't start)");
        // Diagnose works through ADB too, so the connect service is advertised again before
        // waiting for its output.
        Device.advertise(ctx, AdbMdns.TYPE_CONNECT, adbd.shellPort());
        Relay.until(() -> Views.shows(root(deep), "Diagnose — bridge start"));
        String out = text(deep, "Diagnose — bridge start");
        // The message argument prints the whole diagnose output when a check fails; the device
        // here reports Android 15 and SDK 35 under that heading.
        assertTrue(out, out.contains("== Android version\n15\n35"));
        assertTrue(out, out.contains("app.control.launcher.ShellBridgeMain"));
        assertTrue(out, out.contains("Control shell bridge listening"));

        Views.click(root(deep), "Copy starter command");
        ClipboardManager clip = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard must hold exactly ShellBridgeClient.starterCommand(ctx), nothing added or
        // trimmed.
        assertEquals(ShellBridgeClient.starterCommand(ctx), clip.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /**
     * Without any pairing, restarting must end in ADB refusing the starter, and no bridge may
     * answer a ping.
     */
    @Test public void restartWithoutPairingIsRefused() throws Exception {
        Activity deep = Robolectric.buildActivity(DeepViewActivity.class).setup().get();
        Views.click(root(deep), "Restart deep view (no computer)");
        Device.advertise(ctx, AdbMdns.TYPE_CONNECT, adbd.shellPort());
        Relay.until(() -> Views.shows(root(deep), "✗ ADB refused the starter"));
        assertTrue(Views.shows(root(deep), "not paired"));
        assertFalse(ShellBridgeClient.ping(ctx).ok);
    }

    @Test public void fixedReadsShowWhatTheBridgeReturned() throws Exception {
        Apps.install(ctx, "com.example.target", "Target");
        Activity deep = bridgeUp();
        // Each pair is a button label and text that must appear in that read's result block.
        String[][] reads = {{"Processes", "PID"}, {"Process detail", "*APP* UID 10101"},
                {"Running services", "com.example.target/.SyncService"}, {"System services", "deviceidle"}};
        for (String[] r : reads) {
            Views.click(root(deep), r[0]);
            // The result block is found by its label plus a newline, so each read waits for its
            // own output rather than the previous one.
            Relay.until(() -> !text(deep, r[0] + "\n").isEmpty());
            assertTrue(text(deep, r[0] + "\n"), text(deep, r[0] + "\n").contains(r[1]));
        }
        // The log line searched for below comes from this call, not from the UI.
        BridgeControl.forceStop(ctx, "UI", "com.example.target");     // writes to the device log
        // The first input acts as the filter for Device log; it is later reused as the package for
        // AppOps.
        Views.input(root(deep), 0).setText("Force stopping");
        Views.click(root(deep), "Device log");
        Relay.until(() -> Views.shows(root(deep), "ActivityManager: Force stopping com.example.target"));
        Views.input(root(deep), 0).setText("com.example.target");
        Views.click(root(deep), "AppOps");
        // The freshly installed target has no app-ops set, so the AppOps read must report none.
        Relay.until(() -> Views.shows(root(deep), "No operations."));
    }

    /**
     * Governed controls ask for confirmation; this presses the positive button of whatever dialog
     * opened last.
     */
    private void confirmLatest() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Clicks the given row of the newest list dialog; used to choose a permission, app-op, mode or
     * timeout.
     */
    private void pickItem(int index) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(d).clickOnItem(index);
    }

    /**
     * Runs every governed control against com.example.target, checking both the screen message and
     * Device.state(), then checks that a protected package is refused without any change.
     */
    @Test public void governedControlsChangeTheDeviceAndAreAudited() throws Exception {
        Apps.install(ctx, "com.example.target", "Target");
        bridgeUp();
        Activity c = Robolectric.buildActivity(DeepControlActivity.class).setup().get();
        Views.input(root(c), 0).setText("com.example.target");
        // Every control below acts on the typed package chosen here.
        Views.click(root(c), "Use typed package");

        Views.click(root(c), "Grant…");
        pickItem(0);
        confirmLatest();
        Relay.until(() -> Views.shows(root(c), "Granted " + BridgeControl.PERMISSIONS[0]));
        assertTrue(Device.state().getJSONObject("packages").getJSONObject("com.example.target")
                .getJSONArray("granted").toString().contains(BridgeControl.PERMISSIONS[0]));
        Views.click(root(c), "Revoke…");
        pickItem(0);
        confirmLatest();
        Relay.until(() -> Views.shows(root(c), "Revoked "));
        Views.click(root(c), "Set an AppOp…");
        // Two list dialogs in a row: the first picks APP_OPS[0], the second picks mode index 1, so
        // the stored mode must equal APP_OP_MODES[1].
        pickItem(0);
        pickItem(1);
        confirmLatest();
        Relay.until(() -> Views.shows(root(c), "Set AppOp " + BridgeControl.APP_OPS[0]));
        JSONObject target = Device.state().getJSONObject("packages").getJSONObject("com.example.target");
        assertEquals(BridgeControl.APP_OP_MODES[1], target.getJSONObject("appops").getString(BridgeControl.APP_OPS[0]));
        // The earlier revoke must have left the granted list empty.
        assertEquals("[]", target.getJSONArray("granted").toString());

        Views.click(root(c), "Force-stop");
        confirmLatest();
        Relay.until(() -> Views.shows(root(c), "Force-stopped com.example.target"));
        Views.click(root(c), "Disable / enable…");
        confirmLatest();
        Relay.until(() -> Views.shows(root(c), "Disabled com.example.target"));
        assertFalse(Device.state().getJSONObject("packages").getJSONObject("com.example.target").getBoolean("enabled"));
        ctx.getPackageManager().setApplicationEnabledSetting("com.example.target",
                android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);   // as Android then reports it
        // The second press must now report Enabled, which relies on PackageManager reporting the
        // app disabled as set just above.
        Views.click(root(c), "Disable / enable…");
        confirmLatest();
        Relay.until(() -> Views.shows(root(c), "Enabled com.example.target"));
        assertTrue(Device.state().getJSONObject("packages").getJSONObject("com.example.target").getBoolean("enabled"));

        Views.click(root(c), "Clear app data…");
        // Clear app data has no confirm button; it is confirmed by holding the view.
        View hold = Views.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Press and hold to confirm");
        long t = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent, never ACTION_UP, and the main looper is then run forward 3100
        // ms so the hold counts as complete.
        hold.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(3100));
        Relay.until(() -> Views.shows(root(c), "Cleared app data for com.example.target"));

        Views.click(root(c), "Restrict background data");
        confirmLatest();
        Relay.until(() -> Views.shows(root(c), "Restricted background data"));
        // Background restriction is recorded by UID, here the target's 10101, not by package name.
        assertEquals("[10101]", Device.state().getJSONArray("restrictBackground").toString());
        Views.click(root(c), "Allow background data");
        confirmLatest();
        Relay.until(() -> Views.shows(root(c), "Allowed background data"));
        assertEquals("[]", Device.state().getJSONArray("restrictBackground").toString());
        JSONObject device = Device.state();                  // another app whose name holds a listed one's
        // The copy gets its own UID 10200 and is written back to the state file, so restricting
        // example.target must record 10200 and not be taken for com.example.target.
        device.getJSONObject("packages").put("example.target", new JSONObject(device.getJSONObject("packages")
                .getJSONObject("com.example.target").toString()).put("uid", 10200));
        java.nio.file.Files.writeString(Device.DATA.resolve("local/tmp/device-state.json"), device.toString());
        Apps.install(ctx, "example.target", "Example");
        assertTrue(BridgeControl.setBackgroundData(ctx, "UI", "example.target", false).ok);
        assertEquals("[10200]", Device.state().getJSONArray("restrictBackground").toString());
        // Undoes the restriction so the Doze and DNS steps start from the earlier state.
        BridgeControl.setBackgroundData(ctx, "UI", "example.target", true);
        Views.click(root(c), "Exempt from Doze");
        confirmLatest();
        Relay.until(() -> Views.shows(root(c), "Added com.example.target to the device-idle whitelist"));
        Views.click(root(c), "Set filtered DNS");
        confirmLatest();
        Relay.until(() -> Views.shows(root(c), "Set Private DNS mode to hostname"));
        Views.click(root(c), "Set screen timeout…");
        // Picks the fourth option, which the check below expects to be stored as 300000 ms.
        pickItem(3);
        confirmLatest();
        Relay.until(() -> Views.shows(root(c), "Set screen_off_timeout to 300000"));
        JSONObject settings = Device.state().getJSONObject("settings");
        assertEquals("hostname", settings.getJSONObject("global").getString("private_dns_mode"));
        assertEquals("300000", settings.getJSONObject("system").getString("screen_off_timeout"));
        // Every action above was audited; the newest entry comes first and carries origin UI.
        assertTrue(SmsControl.entries(ctx).size() >= 9);
        assertEquals("UI", SmsControl.entries(ctx).get(0).origin);

        // The state snapshot taken before the refused call must match byte for byte afterwards,
        // and the refusal is still logged.
        String before = Device.state().toString();
        ShellBridgeClient.Response refused = BridgeControl.forceStop(ctx, "UI", "com.android.settings");
        assertFalse(refused.ok);
        assertTrue(refused.error, refused.error.contains("Refused"));
        assertEquals(before, Device.state().toString());
        assertTrue(SmsControl.entries(ctx).get(0).result.startsWith("Refused/failed"));
    }

    /**
     * The filter screen sets Private DNS through the bridge with origin FILTER; turning Deep view
     * off in settings stops the bridge, logs STOP_BRIDGE and stores bridge_state, and a second
     * press reports the bridge is not running.
     */
    @Test public void filterScreenSetsPrivateDnsAndStopBridgeEndsIt() throws Exception {
        bridgeUp();
        Activity f = Robolectric.buildActivity(SettingsFilterActivity.class).setup().get();
        Views.click(root(f), "Set it with the shell bridge (when Deep view is on)");
        confirmLatest();
        Relay.until(() -> "Private DNS set by the bridge.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("dns.adguard-dns.com", Device.state().getJSONObject("settings")
                .getJSONObject("global").getString("private_dns_specifier"));
        assertEquals("FILTER", SmsControl.entries(ctx).get(0).origin);

        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Views.click(root(settings), "Turn Deep view off");
        Relay.until(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith("Control shell bridge stopping."));
        // Polls up to 50 times 100 ms, about 5 seconds, for the bridge to stop listening before
        // asserting it.
        for (int i = 0; i < 50 && Device.portOpen(); i++) Thread.sleep(100);
        assertFalse(Device.portOpen());
        SmsControl.Entry stop = SmsControl.entries(ctx).get(0);
        assertEquals("STOP_BRIDGE UI", stop.command + " " + stop.origin);
        assertEquals("off \u2014 turned off from Control settings", Prefs.get(ctx).getString("bridge_state", ""));
        Views.click(root(settings), "Turn Deep view off");
        Relay.until(() -> ShadowToast.getTextOfLatestToast().startsWith("Bridge did not stop: Bridge is not running"));
    }

    /**
     * One request per connection: writes a single newline-terminated JSON line to loopback port
     * 17391 and parses the single line that comes back.
     */
    private static JSONObject ask(String json) throws Exception {
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), 17391)) {
            OutputStream out = s.getOutputStream();
            out.write((json + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            return new JSONObject(new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine());
        }
    }

    /** ShellBridgeMain started as the README says, as its own program. */
    @Test public void bridgeProgramAnswersOnlyItsTokenAndAllowlist() throws Exception {
        String token = "0123456789abcdef0123456789abcdef";
        // The system property points the bridge's local socket directory into the test's device
        // tree, and all its output goes to a log file instead of this test's console.
        Process bridge = new ProcessBuilder("java", "-Dcontrol.localsocket.dir=target/device/data/local/tmp",
                "-cp", Device.APP_CLASS_PATH, "app.control.launcher.ShellBridgeMain", "10100", token)
                .redirectErrorStream(true).redirectOutput(new java.io.File("target/device/bridge-test.log")).start();
        try {
            // Waits up to 100 times 100 ms, about 10 seconds, for the new JVM to start listening.
            for (int i = 0; i < 100 && !Device.portOpen(); i++) Thread.sleep(100);
            JSONObject ok = ask("{\"op\":\"PING\",\"token\":\"" + token + "\"}");
            assertTrue(ok.getBoolean("ok"));
            // The bridge reports its own process ID, which must be that of the launched process.
            assertEquals(bridge.pid(), ok.getLong("bridgePid"));
            // Each refusal is a distinct error: wrong token, an op outside the allowlist, and a
            // package name containing shell characters.
            assertEquals("Bridge token rejected.", ask("{\"op\":\"PING\",\"token\":\"nope\"}").getString("error"));
            assertEquals("Operation is not on the bridge allowlist.",
                    ask("{\"op\":\"SHELL\",\"token\":\"" + token + "\"}").getString("error"));
            assertEquals("Invalid package name.",
                    ask("{\"op\":\"APPOPS\",\"package\":\"x; rm -rf /\",\"token\":\"" + token + "\"}").getString("error"));
            try (Socket s = new Socket(InetAddress.getLoopbackAddress(), 17391)) {   // a line over the limit, its end not sent
                s.setSoTimeout(5000);
                // 20,000 padding characters and no newline: the bridge must answer with an error
                // without waiting for the line to end, and the 5 second timeout fails the read
                // rather than hanging the test.
                s.getOutputStream().write(("{\"op\":\"PING\",\"pad\":\"" + "x".repeat(20_000)).getBytes(StandardCharsets.UTF_8));
                assertEquals("Request missing or too large.", new JSONObject(new BufferedReader(
                        new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine()).getString("error"));
            }
        } finally {
            // Destroyed in finally so the bridge JVM never outlives a failing test.
            bridge.destroy();
        }
    }
}
