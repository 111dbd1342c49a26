package app.control.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import org.json.JSONObject;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/** Test helper: the phone's side of wireless debugging, played by the adbd and device stand-ins. */
final class Device {
    /** The device's data folder: /data inside the stand-in device. */
    static final Path DATA = Path.of("target/device/data").toAbsolutePath();
    /** The app's code as `pm path app.control.launcher` reports it: classes, Android stand-ins, org.json. */
    static final String APP_CLASS_PATH = String.join(":",
            new File("target/classes").getAbsolutePath(),
            new File("target/device/bridge-classes").getAbsolutePath(),
            new File("target/device/json.jar").getAbsolutePath());

    private Device() {}

    /** The stand-in device's state, as its commands keep it. */
    static JSONObject state() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(DATA.resolve("local/tmp/device-state.json")),
                StandardCharsets.UTF_8));
    }

    /** A phone fresh from the factory: default state, no paired keys, no bridge log; its adbd up. */
    static AdbdStandIn freshAdbd(String pairingCode) throws Exception {
        Files.deleteIfExists(DATA.resolve("local/tmp/device-state.json"));
        Files.deleteIfExists(DATA.resolve("misc/adb/adb_keys"));
        Files.deleteIfExists(DATA.resolve("local/tmp/control-bridge.log"));
        return new AdbdStandIn(DATA, APP_CLASS_PATH, pairingCode);
    }

    static void killBridge() throws Exception {
        new ProcessBuilder("pkill", "-f", "app.control.launcher.ShellBridgeMain").start().waitFor();
        for (int i = 0; i < 50 && portOpen(); i++) Thread.sleep(100);
    }

    static boolean portOpen() {
        try (java.net.Socket s = new java.net.Socket(InetAddress.getLoopbackAddress(), 17391)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Answers the phone's mDNS as wireless debugging does: the next discovery of this service type
     * finds one service, which resolves to the stand-in's loopback port.
     */
    static void advertise(Context ctx, String type, int port) throws Exception {
        NsdManager nsd = (NsdManager) ctx.getSystemService(Context.NSD_SERVICE);
        Relay.until(() -> shadowOf(nsd).getDiscoveryListeners(type) != null
                && !shadowOf(nsd).getDiscoveryListeners(type).isEmpty());
        List<NsdManager.DiscoveryListener> found = shadowOf(nsd).getDiscoveryListeners(type);
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName("adb-standin");
        info.setServiceType(type);
        found.get(found.size() - 1).onServiceFound(info);
        Relay.until(() -> shadowOf(nsd).getResolveListeners(info) != null
                && !shadowOf(nsd).getResolveListeners(info).isEmpty());
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName("adb-standin");
        resolved.setServiceType(type);
        resolved.setHost(InetAddress.getLoopbackAddress());
        resolved.setPort(port);
        List<NsdManager.ResolveListener> r = shadowOf(nsd).getResolveListeners(info);
        r.get(r.size() - 1).onServiceResolved(resolved);
    }
}
