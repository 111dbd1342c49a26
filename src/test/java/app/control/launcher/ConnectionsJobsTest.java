package app.control.launcher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Switch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ConnectionsJobsTest {
    private Context ctx;
    /**
     * Set only by the bridge test and null in every other test, which is why stop() checks it
     * before stopping.
     */
    private AdbdStandIn adbd;

    @Before public void fresh() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        Phones.fresh(ctx);
        // Kills any bridge left running by an earlier test, so the status test can rely on deep
        // view reading OFF.
        Device.killBridge();
    }

    @After public void stop() throws Exception {
        if (adbd != null) adbd.stop();
        // Kills the bridge the bridge test started, so the next test begins without one and port
        // 17391 is given time to close.
        Device.killBridge();
    }

    private static View root(Activity a) { return a.getWindow().getDecorView(); }

    private Activity open() throws Exception {
        Activity a = Robolectric.buildActivity(ConnectionsActivity.class).setup().get();
        // "Deep view is O" is the common start of both "ON" and "OFF", so the wait ends once the
        // screen has rendered either state.
        Relay.until(() -> Views.shows(root(a), "Deep view is O"));
        return a;
    }

    /**
     * Fills only the fields the scan rows use: the name, the signal in dBm and the capability
     * flags that make a row read "secured" or "open".
     */
    private static ScanResult net(String ssid, int level, String caps) {
        ScanResult r = new ScanResult();
        r.SSID = ssid;
        r.level = level;
        r.capabilities = caps;
        return r;
    }

    @Test public void statusCardsReadTheSystem() throws Exception {
        ((WifiManager) ctx.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        // Disables Bluetooth and turns on airplane mode so the cards have a mixed state to read
        // before the screen is built.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Settings.Global.putInt(ctx.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        Settings.Global.putString(ctx.getContentResolver(), "private_dns_mode", "hostname");
        Settings.Global.putString(ctx.getContentResolver(), "private_dns_specifier", "dns.example.net");
        // filter_on makes the VPN card read "Ad filter VPN: on", and the two private-DNS settings
        // above fill the part in parentheses.
        Prefs.get(ctx).edit().putBoolean("filter_on", true).apply();
        Activity a = open();
        for (String card : new String[]{"Wi-Fi", "Bluetooth", "Cellular", "Airplane mode", "NFC", "Location", "VPN & filter"})
            assertTrue(card, Views.shows(root(a), card));
        assertTrue(Views.shows(root(a), "Ad filter VPN: on · Private DNS: hostname (dns.example.net)"));
        assertTrue(Views.shows(root(a), "Deep view is OFF"));
        // With no bridge running, all three switches checked here stay GONE.
        for (String s : new String[]{"Bridge switch — Wi-Fi", "Bridge switch — Bluetooth", "Bridge switch — Airplane mode"})
            assertEquals(s, View.GONE, Views.find(root(a), s).getVisibility());
    }

    @Test public void wifiScanListsStrongestAndSuggestsWithAPassword() throws Exception {
        WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(true);
        // A weak open network, a strong secured one, and an empty-named one with the strongest
        // signal; the asserts check only the two named rows.
        shadowOf(wm).setScanResults(Arrays.asList(net("Cafe", -80, "[ESS]"),
                net("Home", -40, "[WPA2-PSK-CCMP][ESS]"), net("", -30, "[ESS]")));
        Activity a = open();
        Views.click(root(a), "Scan");
        // Without location permission the first scan only shows this toast.
        assertEquals("Wi-Fi scans need the location permission (Android's rule, not ours).", ShadowToast.getTextOfLatestToast());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Views.click(root(a), "Scan");
        // The screen learns of results through this broadcast, and idling the main looper runs its
        // receiver.
        ctx.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // The row positions give the list order: Home at -40 dBm must come before Cafe at -80 dBm,
        // so the stronger network is listed first.
        int home = Views.texts(root(a)).indexOf(Views.find(root(a), "Home  ·  -40 dBm  ·  secured"));
        int cafe = Views.texts(root(a)).indexOf(Views.find(root(a), "Cafe  ·  -80 dBm  ·  open"));
        assertTrue(home >= 0 && cafe > home);
        // Tapping the secured row opens a password dialog; its first text field receives the
        // password.
        Views.click(root(a), "Home  ·  -40 dBm");
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        Views.input(d.getWindow().getDecorView(), 0).setText("hunter22");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Quotes are stripped so the check holds whether or not the suggestion's SSID comes back
        // quoted.
        assertEquals("Home", wm.getNetworkSuggestions().get(0).getSsid().replace("\"", ""));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Suggested"));
    }

    @Test public void bluetoothScanListsFoundDevicesAndBonds() throws Exception {
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bt).setEnabled(true);
        // Both scan and connect permissions are granted up front, before the screen is opened.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        Activity a = open();
        Views.click(root(a), "Scan for devices");
        assertTrue(bt.isDiscovering());
        // Creates a shadowed device for this address; its name and bond result are set before the
        // found broadcast delivers it.
        BluetoothDevice radio = bt.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(radio).setName("Trail radio");
        // Makes the bond request succeed, so tapping the row yields the "Pairing started" toast.
        shadowOf(radio).setCreatedBond(true);
        ctx.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, radio));
        shadowOf(Looper.getMainLooper()).idle();
        ctx.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));   // the found row stays
        shadowOf(Looper.getMainLooper()).idle();
        Views.click(root(a), "Found: Trail radio — tap to pair");
        assertEquals("Pairing started — watch for the system prompt.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void panelAndPermissionButtonsStartTheirIntents() throws Exception {
        // The NFC feature is declared here so that the NFC settings row is present among the
        // buttons checked below.
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        Activity a = open();
        String[][] opens = {{"Wi-Fi panel", Settings.Panel.ACTION_WIFI},
                {"Bluetooth settings", Settings.ACTION_BLUETOOTH_SETTINGS},
                {"Internet panel", Settings.Panel.ACTION_INTERNET_CONNECTIVITY},
                {"Mobile data settings", Settings.ACTION_NETWORK_OPERATOR_SETTINGS},
                {"Airplane mode settings", Settings.ACTION_AIRPLANE_MODE_SETTINGS},
                {"NFC settings", Settings.ACTION_NFC_SETTINGS},
                {"Location settings", Settings.ACTION_LOCATION_SOURCE_SETTINGS}};
        // Each click must start exactly one activity, because getNextStartedActivity consumes
        // intents in order and a missing one fails the next row.
        for (String[] o : opens) {
            Views.click(root(a), o[0]);
            assertEquals(o[0], o[1], shadowOf(a).getNextStartedActivity().getAction());
        }
        // The location and phone-state buttons request a permission instead of starting an
        // activity.
        Views.click(root(a), "Grant location permission (shows network names)");
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION),
                Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions));
        Views.click(root(a), "Grant phone-state permission (network type + signal)");
        assertEquals(Arrays.asList(Manifest.permission.READ_PHONE_STATE),
                Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions));
        Views.click(root(a), "Open filter settings");
        assertEquals(SettingsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void bridgeSwitchesGoThroughTheBridgeToTheDevice() throws Exception {
        adbd = Device.freshAdbd("135790");
        assertTrue(AdbPairing.pair(ctx, InetAddress.getLoopbackAddress(), adbd.pairingPort(), "135790", null).success);
        AdbClient.Result started = AdbClient.runShell(ctx, InetAddress.getLoopbackAddress(), adbd.shellPort(),
                ShellBridgeClient.shellStarterCommand(ctx), 10000);
        // If the shell run is refused, the result's error text becomes the failure message.
        assertTrue(started.error, started.authorized);
        // Waits until the bridge process answers, since the screen checks for it when it opens.
        Relay.until(() -> ShellBridgeClient.ping(ctx).ok);

        ((WifiManager) ctx.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        Activity a = open();
        assertTrue(Views.shows(root(a), "Deep view is ON"));
        // Pairs each switch label with its key under "radios" in the device state file.
        String[][] radios = {{"Wi-Fi", "wifi"}, {"Bluetooth", "bluetooth"}, {"Mobile data", "data"}, {"NFC", "nfc"}};
        for (String[] r : radios) {
            Switch s = (Switch) Views.find(root(a), "Bridge switch — " + r[0]);
            assertEquals(r[0], View.VISIBLE, s.getVisibility());
            boolean want = !s.isChecked();
            s.setChecked(want);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            String said = r[0] + (want ? " on." : " off.");
            // The bridge answers asynchronously, so the test waits for the matching toast before
            // reading the device state.
            Relay.until(() -> said.equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(want ? "enabled" : "disabled", Device.state().getJSONObject("radios").getString(r[1]));
        }

        Switch airplane = (Switch) Views.find(root(a), "Bridge switch — Airplane mode");
        airplane.setChecked(true);
        // Airplane mode is confirmed by holding a button rather than by pressing a dialog button.
        View hold = Views.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Press and hold to confirm");
        long t = SystemClock.uptimeMillis();
        // Sends only ACTION_DOWN with no ACTION_UP, so the press is still held when 3100 ms of
        // main-looper time passes.
        hold.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        Relay.until(() -> "Airplane mode on.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("1", Device.state().getJSONObject("settings").getJSONObject("global").getString("airplane_mode_on"));
        // The airplane change is expected as the first entry in SmsControl's list, under the
        // SET_AIRPLANE_MODE command.
        assertEquals("SET_AIRPLANE_MODE", SmsControl.entries(ctx).get(0).command);
    }
}
