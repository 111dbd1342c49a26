package app.control.launcher;

import android.net.Credentials;
import android.net.LocalServerSocket;
import android.net.LocalSocket;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** Headless shell bridge. It exposes only local allowlisted operations, not arbitrary shell commands. */
public final class ShellBridgeMain {
    /**
     * Name that `LocalServerSocket` binds to; local clients must connect using this exact name.
     */
    public static final String SOCKET_NAME = "app.control.launcher.bridge.v1";
    public static final int TCP_PORT = 17391;
    /**
     * Reported in every reply, error replies included, because `handleRequest` adds it before any
     * check.
     */
    public static final int VERSION = 3;

    /**
     * `readLine` stops after one character more than this, so `handleRequest` sees a length above
     * the limit and rejects the request instead of parsing it.
     */
    private static final int MAX_REQUEST_CHARS = 16 * 1024;
    /**
     * `cap` keeps only the last this-many characters of the reply text.
     */
    private static final int MAX_OUTPUT_CHARS = 350 * 1000;
    /**
     * Needs at least two dot-separated segments, each starting with a letter and holding only
     * letters, digits or underscores. For example, "com.example" matches, but "example" or "com.ex
     * ample" do not.
     */
    private static final Pattern PACKAGE_PATTERN = Pattern.compile("^[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+$");
    /**
     * Allows 1 to 253 characters in all and one or more labels of up to 63 letters, digits or
     * hyphens, with no hyphen at either end of a label, then an all-letter top level of 2 to 63
     * letters. For example, "dns.example.org" matches, and a dotted IP address fails.
     */
    private static final Pattern HOSTNAME_PATTERN = Pattern.compile("^(?=.{1,253}$)([A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?\\.)+[A-Za-z]{2,63}$");

    // Tier 1: packages Control must NEVER touch, in any direction, even with an allowlisted op.
    private static final Set<String> REFUSE_ALL = new HashSet<>(Arrays.asList(
            "app.control.launcher", "android", "com.android.systemui", "com.android.settings",
            "com.android.shell", "com.android.phone", "com.android.server.telecom",
            "com.android.packageinstaller", "com.google.android.packageinstaller",
            "com.android.permissioncontroller", "com.google.android.permissioncontroller"));

    // Tier 2: destructive operations (force-stop / enable-disable / data clear) must never target these.
    private static final Set<String> REFUSE_DESTRUCTIVE = new HashSet<>(Arrays.asList(
            "com.google.android.gms", "com.google.android.gsf", "com.android.vending",
            "com.google.android.packageinstaller",
            "com.android.providers.settings", "com.android.providers.telephony",
            "com.android.providers.media", "com.android.providers.downloads",
            "com.android.bluetooth", "com.android.nfc",
            "com.android.networkstack", "com.android.networkstack.tethering",
            "com.google.android.networkstack", "com.android.wifi.resources",
            "com.google.android.wifi.resources", "com.android.ons", "com.android.stk",
            "com.google.android.euicc", "com.android.providers.blockednumber",
            "com.android.providers.userdictionary"));

    /**
     * GRANT_PERMISSION and REVOKE_PERMISSION refuse any permission string that is not in this set
     * before `pm` runs.
     */
    private static final Set<String> PERMISSIONS = new HashSet<>(Arrays.asList(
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
            "android.permission.READ_EXTERNAL_STORAGE"));
    /**
     * AppOp names that SET_APP_OP accepts; the accepted name is passed unchanged to "cmd appops
     * set".
     */
    private static final Set<String> APP_OPS = new HashSet<>(Arrays.asList(
            "CAMERA", "RECORD_AUDIO", "FINE_LOCATION", "COARSE_LOCATION",
            "POST_NOTIFICATION", "READ_SMS", "SEND_SMS", "RECEIVE_SMS",
            "READ_CONTACTS", "READ_CALENDAR", "BODY_SENSORS", "READ_CALL_LOG",
            "READ_PHONE_STATE", "CALL_PHONE", "WAKE_LOCK", "MONITOR_LOCATION",
            "GET_USAGE_STATS", "SCHEDULE_EXACT_ALARM"));
    /**
     * Modes SET_APP_OP accepts, passed unchanged as the last argument to "cmd appops set".
     */
    private static final Set<String> APP_OP_MODES = new HashSet<>(Arrays.asList(
            "allow", "ignore", "deny", "default", "foreground"));
    /**
     * Filled from args[0] in `main` before any listener starts; local callers are compared against
     * it.
     */
    private static int expectedAppUid = -1;
    /**
     * Filled from args[1] in `main`, which exits if it has fewer than 24 characters; every request
     * must carry an identical "token" field.
     */
    private static String bridgeToken = "";

