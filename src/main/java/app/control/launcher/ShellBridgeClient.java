/*
 * Client for a separate bridge process, ShellBridgeMain, which is started from an adb shell
 * command and performs privileged operations for the app. Each public operation builds a JSON
 * object, and request adds the op name and a shared token. The request is sent as one line, first
 * over an abstract local socket and then over loopback TCP, and one JSON line is read back as a
 * Response. The token is created once, stored in Prefs and written into the starter command, so
 * the bridge only gets the current token if it was started with that command. Every request,
 * whether it succeeds or not, also stores a readable bridge status in Prefs.
 */
package app.control.launcher;

import android.content.Context;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.json.JSONObject;

public final class ShellBridgeClient {
    /**
     * An immutable reply: null strings become "", and bridgeUid and bridgePid are -1 when the
     * bridge gave none or could not be reached.
     */
    public static final class Response {
        public final boolean ok;
        public final String text;
        public final String error;
        public final int bridgeUid;
        public final int bridgePid;
        public final String transport;
        Response(boolean ok, String text, String error, int bridgeUid, int bridgePid, String transport) {
            this.ok = ok; this.text = text == null ? "" : text; this.error = error == null ? "" : error;
            this.bridgeUid = bridgeUid; this.bridgePid = bridgePid; this.transport = transport == null ? "" : transport;
        }
    }
    private ShellBridgeClient() {}

    /**
     * Reuses a stored token of at least 32 characters. Otherwise it creates a new one from 24
     * random bytes written as lowercase hex, giving 48 characters, and persists it.
     */
    public static String token(Context context) {
        String token = Prefs.get(context).getString(Prefs.KEY_BRIDGE_TOKEN, "");
        if (token != null && token.length() >= 32) return token;
        byte[] bytes = new byte[24]; new SecureRandom().nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        // %02x on a byte gives its unsigned two-digit form, so -1 becomes "ff" and 10 becomes
        // "0a"; every byte adds exactly two characters.
        for (int i = 0; i < bytes.length; i++) hex.append(String.format("%02x", bytes[i]));
        token = hex.toString();
        Prefs.get(context).edit().putString(Prefs.KEY_BRIDGE_TOKEN, token).apply();
        return token;
    }

    /**
     * pm path prints one "package:" line per APK; sed removes the prefix and tr joins the lines
     * with ":" into a classpath, and ${CP%:} drops the trailing colon. The app UID comes from cmd
     * package list -U. app_process then runs ShellBridgeMain with that UID and the token, detached
     * through nohup and setsid, and sends all output to a log file.
     */
    public static String shellStarterCommand(Context context) {
        return "CP=$(pm path app.control.launcher | sed \"s/^package://\" | tr \"\\n\" \":\"); "
                + "CP=${CP%:}; APP_UID=$(cmd package list packages -U app.control.launcher | sed \"s/.*uid://\"); "
                + "CLASSPATH=\"$CP\" nohup setsid app_process /system/bin app.control.launcher.ShellBridgeMain \"$APP_UID\" \""
                + token(context) + "\" >/data/local/tmp/control-bridge.log 2>&1 </dev/null &";
    }

    public static String starterCommand(Context context) {
        // The inner command uses only double quotes and a hex token, so wrapping it in single
        // quotes keeps it as one argument to adb shell.
        return "adb shell '" + shellStarterCommand(context) + "'";
    }

    /**
     * These operations need no parameters, so the request carries only the op and the token.
     */
    public static Response ping(Context context) { return request(context, "PING", null); }
    public static Response processes(Context context) { return request(context, "PROCESSES", null); }
    public static Response processesDetail(Context context) { return request(context, "PROCESSES_DETAIL", null); }
    public static Response services(Context context) { return request(context, "SERVICES", null); }
    public static Response serviceList(Context context) { return request(context, "SERVICE_LIST", null); }

    public static Response logs(Context context, String query, int maxLines) {
        // A null query is sent as "". With literal keys and string, int or boolean values, put
        // does not throw; the catch only satisfies the checked JSONException, as in the other
        // builders.
        JSONObject p = new JSONObject(); try { p.put("query", query == null ? "" : query); p.put("maxLines", maxLines); } catch (Exception ignored) {}
        return request(context, "LOGS", p);
    }

