/*
 * Runs package, radio and setting changes through ShellBridgeClient and records each result.
 * Package actions go through executePackage. It asks validatePackage for a refusal, runs the
 * deferred bridge call only if there is none, and otherwise builds a failed Response. Radio, DNS,
 * launcher-setting and stop actions skip validation and call the bridge directly. Every path ends
 * in audit, which writes the caller's origin tag, the action, the target and the outcome to
 * SmsControl and OwnLog.
 */
package app.control.launcher;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Package, radio and setting controls executed through the shell bridge. Every action is
 * checked against the refuse-lists where it targets a package, and is audited.
 */
public final class BridgeControl {
    private BridgeControl() {}

    /**
     * Origin tags are passed by callers and copied into each audit entry.
     */
    public static final String ORIGIN_SMS = "SMS";
    public static final String ORIGIN_UI = "UI";
    public static final String ORIGIN_FILTER = "FILTER";
    /**
     * This is the only hostname trySetFilterDns writes.
     */
    public static final String FILTER_DNS_HOSTNAME = "dns.adguard-dns.com";

    /**
     * Requires at least two dot-separated segments, each starting with a letter and then letters,
     * digits or underscores. "com.example" passes; "example", "com.1app" and "my-app.x" fail.
     */
    private static final Pattern PACKAGE_PATTERN = Pattern.compile("^[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+$");

    /**
     * These packages are refused for every package action, destructive or not, including this
     * app's own package.
     */
    public static final Set<String> REFUSE_ALL = new HashSet<>(Arrays.asList(
            "app.control.launcher",
            "android",
            "com.android.systemui",
            "com.android.settings",
            "com.android.shell",
            "com.android.phone",
            "com.android.server.telecom",
            "com.android.packageinstaller",
            "com.google.android.packageinstaller",
            "com.android.permissioncontroller",
            "com.google.android.permissioncontroller"
    ));

    /**
     * Checked only when destructive is true (forceStop, setAppEnabled, clearAppData). Permission,
     * app-op, background-data and idle-whitelist changes on these packages still go through.
     */
    public static final Set<String> REFUSE_DESTRUCTIVE = new HashSet<>(Arrays.asList(
            "com.google.android.gms",
            "com.google.android.gsf",
            "com.android.vending",
            "com.android.providers.settings",
            "com.android.providers.telephony",
            "com.android.providers.media",
            "com.android.providers.downloads",
            "com.android.bluetooth",
            "com.android.nfc",
            "com.android.networkstack",
            "com.android.networkstack.tethering",
            "com.google.android.networkstack",
            "com.android.wifi.resources",
            "com.google.android.wifi.resources",
            "com.android.ons",
            "com.android.stk",
            "com.google.android.euicc",
            "com.android.providers.blockednumber",
            "com.android.providers.userdictionary"
    ));

    /**
     * Parallel to PERMISSIONS: the label at index i names the permission at index i, and both hold
     * 20 entries.
     */
    public static final String[] PERMISSION_LABELS = {
            "Camera", "Microphone", "Precise location", "Approximate location", "Notifications",
            "Read SMS", "Send SMS", "Receive SMS", "Read contacts", "Write contacts",
            "Read calendar", "Write calendar", "Body sensors", "Read call log", "Phone state",
            "Phone calls", "Read images", "Read video", "Read audio", "Legacy external storage"
    };
    public static final String[] PERMISSIONS = {
            "android.permission.CAMERA",
            "android.permission.RECORD_AUDIO",
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.POST_NOTIFICATIONS",
            "android.permission.READ_SMS",
            "android.permission.SEND_SMS",
            "android.permission.RECEIVE_SMS",
            "android.permission.READ_CONTACTS",
            "android.permission.WRITE_CONTACTS",
            "android.permission.READ_CALENDAR",
            "android.permission.WRITE_CALENDAR",
            "android.permission.BODY_SENSORS",
            "android.permission.READ_CALL_LOG",
            "android.permission.READ_PHONE_STATE",
            "android.permission.CALL_PHONE",
            "android.permission.READ_MEDIA_IMAGES",
            "android.permission.READ_MEDIA_VIDEO",
            "android.permission.READ_MEDIA_AUDIO",
            "android.permission.READ_EXTERNAL_STORAGE"
    };

    /**
     * Parallel to APP_OPS: the label at index i names the op at index i, and both hold 18 entries.
     */
    public static final String[] APP_OP_LABELS = {
            "Camera", "Microphone", "Precise location", "Approximate location", "Notifications",
            "Read SMS", "Send SMS", "Receive SMS", "Read contacts", "Read calendar",
            "Body sensors", "Read call log", "Phone state", "Phone calls", "Wake lock",
            "Monitor location", "Usage stats", "Exact alarms"
    };
    public static final String[] APP_OPS = {
            "CAMERA", "RECORD_AUDIO", "FINE_LOCATION", "COARSE_LOCATION", "POST_NOTIFICATION",
            "READ_SMS", "SEND_SMS", "RECEIVE_SMS", "READ_CONTACTS", "READ_CALENDAR",
            "BODY_SENSORS", "READ_CALL_LOG", "READ_PHONE_STATE", "CALL_PHONE", "WAKE_LOCK",
            "MONITOR_LOCATION", "GET_USAGE_STATS", "SCHEDULE_EXACT_ALARM"
    };
    /**
     * Mode names offered for the mode argument of setAppOp.
     */
    public static final String[] APP_OP_MODES = {"allow", "ignore", "deny", "default", "foreground"};

