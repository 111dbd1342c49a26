package app.control.launcher;

import android.content.Context;

import java.net.InetAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Starts Control's shell bridge with no computer: pairs with the phone's wireless debugging once,
 * then finds its ADB service over mDNS, runs the bridge starter in an ADB shell and waits for the
 * bridge to answer. Each call returns at once and works on its own thread.
 */
public final class AdbStarter {
    private static final long FIND_TIMEOUT_S = 20;
    private static final int SHELL_TIMEOUT_MS = 10_000;

    public interface Callback {
        void onStatus(String msg);
        void onDone(boolean ok, String msg);
    }

    public interface DiagnoseCallback {
        void onStatus(String msg);
        void onDone(String text);
    }

    private AdbStarter() {}

    /** Pairs with the code shown by Wireless debugging, then brings the bridge up. */
    public static void pair(Context context, String code, Callback cb) {
        Context ctx = context.getApplicationContext();
        new Thread(() -> {
            cb.onStatus("Looking for the phone's pairing service…");
            Found svc = find(ctx, AdbMdns.TYPE_PAIRING);
            if (svc.error != null) { cb.onDone(false, svc.error); return; }
            cb.onStatus("Found the pairing service on port " + svc.port + ".");
            AdbPairing.Result r = AdbPairing.pair(ctx, svc.host, svc.port, code,
                    (stage, ok, detail) -> cb.onStatus((ok ? "✓ " : "✗ ") + stage + " — " + detail));
            if (!r.success) {
                cb.onDone(false, "Pairing stopped at “" + r.failedStage + "”: " + r.error);
                return;
            }
            Prefs.get(ctx).edit().putBoolean(Prefs.KEY_ADB_PAIRED, true).apply();
            OwnLog.log(ctx, "Deep view", "Paired with wireless debugging");
            cb.onStatus("Paired. Starting the bridge…");
            start(ctx, cb);
        }, "adb-pair").start();
    }

    /** Runs the bridge starter over the paired ADB connection. */
    public static void restartBridge(Context context, Callback cb) {
        Context ctx = context.getApplicationContext();
        new Thread(() -> start(ctx, cb), "adb-restart").start();
    }

    /** Read-only checks over the ADB shell: Android version, the bridge process, its log's tail. */
    public static void diagnose(Context context, DiagnoseCallback cb) {
        Context ctx = context.getApplicationContext();
        new Thread(() -> {
            cb.onStatus("Looking for the phone's ADB service…");
            Found svc = find(ctx, AdbMdns.TYPE_CONNECT);
            if (svc.error != null) { cb.onDone("ADB service: " + svc.error); return; }
            StringBuilder out = new StringBuilder();
            String[][] checks = {
                    {"Android version", "getprop ro.build.version.release; getprop ro.build.version.sdk"},
                    {"Bridge process", "ps -A -o PID,USER,ARGS | grep ShellBridgeMain | grep -v grep || echo 'not running'"},
                    {"Bridge log (last 30 lines)", "tail -n 30 /data/local/tmp/control-bridge.log 2>&1"}};
            for (String[] check : checks) {
                cb.onStatus("Checking: " + check[0] + "…");
                AdbClient.Result r = AdbClient.runShell(ctx, svc.host, svc.port, check[1], SHELL_TIMEOUT_MS);
                out.append("== ").append(check[0]).append('\n')
                        .append(r.authorized ? r.output.trim() : "failed: " + r.error).append("\n\n");
            }
            cb.onDone(out.toString().trim());
        }, "adb-diagnose").start();
    }

    private static void start(Context ctx, Callback cb) {
        cb.onStatus("Looking for the phone's ADB service…");
        Found svc = find(ctx, AdbMdns.TYPE_CONNECT);
        if (svc.error != null) { cb.onDone(false, svc.error); return; }
        cb.onStatus("Running the bridge starter over ADB…");
        AdbClient.Result r = AdbClient.runShell(ctx, svc.host, svc.port,
                ShellBridgeClient.shellStarterCommand(ctx), SHELL_TIMEOUT_MS);
        if (!r.connected || !r.authorized) {
            cb.onDone(false, "ADB refused the starter: " + (r.error.isEmpty() ? "not authorized" : r.error));
            return;
        }
        cb.onStatus("Starter sent. Waiting for the bridge to answer…");
        for (int i = 0; i < 40; i++) {
            ShellBridgeClient.Response ping = ShellBridgeClient.ping(ctx);
            if (ping.ok) {
                OwnLog.log(ctx, "Deep view", "Bridge started over ADB");
                cb.onDone(true, "Bridge is up (uid " + ping.bridgeUid + ", pid " + ping.bridgePid + ").");
                return;
            }
            try { Thread.sleep(250); } catch (InterruptedException e) { break; }
        }
        cb.onDone(false, "The starter ran but the bridge did not answer. Try Diagnose.");
    }

    private static final class Found {
        InetAddress host;
        int port;
        String error;
    }

    /** The first service of this type that mDNS resolves, or an error. */
    private static Found find(Context ctx, String type) {
        Found f = new Found();
        CountDownLatch done = new CountDownLatch(1);
        AdbMdns.Session session = AdbMdns.discover(ctx, type, new AdbMdns.Callback() {
            @Override public void onFound(InetAddress host, int port, String serviceName) {
                f.host = host;
                f.port = port;
                done.countDown();
            }
            @Override public void onError(String message) {
                f.error = message;
                done.countDown();
            }
        });
        try {
            if (!done.await(FIND_TIMEOUT_S, TimeUnit.SECONDS))
                f.error = "No " + type + " service found. Is Wireless debugging on?";
        } catch (InterruptedException e) {
            f.error = "Interrupted.";
        }
        session.stop();
        return f;
    }
}