    /**
     * Holds only static members; no instances are made.
     */
    private ShellBridgeMain() {}

    /**
     * Exits without opening any socket when an argument is missing or the UID does not parse.
     */
    public static void main(String[] args) {
        if (args.length < 2) {
            System.err.println("Usage: ShellBridgeMain <control-app-uid> <bridge-token>");
            return;
        }
        try {
            expectedAppUid = Integer.parseInt(args[0]);
        } catch (Exception ex) {
            System.err.println("Invalid app UID");
            return;
        }
        bridgeToken = args[1];
        if (bridgeToken.length() < 24) {
            System.err.println("Bridge token is too short");
            return;
        }
        // Marked daemon, so once `serveLocal` returns on the main thread, the TCP listener does
        // not keep the process alive by itself.
        Thread tcp = new Thread(ShellBridgeMain::serveTcp, "control-bridge-tcp"); tcp.setDaemon(true); tcp.start();
        serveLocal();
    }

    private static void serveLocal() {
        // Any exception from bind or accept ends the loop and closes the server; nothing restarts
        // it.
        try (LocalServerSocket server = new LocalServerSocket(SOCKET_NAME)) {
            System.err.println("Control shell bridge listening as uid=" + android.os.Process.myUid());
            while (true) {
                LocalSocket client = server.accept();
                // One daemon thread per connection, with no limit on how many run at once.
                Thread t = new Thread(() -> handleLocal(client), "control-bridge-local-client"); t.setDaemon(true); t.start();
            }
        } catch (Exception ex) { System.err.println("Local bridge stopped: " + ex); }
    }

    private static void serveTcp() {
        // Backlog of 8 pending connections, bound to the loopback address only.
        try (ServerSocket server = new ServerSocket(TCP_PORT, 8, InetAddress.getByName("127.0.0.1"))) {
            while (true) {
                Socket client = server.accept();
                Thread t = new Thread(() -> handleTcp(client), "control-bridge-tcp-client"); t.setDaemon(true); t.start();
            }
        } catch (Exception ex) { System.err.println("TCP bridge unavailable: " + ex); }
    }

    private static void handleLocal(LocalSocket socket) {
        try (LocalSocket s = socket) {
            // Peer credentials come from the local socket. The request is still read and handled
            // when they do not match, so the caller receives an error reply rather than a dropped
            // connection.
            Credentials creds = s.getPeerCredentials();
            boolean trusted = creds != null && creds.getUid() == expectedAppUid;
            JSONObject response = handleRequest(readLine(s.getInputStream()), trusted, true);
            writeLine(s.getOutputStream(), response.toString());
        } catch (Exception ex) { System.err.println("Local bridge request failed: " + ex); }
    }

    private static void handleTcp(Socket socket) {
        try (Socket s = socket) {
            // TCP gives no peer UID, so this path only checks that the peer address is loopback;
            // the token check in `handleRequest` still applies.
            boolean trusted = s.getInetAddress() != null && s.getInetAddress().isLoopbackAddress();
            JSONObject response = handleRequest(readLine(s.getInputStream()), trusted, false);
            writeLine(s.getOutputStream(), response.toString());
        } catch (Exception ex) { System.err.println("TCP bridge request failed: " + ex); }
    }

