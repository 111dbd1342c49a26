/*
 * Builds, entirely in code, one scrolling screen for checking, starting and pairing a shell bridge
 * and for running a few fixed reads through it. Every bridge or ADB call runs off the main thread,
 * and its result comes back through runOnUiThread before any view is touched. The status line is
 * refreshed by ping after onResume, after a restart or pairing finishes, and when Check again is
 * tapped. The read buttons pass a lambda to runAsync, which hands the Response to showResult for
 * the output block. Restart and diagnose add lines to the shared pairing/start log through
 * appendStartLog; pairing resets that log and appends to it directly.
 */
package app.control.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

// Control's deep view: starting and pairing Control's own shell bridge, and
// fixed reads through it. The buttons send fixed operation names; the one
// text field is only a log filter or an AppOps package name.
public class DeepViewActivity extends Activity {

    /**
     * Top status line, rewritten by ping and by every showResult, so it always reflects the latest
     * bridge contact.
     */
    private TextView status;
    /**
     * Shows the starter command; its text is regenerated in onResume as well as at creation.
     */
    private TextView commandView;
    /**
     * Single shared field, read at click time as either the log substring filter or the AppOps
     * package name.
     */
    private EditText input;
    /**
     * Result block for the read buttons and for diagnose output; it is assigned near the end of
     * onCreate, after the listeners that use it are created.
     */
    private TextView output;
    /**
     * Shows pairing state, the key fingerprint and progress messages from the restart, pairing and
     * diagnose flows.
     */
    private TextView adbStatus;
    /**
     * Accumulating log for restart and pairing attempts, starting from a placeholder sentence that
     * appendStartLog detects.
     */
    private TextView pairLog;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);

        // The column sits inside a ScrollView because the page holds many long explanatory blocks
        // plus output that can run to tens of thousands of characters.
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Ui.BG);
        LinearLayout page = Ui.column(this);
        int pad = Ui.dp(this, 18);
        page.setPadding(pad, Ui.dp(this, 18), pad, Ui.dp(this, 24));
        scroll.addView(page);
        setContentView(scroll);

        page.addView(Ui.screenTitle(this, "Deep view"));
        status = Ui.text(this, "Checking the bridge…", 16, Ui.ACCENT);
        page.addView(status, Ui.wrap(0, 6, 0, 0, this));

        page.addView(Ui.body(this,
            "Deep view uses Control's own shell bridge — a separate process started through adb so it runs as Android's shell user. It exposes fixed reads plus a governed control set, and only Control can ask it for them."));

        Button governed = Ui.button(this,
            "Governed controls (permissions, AppOps, apps, DNS)", true);
        governed.setOnClickListener(v ->
            startActivity(new Intent(this,
                DeepControlActivity.class)));
        page.addView(governed, Ui.wrap(0, 10, 0, 0, this));

        page.addView(Ui.body(this,
            "A shell process does not survive reboot. After every reboot, start it again. No root is required when adb starts it."));

        page.addView(Ui.sectionLabel(this, "Start or restart — from a computer"));
        page.addView(Ui.body(this,
            "The always-works path: connect the phone to a computer with USB or wireless adb, then run this one line. It starts the code already inside Control's APK; nothing else is installed."));

        // This is the initial text; onResume sets it again on every return to the screen.
        commandView = Ui.text(this, ShellBridgeClient.starterCommand(this), 12, Ui.TEXT);
        commandView.setTextIsSelectable(true);
        commandView.setTypeface(Typeface.MONOSPACE);
        commandView.setBackgroundColor(Ui.SURFACE);
        commandView.setPadding(pad, Ui.dp(this, 10), pad, Ui.dp(this, 10));
        page.addView(commandView, Ui.wrap(0, 8, 0, 0, this));

        LinearLayout row = Ui.row(this);
        Button copy = Ui.smallButton(this, "Copy starter command");
        copy.setOnClickListener(v -> copyStarter());
        row.addView(copy);
        Button refresh = Ui.smallButton(this, "Check again");
        refresh.setOnClickListener(v -> ping());
        row.addView(refresh);
        page.addView(row);

        // --- No-computer start: Control debugging its own phone ---
        page.addView(Ui.sectionLabel(this, "Start Deep view from this phone (no computer)"));
        page.addView(Ui.body(this,
            "Android 11+ lets the phone debug itself over Wi-Fi. The one-time setup pairs Control's own ADB key with the phone; after that, each reboot is just: turn Wireless debugging on and tap Restart below — no code, no computer.\n\n" +
            "1. Developer options → Wireless debugging → turn it ON.\n" +
            "2. Tap “Pair device with pairing code” there.\n" +
            "3. Come back here and type the 6-digit code.\n\n" +
            "Pairing is real in this build: Control runs the same handshake a computer runs (see “How pairing works” below), the phone stores Control's key, and from then on each reboot is just step 1 + Restart — no code, no computer. The computer starter above also always works."));
        adbStatus = Ui.text(this, "", 14, Ui.ACCENT);
        page.addView(adbStatus, Ui.wrap(0, 8, 0, 0, this));

        Button restart = Ui.button(this, "Restart deep view (no computer)", true);
        // Each callback switches to the main thread with runOnUiThread before touching views, so
        // correctness does not depend on which thread AdbStarter calls back from.
        restart.setOnClickListener(v -> {
            adbStatus.setText("Working…");
            appendStartLog("— Restart deep view —");
            AdbStarter.restartBridge(this, new AdbStarter.Callback() {
                public void onStatus(String msg) {
                    runOnUiThread(() -> { adbStatus.setText(msg); appendStartLog(msg); });
                }
                // On both success and failure, the pairing state is re-read and the bridge pinged,
                // so both status lines show the outcome of this attempt.
                public void onDone(boolean ok, String msg) {
                    runOnUiThread(() -> {
                        adbStatus.setText(msg);
                        appendStartLog(ok ? "✓ Bridge is up." : "✗ " + msg);
                        refreshAdbStates();
                        ping();
                    });
                }
            });
        });
        page.addView(restart, Ui.wrap(0, 8, 0, 0, this));

        Button pair = Ui.button(this, "Enter pairing code", false);
        pair.setOnClickListener(v -> pairingDialog());
        page.addView(pair, Ui.wrap(0, 8, 0, 0, this));

        Button diag = Ui.button(this, "Diagnose (bridge won't start)", false);
        // This listener refers to output, which is assigned later in onCreate; that works because
        // a click can only happen after onCreate has returned.
        diag.setOnClickListener(v -> {
            adbStatus.setText("Diagnosing…");
            output.setText("Running read-only diagnostics over ADB…");
            AdbStarter.diagnose(this, new AdbStarter.DiagnoseCallback() {
                public void onStatus(String msg) {
                    runOnUiThread(() -> adbStatus.setText(msg));
                }
                public void onDone(String text) {
                    runOnUiThread(() -> {
                        adbStatus.setText("Diagnose finished — results below, verbatim."
                            + " Read them back or screenshot them.");
                        // The full diagnose text goes to the output block; the start log only gets
                        // a one-line pointer to it.
                        output.setText("Diagnose — bridge start\n\n" + text);
                        appendStartLog("Diagnose ran — full output in the Look block below.");
                    });
                }
            });
        });
        page.addView(diag, Ui.wrap(0, 8, 0, 0, this));

        page.addView(Ui.body(this,
            "Diagnose runs only read-only checks over the ADB shell channel: " +
            "the tail of the bridge's log file (/data/local/tmp/control-bridge.log), " +
            "whether its app_process is alive, and the Android version. " +
            "The output appears verbatim in the output block at the bottom of this screen."));

        page.addView(Ui.body(this,
            "How pairing works: Control speaks the phone's own pairing protocol " +
            "(the AOSP one a computer uses). A TLS 1.3 session is opened with " +
            "Control's stored certificate; the 6-digit code feeds a SPAKE2 " +
            "exchange bound to that session; then Control's public key travels " +
            "to the phone inside encryption keyed by the exchange. A wrong code " +
            "fails the decryption on the phone's side — nothing is stored, and " +
            "the code itself is never stored here either. The log below names " +
            "each stage as it happens; it never shows the code or any key material."));
        page.addView(Ui.sectionLabel(this, "Pairing / start log"));
        pairLog = Ui.text(this, "No pairing or start attempt yet this visit.", 12, Ui.TEXT);
        pairLog.setTypeface(Typeface.MONOSPACE);
        pairLog.setBackgroundColor(Ui.SURFACE);
        pairLog.setPadding(pad, Ui.dp(this, 10), pad, Ui.dp(this, 10));
        page.addView(pairLog, Ui.wrap(0, 4, 0, 0, this));

        page.addView(Ui.body(this,
            "Radio switches (Wi-Fi, Bluetooth, mobile data, NFC, airplane mode) live on the Connections screen — hold anywhere on a launcher page for the circle menu, then Connections. While Deep view is on, the switches there become real; without it, Android keeps radio switches system-only."));

        Button radios = Ui.button(this, "Open Developer options", false);
        // startActivity throws if no activity handles the developer-settings action, and the catch
        // turns that into a toast with the manual path instead of a crash.
        radios.setOnClickListener(v -> {
            try {
                startActivity(new Intent(
                    Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
            } catch (Exception e) {
                Toast.makeText(this,
                    "Open Settings → System → Developer options", Toast.LENGTH_LONG).show();
            }
        });
        page.addView(radios, Ui.wrap(0, 8, 0, 0, this));

        page.addView(Ui.sectionLabel(this, "Look"));
        input = Ui.input(this, "Log search text, or a package for AppOps");
        page.addView(input, Ui.wrap(0, 4, 0, 0, this));

        LinearLayout reads1 = Ui.row(this);
        Button processes = Ui.smallButton(this, "Processes");
        processes.setOnClickListener(v -> runAsync("Processes",
            () -> ShellBridgeClient.processes(this)));
        reads1.addView(processes);
        Button processDetail = Ui.smallButton(this, "Process detail");
        processDetail.setOnClickListener(v -> runAsync("Process detail",
            () -> ShellBridgeClient.processesDetail(this)));
        reads1.addView(processDetail);
        Button services = Ui.smallButton(this, "Running services");
        services.setOnClickListener(v -> runAsync("Running services",
            () -> ShellBridgeClient.services(this)));
        reads1.addView(services);
        page.addView(reads1);

        LinearLayout reads2 = Ui.row(this);
        Button serviceList = Ui.smallButton(this, "System services");
        serviceList.setOnClickListener(v -> runAsync("System services",
            () -> ShellBridgeClient.serviceList(this)));
        reads2.addView(serviceList);
        Button log = Ui.smallButton(this, "Device log");
        // The field is read here on the main thread and captured in the lambda, so the worker
        // thread never touches the EditText.
        log.setOnClickListener(v -> {
            String query = input.getText().toString();
            runAsync("Device log", () -> ShellBridgeClient.logs(this, query, 400));
        });
        reads2.addView(log);
        Button appOps = Ui.smallButton(this, "AppOps");
        appOps.setOnClickListener(v -> {
            // The raw text is passed through as typed, including an empty string; any checking of
            // the package name happens inside ShellBridgeClient.appOps.
            String pkg = input.getText().toString();
            runAsync("AppOps", () -> ShellBridgeClient.appOps(this, pkg));
        });
        reads2.addView(appOps);
        page.addView(reads2);

        page.addView(Ui.body(this,
            "The buttons send only an operation name. For AppOps, the field is a package name and is validated. For the log, the field is only a substring filter applied after a fixed logcat read."));

        // Created after the buttons that write to it; none of their listeners can run before this
        // assignment.
        output = Ui.text(this, "Choose a view above.", 12, Ui.TEXT);
        output.setTypeface(Typeface.MONOSPACE);
        output.setTextIsSelectable(true);
        output.setBackgroundColor(Ui.SURFACE);
        output.setPadding(pad, Ui.dp(this, 10), pad, Ui.dp(this, 10));
        page.addView(output, Ui.wrap(0, 10, 0, 0, this));

        page.addView(Ui.sectionLabel(this, "Security boundary"));
        page.addView(Ui.body(this,
            "Allowlist only: process/service/log/AppOps reads, plus the named "
            + "governed controls on the Deep controls screen (permissions, "
            + "AppOp policy, force-stop, enable/disable, clear data, "
            + "background-data, Doze whitelist, Private DNS, and two named "
            + "launcher settings). No general shell command and no endpoint "
            + "for other apps. The bridge checks Control's app UID on its "
            + "local socket and requires Control's private token. Every "
            + "control attempt is audited."));
    }

    /**
     * Runs on first display and again after returning from any other screen, such as Developer
     * options, so the command, the pairing state and the bridge status are all current.
     */
    @Override
    protected void onResume() {
        super.onResume();
        commandView.setText(ShellBridgeClient.starterCommand(this));
        refreshAdbStates();
        ping();
    }

    /**
     * The paired line is written at once; the fingerprint line is appended later from a background
     * thread to whatever text adbStatus holds when that thread finishes.
     */
    private void refreshAdbStates() {
        // Guards against being called before onCreate has created the view.
        if (adbStatus == null) return;
        // A missing key reads as false, so a fresh install shows the not-paired message.
        boolean paired = Prefs.get(this).getBoolean(Prefs.KEY_ADB_PAIRED, false);
        adbStatus.setText(paired
            ? "ADB key: paired — Restart should reconnect with no code."
            : "ADB key: not paired yet — pair once with the code (below).");
        // the fingerprint is computed off the main thread
        new Thread(() -> {
            String fp = AdbKeyStore.ownFingerprint(this);
            runOnUiThread(() -> {
                // Rechecked inside the posted runnable because it runs later, after the background
                // thread finishes.
                if (adbStatus != null)
                    adbStatus.setText(adbStatus.getText()
                        + "\nControl's ADB key fingerprint: " + fp);
            });
        }, "adb-fingerprint").start();
    }

    /**
     * Replaces the placeholder on the first entry and appends after it. For example, the first
     * Restart turns the placeholder into "— Restart deep view —", and its status messages then
     * follow on new lines.
     */
    private void appendStartLog(String line) {
        if (pairLog == null) return;
        String current = pairLog.getText().toString();
        // Matched by prefix against the placeholder text set in onCreate; if that text changes,
        // the placeholder would stay at the top of the log.
        if (current.startsWith("No pairing or start attempt")) {
            pairLog.setText(line);
        } else {
            pairLog.setText(current + "\n" + line);
        }
    }

    /**
     * The code field accepts only numbers. Input is trimmed and must then be exactly 6 characters,
     * so " 123456 " passes and "12345" only shows a toast. The dialog still closes on Pair in
     * either case.
     */
    private void pairingDialog() {
        final EditText code = Ui.input(this, "6-digit pairing code");
        code.setInputType(InputType.TYPE_CLASS_NUMBER);
        new AlertDialog.Builder(this)
            .setTitle("Pair with this phone")
            .setMessage("Read the code from Developer options → Wireless debugging → " +
                "“Pair device with pairing code”, and type it here. Keep that dialog " +
                "open while Control looks for the pairing service.")
            .setView(code)
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Pair", (dlg, which) -> {
                String typed = code.getText().toString().trim();
                if (typed.length() != 6) {
                    Toast.makeText(this, "The pairing code is 6 digits.",
                        Toast.LENGTH_LONG).show();
                    // Returning here means AdbStarter.pair is never called, so adbStatus and
                    // pairLog are left unchanged.
                    return;
                }
                adbStatus.setText("Pairing attempt started…");
                // A pairing attempt resets the log instead of appending, so its lines start fresh
                // under this heading; later restarts append after them.
                pairLog.setText("Pairing attempt (the code is never logged):");
                AdbStarter.pair(this, typed, new AdbStarter.Callback() {
                    public void onStatus(String msg) {
                        runOnUiThread(() -> {
                            adbStatus.setText(msg);
                            pairLog.setText(pairLog.getText() + "\n" + msg);
                        });
                    }
                    public void onDone(boolean ok, String msg) {
                        runOnUiThread(() -> {
                            adbStatus.setText(msg);
                            pairLog.setText(pairLog.getText() + "\n" +
                                (ok ? "✓ Done — bridge is up." : "✗ Attempt ended — see the last line above."));
                            // As with Restart, both the paired flag and the bridge are rechecked
                            // whether pairing succeeded or failed.
                            refreshAdbStates();
                            ping();
                        });
                    }
                });
            })
            .show();
    }

    /**
     * The clipboard text is built again from ShellBridgeClient.starterCommand rather than read
     * from commandView, although both come from the same call.
     */
    private void copyStarter() {
        ClipboardManager clip = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        clip.setPrimaryClip(ClipData.newPlainText("Control bridge starter",
            ShellBridgeClient.starterCommand(this)));
        Toast.makeText(this, "Starter command copied. Run it from a computer " +
                "connected by adb.", Toast.LENGTH_LONG).show();
    }

    /**
     * The "Checking" text is set at once on the main thread, and the blocking ping runs on its own
     * named thread. Each call starts a new thread, so rapid taps can run several pings at once,
     * with the last to finish setting the status.
     */
    private void ping() {
        status.setText("Checking the bridge…");
        new Thread(() -> {
            ShellBridgeClient.Response r = ShellBridgeClient.ping(this);
            runOnUiThread(() -> {
                if (r.ok) {
                    status.setText("Deep view is on — bridge running as shell UID " +
                        r.bridgeUid + " (PID " + r.bridgePid + ", via " +
                        r.transport + ").");
                    // Only successful pings are recorded with OwnLog; a failure just changes the
                    // status text.
                    OwnLog.log(this, "Deep view",
                        "Bridge ping succeeded as UID " + r.bridgeUid);
                } else {
                    status.setText("Deep view is off — tap to restart " +
                        "(needed after each reboot).");
                }
            });
        }, "bridge-ping").start();
    }

    /**
     * Any exception from the operation is turned into a failed Response with -1 for UID and PID
     * and "none" as transport, so showResult handles it exactly like a bridge failure.
     */
    private void runAsync(String title, Operation op) {
        output.setText("Working…");
        new Thread(() -> {
            ShellBridgeClient.Response r;
            try {
                r = op.call();
            } catch (Exception e) {
                r = new ShellBridgeClient.Response(false,
                    "", e.getMessage(), -1, -1, "none");
            }
            // Copied to a final local because r is assigned in both the try and the catch, and a
            // lambda can only capture an effectively final variable.
            final ShellBridgeClient.Response result = r;
            runOnUiThread(() -> showResult(title, result));
        }, "bridge-operation").start();
    }

    /**
     * A failed read also flips the top status to off, so the status line follows the latest read
     * as well as the latest ping.
     */
    private void showResult(String title, ShellBridgeClient.Response result) {
        if (!result.ok) {
            status.setText("Deep view is off — tap to restart " +
                "(needed after each reboot).");
            output.setText(title + " is unavailable.\n\n" + result.error +
                "\n\nStart the bridge with the command above, then tap Check again.");
            return;
        }
        // Unlike ping, this success line omits the PID and transport.
        status.setText("Deep view is on — bridge running as shell UID " +
            result.bridgeUid + ".");
        String text = result.text;
        // Keeps only the tail. For example, 75,000 characters become substring(15,000), which is
        // characters 15,000 to 74,999, followed by the note.
        if (text.length() > 60000) {
            text = text.substring(text.length() - 60000) +
                "\n\n[Only the last 60,000 characters are shown in this screen.]";
        }
        output.setText(title + "\n\n" + text);
    }

    /**
     * Like Callable but without a checked exception in its signature, so the catch in runAsync
     * sees only unchecked exceptions from the lambdas.
     */
    private interface Operation {
        ShellBridgeClient.Response call();
    }
}