    public static Response grantPermission(Context ctx, String pkg, String permission) {
        return packagePermission(ctx, "GRANT_PERMISSION", pkg, permission);
    }
    public static Response revokePermission(Context ctx, String pkg, String permission) {
        return packagePermission(ctx, "REVOKE_PERMISSION", pkg, permission);
    }
    /**
     * Shared by grant and revoke; unlike pkgParams, the package and permission are sent as given,
     * without trimming.
     */
    private static Response packagePermission(Context ctx, String op, String pkg, String perm) {
        JSONObject p = new JSONObject();
        try { p.put("package", pkg); p.put("permission", perm); } catch (Exception ignored) {}
        return request(ctx, op, p);
    }
    public static Response setAppOp(Context ctx, String pkg, String op, String mode) {
        JSONObject p = new JSONObject();
        try { p.put("package", pkg); p.put("appOp", op); p.put("mode", mode); } catch (Exception ignored) {}
        return request(ctx, "SET_APP_OP", p);
    }

    public static Response forceStop(Context ctx, String pkg) { return packageOnly(ctx, "FORCE_STOP", pkg); }
    public static Response clearAppData(Context ctx, String pkg) { return packageOnly(ctx, "CLEAR_APP_DATA", pkg); }
    public static Response setAppEnabled(Context ctx, String pkg, boolean enabled) {
        // Starts from the trimmed package parameter and adds the operation's boolean flag.
        JSONObject p = pkgParams(pkg); try { p.put("enabled", enabled); } catch (Exception ignored) {}
        return request(ctx, "SET_APP_ENABLED", p);
    }
    public static Response setBackgroundData(Context ctx, String pkg, boolean allowed) {
        JSONObject p = pkgParams(pkg); try { p.put("allowed", allowed); } catch (Exception ignored) {}
        return request(ctx, "SET_BACKGROUND_DATA", p);
    }
    public static Response setDeviceIdleWhitelist(Context ctx, String pkg, boolean whitelisted) {
        JSONObject p = pkgParams(pkg); try { p.put("whitelisted", whitelisted); } catch (Exception ignored) {}
        return request(ctx, "SET_DEVICE_IDLE_WHITELIST", p);
    }
    public static Response setPrivateDns(Context ctx, String mode, String host) {
        JSONObject p = new JSONObject();
        // A null host is sent as an empty hostname so the key is always present.
        try { p.put("mode", mode); p.put("hostname", host == null ? "" : host); } catch (Exception ignored) {}
        return request(ctx, "SET_PRIVATE_DNS", p);
    }
    public static Response setLauncherSetting(Context ctx, String setting, String value) {
        JSONObject p = new JSONObject();
        try { p.put("setting", setting); p.put("value", value); } catch (Exception ignored) {}
        return request(ctx, "SET_LAUNCHER_SETTING", p);
    }

    public static Response stopBridge(Context context) {
        return request(context, "STOP_BRIDGE", null);
    }

    public static Response setWifi(Context ctx, boolean en)         { return radio(ctx, "SET_WIFI", en); }
    public static Response setMobileData(Context ctx, boolean en)   { return radio(ctx, "SET_MOBILE_DATA", en); }
    public static Response setBluetooth(Context ctx, boolean en)     { return radio(ctx, "SET_BLUETOOTH", en); }
    public static Response setNfc(Context ctx, boolean en)           { return radio(ctx, "SET_NFC", en); }
    public static Response setAirplaneMode(Context ctx, boolean en) { return radio(ctx, "SET_AIRPLANE_MODE", en); }
    /**
     * The five radio setters differ only in their op name; each sends just the enabled flag.
     */
    private static Response radio(Context ctx, String op, boolean en) {
        JSONObject p = new JSONObject(); try { p.put("enabled", en); } catch (Exception ignored) {}
        return request(ctx, op, p);
    }