    /**
     * Checks run in a fixed order: caller, then missing or oversized line, then JSON parse, then
     * token, and only then the op. Any exception, including a JSON parse error, becomes a reply
     * with ok=false and its message.
     */
    private static JSONObject handleRequest(String line, boolean trusted, boolean local) {
        JSONObject response = new JSONObject();
        try {
            put(response, "version", VERSION);
            put(response, "bridgeUid", android.os.Process.myUid());
            put(response, "bridgePid", android.os.Process.myPid());
            if (!trusted) throw new Exception(local ? "Caller UID is not Control's app UID." : "Only loopback callers are accepted.");
            // A null line means the client closed the connection before sending anything. A line
            // longer than the limit means `readLine` stopped early.
            if (line == null || line.length() > MAX_REQUEST_CHARS) throw new Exception("Request missing or too large.");
            JSONObject request = new JSONObject(line);
            // A missing token reads as "", which can never equal a token of at least 24
            // characters.
            if (!bridgeToken.equals(request.optString("token", ""))) throw new Exception("Bridge token rejected.");
            String op = request.optString("op", "");
            String text;
            switch (op) {
                case "PING":
                    text = "Control shell bridge is running as UID " + android.os.Process.myUid()
                            + " (PID " + android.os.Process.myPid() + "). Governed read/control allowlist v3.";
                    break;
                case "PROCESSES":
                    // Each read-only op runs a fixed argument array, and nothing from the request
                    // reaches the command.
                    text = runFixed(new String[] {"/system/bin/ps", "-A"});
                    break;
                case "PROCESSES_DETAIL":
                    text = runFixed(new String[] {"/system/bin/dumpsys", "activity", "processes"});
                    break;
                case "SERVICES":
                    text = runFixed(new String[] {"/system/bin/dumpsys", "activity", "services"});
                    break;
                case "SERVICE_LIST":
                    text = runFixed(new String[] {"/system/bin/service", "list"});
                    break;
                case "LOGS":
                    // Takes the last 2000 logcat lines, then `filterLog` keeps those containing
                    // "query" and limits them to "maxLines", clamped to 25–500.
                    text = filterLog(runFixed(new String[] {"/system/bin/logcat", "-d", "-v", "threadtime", "-t", "2000"}),
                            request.optString("query", ""), request.optInt("maxLines", 400));
                    break;
                case "APPOPS":
                    // This read-only op checks only the name pattern; it skips the refuse-lists
                    // and the install check.
                    String pkg = request.optString("package", "");
                    if (!PACKAGE_PATTERN.matcher(pkg).matches()) throw new Exception("Invalid package name.");
                    text = runFixed(new String[] {"/system/bin/cmd", "appops", "get", pkg});
                    break;
                case "GRANT_PERMISSION":
                case "REVOKE_PERMISSION": {
                    // Non-destructive target, so only REFUSE_ALL applies; the permission is then
                    // checked against PERMISSIONS.
                    String p = checkedPackage(request, false);
                    String permission = request.optString("permission", "");
                    if (!PERMISSIONS.contains(permission)) throw new Exception("Permission is not on the bridge allowlist.");
                    boolean grant = "GRANT_PERMISSION".equals(op);
                    String out = runFixed(new String[] {"/system/bin/pm", grant ? "grant" : "revoke", p, permission});
                    text = (grant ? "Granted " : "Revoked ") + permission + " for " + p + (out.trim().isEmpty() ? "." : ".\n" + out.trim());
                    break;
                }
                case "SET_APP_OP": {
                    String p = checkedPackage(request, false);
                    String appOp = request.optString("appOp", "");
                    String mode = request.optString("mode", "");
                    if (!APP_OPS.contains(appOp)) throw new Exception("AppOp is not on the bridge allowlist.");
                    if (!APP_OP_MODES.contains(mode)) throw new Exception("AppOp mode is not on the bridge allowlist.");
                    String out = runFixed(new String[] {"/system/bin/cmd", "appops", "set", p, appOp, mode});
                    text = "Set AppOp " + appOp + " to " + mode + " for " + p + (out.trim().isEmpty() ? "." : ".\n" + out.trim());
                    break;
                }
                case "FORCE_STOP": {
                    // Destructive target, so REFUSE_DESTRUCTIVE is checked as well as REFUSE_ALL.
                    String p = checkedPackage(request, true);
                    String out = runFixed(new String[] {"/system/bin/cmd", "activity", "force-stop", p});
                    text = "Force-stopped " + p + (out.trim().isEmpty() ? "." : ".\n" + out.trim());
                    break;
                }
                case "SET_APP_ENABLED": {
                    String p = checkedPackage(request, true);
                    // A missing "enabled" field defaults to true here, which enables the package.
                    boolean enabled = request.optBoolean("enabled", true);
                    String out = runFixed(new String[] {"/system/bin/pm", enabled ? "enable" : "disable", p});
                    text = (enabled ? "Enabled " : "Disabled ") + p + (out.trim().isEmpty() ? "." : ".\n" + out.trim());
                    break;
                }
                case "CLEAR_APP_DATA": {
                    String p = checkedPackage(request, true);
                    String out = runFixed(new String[] {"/system/bin/cmd", "package", "clear", p});
                    // The clear counts as failed unless the output contains "success" in any
                    // letter case; the raw output goes into the error.
                    if (!out.toLowerCase().contains("success")) throw new Exception("Android did not confirm the clear: " + out.trim());
                    text = "Cleared app data for " + p + ". " + out.trim();
                    break;
                }
                case "SET_BACKGROUND_DATA": {
                    String p = checkedPackage(request, false);
                    boolean allowed = request.optBoolean("allowed", true);
                    // netpolicy takes a UID, not a package name. For example, allowed=false with
                    // UID 10123 runs "cmd netpolicy add restrict-background-blacklist 10123".
                    int uid = packageUid(p);
                    String out = runFixed(new String[] {"/system/bin/cmd", "netpolicy",
                            allowed ? "remove" : "add", "restrict-background-blacklist", String.valueOf(uid)});
                    text = (allowed ? "Allowed background data for " : "Restricted background data for ")
                            + p + " (UID " + uid + ")" + (out.trim().isEmpty() ? "." : ".\n" + out.trim());
                    break;
                }
                case "SET_DEVICE_IDLE_WHITELIST": {
                    String p = checkedPackage(request, false);
                    boolean add = request.optBoolean("whitelisted", true);
                    // The package is prefixed with "+" to add it or "-" to remove it, so for
                    // example "-com.example" removes it from the whitelist.
                    String out = runFixed(new String[] {"/system/bin/cmd", "deviceidle", "whitelist", (add ? "+" : "-") + p});
                    text = (add ? "Added " : "Removed ") + p + (add ? " to" : " from") + " the device-idle whitelist"
                            + (out.trim().isEmpty() ? "." : ".\n" + out.trim());
                    break;
                }
                case "SET_PRIVATE_DNS": {
                    String mode = request.optString("mode", "");
                    // The hostname is only validated and used in "hostname" mode; the other two
                    // modes leave the stored specifier unchanged.
                    String spec = request.optString("hostname", "").trim();
                    if (!(mode.equals("off") || mode.equals("opportunistic") || mode.equals("hostname")))
                        throw new Exception("Private DNS mode is not on the bridge allowlist.");
                    if (mode.equals("hostname") && !HOSTNAME_PATTERN.matcher(spec).matches())
                        throw new Exception("Invalid Private DNS hostname.");
                    // The specifier is written before the mode, so the mode switch finds the
                    // hostname already in place.
                    if (mode.equals("hostname")) runFixed(new String[] {"/system/bin/settings", "put", "global", "private_dns_specifier", spec});
                    String out = runFixed(new String[] {"/system/bin/settings", "put", "global", "private_dns_mode", mode});
                    text = "Set Private DNS mode to " + mode + (mode.equals("hostname") ? " (" + spec + ")" : "") + (out.trim().isEmpty() ? "." : ".\n" + out.trim());
                    break;
                }
                case "SET_LAUNCHER_SETTING": {
                    String name = request.optString("setting", ""); String value = request.optString("value", "");
                    String namespace;
                    if (name.equals("screen_off_timeout")) {
                        namespace = "system";
                        // A non-numeric value falls back to -1 and so fails the range check. The
                        // accepted range is 15000 to 1800000 ms (15 s to 30 min), and the original
                        // string is written.
                        int ms = parseInt(value, -1);
                        if (ms < 15000 || ms > 1800000) throw new Exception("Screen timeout is outside the allowed range.");
                    } else if (name.equals("font_scale")) {
                        namespace = "system";
                        float scale;
                        // The scale must lie from 0.85 to 1.3, and the value is written exactly as
                        // the caller sent it.
                        try { scale = Float.parseFloat(value); } catch (Exception ex) { throw new Exception("Invalid font scale."); }
                        if (scale < 0.85f || scale > 1.3f) throw new Exception("Font scale is outside the allowed range.");
                    } else throw new Exception("Launcher setting is not on the bridge allowlist.");
                    String out = runFixed(new String[] {"/system/bin/settings", "put", namespace, name, value});
                    text = "Set " + name + " to " + value + (out.trim().isEmpty() ? "." : ".\n" + out.trim());
                    break;
                }
                case "SET_WIFI": {
                    // For these radio toggles, a missing "enabled" field defaults to false, which
                    // turns the radio off.
                    boolean enabled = request.optBoolean("enabled", false);
                    String out = runFixed(new String[] {"/system/bin/svc", "wifi", enabled ? "enable" : "disable"});
                    text = "Wi-Fi " + (enabled ? "enabled" : "disabled") + (out.trim().isEmpty() ? "." : ".\n" + out.trim());
                    break;
                }
                case "SET_MOBILE_DATA": {
                    boolean enabled = request.optBoolean("enabled", false);
                    String out = runFixed(new String[] {"/system/bin/svc", "data", enabled ? "enable" : "disable"});
                    text = "Mobile data " + (enabled ? "enabled" : "disabled") + (out.trim().isEmpty() ? "." : ".\n" + out.trim());
                    break;
                }
                case "SET_BLUETOOTH": {
                    boolean enabled = request.optBoolean("enabled", false);
                    String out = runFixed(new String[] {"/system/bin/svc", "bluetooth", enabled ? "enable" : "disable"});
                    text = "Bluetooth " + (enabled ? "enabled" : "disabled") + (out.trim().isEmpty() ? "." : ".\n" + out.trim());
                    break;
                }
                case "SET_NFC": {
                    boolean enabled = request.optBoolean("enabled", false);
                    String out = runFixed(new String[] {"/system/bin/svc", "nfc", enabled ? "enable" : "disable"});
                    text = "NFC " + (enabled ? "enabled" : "disabled") + (out.trim().isEmpty() ? "." : ".\n" + out.trim());
                    break;
                }
                case "SET_AIRPLANE_MODE": {
                    boolean enabled = request.optBoolean("enabled", false);
                    String out = runFixed(new String[] {"/system/bin/cmd", "connectivity", "airplane-mode", enabled ? "enable" : "disable"});
                    // Failure is judged only by scanning the output for "exception", "unknown" or
                    // "error". The fallback output replaces the cmd output in the reply.
                    String lower = out.toLowerCase();
                    if (lower.contains("exception") || lower.contains("unknown") || lower.contains("error")) {
                        // The cmd call failed; fall back to the settings value plus the toggle broadcast.
                        runFixed(new String[] {"/system/bin/settings", "put", "global", "airplane_mode_on", enabled ? "1" : "0"});
                        String got = runFixed(new String[] {"/system/bin/am", "broadcast", "-a", "android.intent.action.AIRPLANE_MODE", "--ez", "state", enabled ? "true" : "false"});
                        out = "Set via the settings + broadcast fallback." + (got.trim().isEmpty() ? "" : "\n" + got.trim());
                    }
                    text = "Airplane mode " + (enabled ? "ON" : "OFF") + (out.trim().isEmpty() ? "." : ".\n" + out.trim());
                    break;
                }
                case "STOP_BRIDGE":
                    text = "Control shell bridge stopping. Deep view is off until it is started again.";
                    // The 350 ms delay lets this reply be written and flushed before `System.exit`
                    // ends the process.
                    new Thread(() -> { try { Thread.sleep(350); } catch (Exception ignored) {} System.exit(0); }, "control-bridge-stop").start();
                    break;
                default:
                    throw new Exception("Operation is not on the bridge allowlist.");
            }
            // Only reached when the op succeeded; the text is trimmed to its last MAX_OUTPUT_CHARS
            // characters.
            put(response, "ok", true); put(response, "op", op); put(response, "text", cap(text));
        } catch (Exception ex) {
            // A null exception message becomes "Bridge error", so an error reply always has a
            // non-null "error" string.
            try { response.put("ok", false); response.put("error", ex.getMessage() == null ? "Bridge error" : ex.getMessage()); } catch (Exception ignored) {}
        }
        return response;
    }