    public static ShellBridgeClient.Response grantPermission(Context context, String origin, String packageName, String permission) {
        // Non-destructive, so only the format, REFUSE_ALL and installed checks apply; the detail
        // text goes into the audit entry.
        return executePackage(context, origin, "GRANT_PERMISSION", packageName, "permission=" + permission, false,
                () -> ShellBridgeClient.grantPermission(context, packageName, permission));
    }

    public static ShellBridgeClient.Response revokePermission(Context context, String origin, String packageName, String permission) {
        return executePackage(context, origin, "REVOKE_PERMISSION", packageName, "permission=" + permission, false,
                () -> ShellBridgeClient.revokePermission(context, packageName, permission));
    }

    public static ShellBridgeClient.Response setAppOp(Context context, String origin, String packageName, String op, String mode) {
        return executePackage(context, origin, "SET_APP_OP", packageName, "op=" + op + ", mode=" + mode, false,
                () -> ShellBridgeClient.setAppOp(context, packageName, op, mode));
    }

    public static ShellBridgeClient.Response forceStop(Context context, String origin, String packageName) {
        // Passing true makes REFUSE_DESTRUCTIVE apply. For example, "com.android.vending" is
        // refused here but accepted by grantPermission.
        return executePackage(context, origin, "FORCE_STOP", packageName, "", true,
                () -> ShellBridgeClient.forceStop(context, packageName));
    }

    public static ShellBridgeClient.Response setAppEnabled(Context context, String origin, String packageName, boolean enabled) {
        return executePackage(context, origin, "SET_APP_ENABLED", packageName, "enabled=" + enabled, true,
                () -> ShellBridgeClient.setAppEnabled(context, packageName, enabled));
    }

    public static ShellBridgeClient.Response clearAppData(Context context, String origin, String packageName) {
        return executePackage(context, origin, "CLEAR_APP_DATA", packageName, "", true,
                () -> ShellBridgeClient.clearAppData(context, packageName));
    }

    public static ShellBridgeClient.Response setBackgroundData(Context context, String origin, String packageName, boolean allowed) {
        return executePackage(context, origin, "SET_BACKGROUND_DATA", packageName, "allowed=" + allowed, false,
                () -> ShellBridgeClient.setBackgroundData(context, packageName, allowed));
    }

    public static ShellBridgeClient.Response setDeviceIdleWhitelist(Context context, String origin, String packageName, boolean whitelisted) {
        return executePackage(context, origin, "SET_DEVICE_IDLE_WHITELIST", packageName, "whitelisted=" + whitelisted, false,
                () -> ShellBridgeClient.setDeviceIdleWhitelist(context, packageName, whitelisted));
    }

    public static ShellBridgeClient.Response setPrivateDns(Context context, String origin, String mode, String hostname) {
        // The hostname is left out of the detail when null or empty. Mode "hostname" with host h
        // gives "mode=hostname, hostname=h".
        String detail = "mode=" + mode + (hostname == null || hostname.isEmpty() ? "" : ", hostname=" + hostname);
        // No package validation applies; the call always reaches the bridge and is then audited.
        ShellBridgeClient.Response result = ShellBridgeClient.setPrivateDns(context, mode, hostname);
        audit(context, origin, "SET_PRIVATE_DNS", "Private DNS", detail, result);
        return result;
    }

    /**
     * Writes only the fixed filter DNS hostname, through the same audited bridge path.
     */
    public static String trySetFilterDns(Context context, String origin) {
        ShellBridgeClient.Response ping = ShellBridgeClient.ping(context);
        // When the ping fails, setPrivateDns is never called, so no audit entry is written for
        // this attempt.
        if (!ping.ok) return "bridge off; Private DNS unchanged";
        // Going through setPrivateDns means the write is audited like any other DNS change.
        ShellBridgeClient.Response result = setPrivateDns(context, origin, "hostname", FILTER_DNS_HOSTNAME);
        return result.ok ? "Private DNS set to " + FILTER_DNS_HOSTNAME + " by the bridge"
                : "Private DNS bridge write refused: " + result.error;
    }

    public static ShellBridgeClient.Response setWifi(Context context, String origin, boolean enabled) {
        // Radio toggles have no refuse check: the bridge is called directly and the result is
        // audited afterwards.
        ShellBridgeClient.Response result = ShellBridgeClient.setWifi(context, enabled);
        audit(context, origin, "SET_WIFI", "Wi-Fi radio", "enabled=" + enabled, result);
        return result;
    }