    private static Response packageOnly(Context ctx, String op, String pkg) {
        return request(ctx, op, pkgParams(pkg));
    }
    private static JSONObject pkgParams(String pkg) {
        // A null package becomes "", and surrounding whitespace is trimmed before sending.
        JSONObject p = new JSONObject(); try { p.put("package", pkg == null ? "" : pkg.trim()); } catch (Exception ignored) {}
        return p;
    }

    public static Response appOps(Context context, String packageName) {
        JSONObject p = new JSONObject();
        try { p.put("package", packageName == null ? "" : packageName.trim()); } catch (Exception ignored) {}
        return request(context, "APPOPS", p);
    }

    public static Response request(Context context, String op, JSONObject extra) {
        // The caller's object is reused and changed in place; op and token are added last, so they
        // replace any keys of the same name.
        JSONObject req = extra == null ? new JSONObject() : extra;
        // token() is called on every request and creates and stores a token if none exists yet.
        try { req.put("op", op); req.put("token", token(context)); } catch (Exception ignored) {}
        // Prefer the abstract local socket; fall back to loopback TCP.
        Response local = requestLocal(req.toString());
        // A null from requestLocal means the local socket failed in some way; only then is TCP
        // tried.
        if (local != null) { saveState(context, local); return local; }
        Response tcp = requestTcp(req.toString());
        saveState(context, tcp);
        return tcp;
    }

    private static Response requestLocal(String payload) {
        LocalSocket socket = new LocalSocket();
        try {
            // Waits up to 2.5 s to connect and up to 15 s for the reply; either timeout leads to
            // the TCP fallback.
            socket.connect(new LocalSocketAddress(ShellBridgeMain.SOCKET_NAME, LocalSocketAddress.Namespace.ABSTRACT), 2500);
            socket.setSoTimeout(15000);
            return exchange(payload, socket.getOutputStream(), socket.getInputStream(), "local socket");
        } catch (Exception e) {
            // Null, not an error Response, so request can tell that it should fall back rather
            // than report the failure.
            return null;
        } finally {
            try { socket.close(); } catch (Exception ignored) {}
        }
    }

    private static Response requestTcp(String payload) {
        try (Socket socket = new Socket(InetAddress.getByName("127.0.0.1"), ShellBridgeMain.TCP_PORT)) {
            socket.setSoTimeout(15000);
            return exchange(payload, socket.getOutputStream(), socket.getInputStream(), "loopback TCP");
        } catch (Exception e) {
            // UID -1 and transport "none" mark an unreachable bridge, which saveState records as
            // needing a restart.
            return new Response(false, "", "Bridge is not running: " + e.getMessage(), -1, -1, "none");
        }
    }

    private static Response exchange(String payload, OutputStream output, InputStream input, String transport) throws Exception {
        // The newline ends the request because the exchange is one line each way. The reply is the
        // first line read, and further lines are ignored.
        output.write((payload + "\n").getBytes(StandardCharsets.UTF_8));
        output.flush();
        BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
        String line = reader.readLine();
        if (line == null) throw new Exception("Bridge closed the connection.");
        // A reply that is not valid JSON throws. On the local socket that leads to the TCP
        // fallback; on TCP it becomes the not-running Response.
        JSONObject result = new JSONObject(line);
        // Missing fields fall back to defaults: ok is false, the strings are empty and the UID and
        // PID are -1.
        return new Response(result.optBoolean("ok"), result.optString("text", ""),
                result.optString("error", ""), result.optInt("bridgeUid", -1),
                result.optInt("bridgePid", -1), transport);
    }

    /**
     * Stores a readable status for display. A bridge that answered is running, even when it
     * refused the request; only an unreachable bridge records the restart-needed text.
     */
    private static void saveState(Context context, Response response) {
        // For example, a refusal with ok false but bridgeUid 2000 is still stored as running as
        // shell UID 2000, while a UID of -1 with ok false gives the off text.
        String state = response.ok || response.bridgeUid >= 0
                ? "running as shell UID " + response.bridgeUid + " (PID " + response.bridgePid + ")"
                : "off — restart needed (also after every reboot)";
        Prefs.get(context).edit().putString(Prefs.KEY_BRIDGE_STATE, state).apply();
    }
}