    /** Validates a control target: refuses listed packages and requires the package to be installed. */
    private static String checkedPackage(JSONObject request, boolean destructive) throws Exception {
        // The pattern is checked before anything else, so no command runs on an unvalidated name.
        String p = request.optString("package", "");
        if (!PACKAGE_PATTERN.matcher(p).matches()) throw new Exception("Invalid package name.");
        if (REFUSE_ALL.contains(p)) throw new Exception("Refused: " + p + " is on the bridge refuse-list.");
        if (destructive && REFUSE_DESTRUCTIVE.contains(p)) throw new Exception("Refused: destructive control of " + p + " is protected by the bridge refuse-list.");
        // Install check so no package-targeted command runs on a package that is not present.
        String path = runFixed(new String[] {"/system/bin/pm", "path", p});
        if (!path.trim().startsWith("package:")) throw new Exception("Refused: " + p + " is not installed.");
        return p;
    }

    /**
     * The list holds every package whose name contains pkg, so the uid is taken from the line that
     * names pkg itself; throws if there is none.
     */
    private static int packageUid(String pkg) throws Exception {
        // With -U, each listed line also carries the package's UID.
        String out = runFixed(new String[] {"/system/bin/cmd", "package", "list", "packages", "-U", pkg});
        // `Pattern.quote` makes the dots literal, and " uid:" must directly follow the name. For
        // "com.a", the line "package:com.a uid:10100" matches, while "package:com.a.b uid:10101"
        // does not.
        Matcher m = Pattern.compile("(?m)^package:" + Pattern.quote(pkg) + " uid:(\\d+)").matcher(out);
        if (!m.find()) throw new Exception("Could not resolve a UID for " + pkg + ".");
        return Integer.parseInt(m.group(1));
    }