    public static ShellBridgeClient.Response setMobileData(Context context, String origin, boolean enabled) {
        ShellBridgeClient.Response result = ShellBridgeClient.setMobileData(context, enabled);
        audit(context, origin, "SET_MOBILE_DATA", "Mobile data", "enabled=" + enabled, result);
        return result;
    }

    public static ShellBridgeClient.Response setBluetooth(Context context, String origin, boolean enabled) {
        ShellBridgeClient.Response result = ShellBridgeClient.setBluetooth(context, enabled);
        audit(context, origin, "SET_BLUETOOTH", "Bluetooth radio", "enabled=" + enabled, result);
        return result;
    }

    public static ShellBridgeClient.Response setNfc(Context context, String origin, boolean enabled) {
        ShellBridgeClient.Response result = ShellBridgeClient.setNfc(context, enabled);
        audit(context, origin, "SET_NFC", "NFC radio", "enabled=" + enabled, result);
        return result;
    }

    public static ShellBridgeClient.Response setAirplaneMode(Context context, String origin, boolean enabled) {
        ShellBridgeClient.Response result = ShellBridgeClient.setAirplaneMode(context, enabled);
        audit(context, origin, "SET_AIRPLANE_MODE", "Airplane mode", "enabled=" + enabled, result);
        return result;
    }

    public static ShellBridgeClient.Response setLauncherSetting(Context context, String origin, String name, String value) {
        ShellBridgeClient.Response result = ShellBridgeClient.setLauncherSetting(context, name, value);
        // The setting name itself becomes the audit target.
        audit(context, origin, "SET_LAUNCHER_SETTING", name, "value=" + value, result);
        return result;
    }

    public static ShellBridgeClient.Response stopBridge(Context context, String origin) {
        ShellBridgeClient.Response result = ShellBridgeClient.stopBridge(context);
        audit(context, origin, "STOP_BRIDGE", "Control shell bridge", "", result);
        // The stored bridge state changes only on success; after a failure the previous value
        // stays.
        if (result.ok) Prefs.get(context).edit().putString(Prefs.KEY_BRIDGE_STATE,
                "off \u2014 turned off from Control settings").apply();
        return result;
    }

    /**
     * Defers the bridge call so executePackage can skip it entirely when validation refuses.
     */
    private interface Call { ShellBridgeClient.Response run(); }

    private static ShellBridgeClient.Response executePackage(Context context, String origin, String action,
                                                            String packageName, String detail, boolean destructive, Call call) {
        String refusal = validatePackage(context, packageName, destructive);
        // A refusal becomes a failed Response carrying the refusal message, so callers and audit
        // handle it like a bridge failure.
        ShellBridgeClient.Response result = refusal == null ? call.run()
                : new ShellBridgeClient.Response(false, "", refusal, -1, -1, "app governor");
        // Audit runs for both refused and executed calls.
        audit(context, origin, action, packageName, detail, result);
        return result;
    }

    /** Returns a refusal message, or null when the package may be controlled. */
    private static String validatePackage(Context context, String packageName, boolean destructive) {
        // Checks run in this order: format (null included), REFUSE_ALL, the destructive list, then
        // installation. The first failure decides the message.
        if (packageName == null || !PACKAGE_PATTERN.matcher(packageName).matches())
            return "Refused by Control: invalid package name.";
        if (REFUSE_ALL.contains(packageName))
            return "Refused by Control: " + packageName + " is on the refuse-list.";
        if (destructive && REFUSE_DESTRUCTIVE.contains(packageName))
            return "Refused by Control: destructive control of " + packageName + " is protected.";
        try {
            // A successful lookup means the package is installed, and returning null allows the
            // call.
            context.getPackageManager().getApplicationInfo(packageName, 0);
            return null;
        } catch (PackageManager.NameNotFoundException missing) {
            return "Refused by Control: " + packageName + " is not installed.";
        } catch (Exception error) {
            // Any lookup error other than not-found also refuses, so nothing runs on a package
            // that cannot be verified.
            return "Refused by Control: could not verify " + packageName + ".";
        }
    }

    private static void audit(Context context, String origin, String action, String target, String detail,
                              ShellBridgeClient.Response result) {
        // A success with empty text is recorded as "Success". A failure records the error behind a
        // "Refused/failed: " prefix.
        String text = result.ok ? (result.text.isEmpty() ? "Success" : result.text)
                : "Refused/failed: " + result.error;
        SmsControl.logDetailed(context, origin, "", action, target, detail, text);
        // The own-log line says just "success" on success, but carries the full refusal or failure
        // text otherwise.
        OwnLog.log(context, "Bridge control", action + " → " + target + ": " + (result.ok ? "success" : text));
    }
}