    /**
     * Returns the fallback for null, empty or non-numeric text.
     */
    private static int parseInt(String value, int fallback) {
        try { return Integer.parseInt(value); } catch (Exception ignored) { return fallback; }
    }

    /**
     * The command runs from an argument array with no shell, so no argument is parsed as shell
     * syntax. Standard error is merged into standard output. The exit code is not checked, so
     * callers judge success from the text.
     */
    private static String runFixed(String[] command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Output is drained on a separate thread so the child cannot block on a full pipe while
        // `waitFor` is pending.
        Thread reader = new Thread(() -> {
            try (InputStream in = p.getInputStream()) {
                byte[] b = new byte[8192];
                int read;
                while ((read = in.read(b)) > 0) synchronized (out) {
                    // At most 1200000 bytes are kept; later bytes are read and dropped so the
                    // child can finish. For example, at size 1199000 a read of 8192 bytes stores
                    // only 1000.
                    if (out.size() < 1200000) out.write(b, 0, Math.min(read, 1200000 - out.size()));
                }
            } catch (Exception ignored) {}
        }, "control-bridge-command-output");
        reader.start();
        // A command still running after 12 seconds is killed, and the op fails with a timeout
        // error.
        if (!p.waitFor(12, TimeUnit.SECONDS)) { p.destroyForcibly(); throw new Exception("The fixed allowlisted command timed out."); }
        // Gives the reader up to one second to copy the last output. The lock below guards against
        // it still writing if that wait ran out.
        reader.join(1000);
        // Decoded as UTF-8; if the byte cap falls inside a multi-byte character, that character
        // decodes as a replacement character.
        synchronized (out) { return new String(out.toByteArray(), StandardCharsets.UTF_8); }
    }

    private static String filterLog(String txt, String query, int max) {
        // Clamps the line limit to 25–500. For example, maxLines 1000 becomes 500, and maxLines 10
        // becomes 25.
        int limit = Math.max(25, Math.min(500, max));
        String q = query == null ? "" : query.trim().toLowerCase();
        String[] lines = txt.split("\\n"); List<String> kept = new ArrayList<>();
        // Matching ignores case, and an empty or blank query keeps every line.
        for (String line : lines) if (q.isEmpty() || line.toLowerCase().contains(q)) kept.add(line);
        StringBuilder b = new StringBuilder();
        // Starts at the first of the last `limit` kept lines. For example, with 900 matches and a
        // limit of 400, it starts at index 500.
        for (int i = Math.max(0, kept.size() - limit); i < kept.size(); i++) { if (b.length() > 0) b.append('\n'); b.append(kept.get(i)); }
        return b.toString();
    }

    /**
     * Keeps the tail: a 400000-character text loses its first 50000 characters. Null becomes an
     * empty string.
     */
    private static String cap(String value) { return value == null ? "" : (value.length() <= MAX_OUTPUT_CHARS ? value : value.substring(value.length() - MAX_OUTPUT_CHARS)); }
    /**
     * Reads one request line, but never more than MAX_REQUEST_CHARS + 1 characters of it, so an
     * endless line is refused as too large instead of filling memory. Null at end of stream.
     */
    private static String readLine(InputStream input) throws Exception {
        // A new reader is made per call; each connection carries only one request, so any bytes
        // buffered after the newline are discarded.
        BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
        StringBuilder line = new StringBuilder();
        int c = 0;
        while (line.length() <= MAX_REQUEST_CHARS && (c = reader.read()) != -1 && c != '\n') line.append((char) c);
        // An empty line ended by a newline returns "" rather than null, and then fails as invalid
        // JSON.
        return line.length() == 0 && c == -1 ? null : line.toString();
    }
    /**
     * Each reply is terminated by a newline and flushed, because the socket closes right after
     * this call.
     */
    private static void writeLine(OutputStream output, String text) throws Exception { output.write((text + "\n").getBytes(StandardCharsets.UTF_8)); output.flush(); }
    /**
     * Errors from `JSONObject.put` are ignored, so a reply is still returned without that field.
     */
    private static void put(JSONObject target, String key, Object value) { try { target.put(key, value); } catch (Exception ignored) {} }
}
