/*
 * Builds a scrollable control screen in code, where each button gathers a target package and a
 * choice through dialogs and then hands a deferred BridgeControl call to confirm. confirm shows
 * either a one-tap dialog or a press-and-hold dialog, and only on approval passes the call to
 * runCall. runCall runs the call on a worker thread and posts the result back through the
 * main-thread Handler. It then re-pings the bridge and refreshes the target summary. packageInput
 * is the single shared source of the target, read fresh at each click, and output always shows the
 * most recent call's result.
 */
package app.control.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

/** Governed deep controls. Every action here asks first, names its target, and
 *  runs only through BridgeControl. */
public class DeepControlActivity extends Activity {

    /**
     * Shows the title and outcome of the most recent bridge call; runCall writes it twice, first
     * "Working…" and then the result.
     */
    private TextView output;
    /**
     * Written only from ping's posted runnable, so it reflects the last completed ping, not one
     * still in flight.
     */
    private TextView bridgeStatus;
    /**
     * Every per-app action reads its target from here at click time via targetPackage, so editing
     * the text retargets later actions without any other state changing.
     */
    private EditText packageInput;
    /**
     * Rewritten by refreshTarget on resume, after picking, on "Use typed package", and after each
     * bridge call.
     */
    private TextView targetStatus;
    /**
     * Prefilled in onCreate; read and trimmed only when "Set filtered DNS" is tapped.
     */
    private EditText dnsInput;
    /**
     * Bound to the main looper so worker threads can post view updates, and also used to schedule
     * and cancel the three-second hold in confirm.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * Views are created here and assigned to fields before onResume runs, which relies on them
     * being non-null.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Ui.BG);
        LinearLayout root = Ui.column(this);
        int pad = Ui.dp(this, 18);
        // Top padding is 18dp and bottom padding is 24dp, so the last section has extra room at
        // the end of the scroll.
        root.setPadding(pad, Ui.dp(this, 18), pad, Ui.dp(this, 24));
        scroll.addView(root);
        setContentView(scroll);
        root.addView(Ui.screenTitle(this, "Deep controls"));

        bridgeStatus = Ui.text(this, "Checking the bridge…", 15, Ui.ACCENT);
        root.addView(bridgeStatus, Ui.wrap(0, 4, 0, 0, this));
        root.addView(Ui.body(this,
                "These are governed writes, not a shell. Each one asks first, names its target, "
            + "is checked against a refuse-list, and is written to the audit log. If the bridge "
            + "is off, attempts are still audited and nothing changes."));

        root.addView(Ui.sectionLabel(this, "Target app"));
        packageInput = Ui.input(this, "Package name, e.g. com.example.app");
        root.addView(packageInput);
        LinearLayout pick = Ui.row(this);
        Button browse = Ui.smallButton(this, "Pick a launchable app");
        browse.setOnClickListener(v -> pickApp());
        pick.addView(browse);
        Button useTyped = Ui.smallButton(this, "Use typed package");
        useTyped.setOnClickListener(v -> refreshTarget());
        pick.addView(useTyped);
        root.addView(pick);
        targetStatus = Ui.body(this, "No target selected.");
        root.addView(targetStatus);

        root.addView(Ui.sectionLabel(this, "Permissions"));
        LinearLayout perm = Ui.row(this);
        Button grant = Ui.smallButton(this, "Grant…");
        grant.setOnClickListener(v -> choosePermission(true));
        perm.addView(grant);
        Button revoke = Ui.smallButton(this, "Revoke…");
        revoke.setOnClickListener(v -> choosePermission(false));
        perm.addView(revoke);
        root.addView(perm);

        root.addView(Ui.sectionLabel(this, "AppOps"));
        Button appOp = Ui.button(this, "Set an AppOp…", false);
        appOp.setOnClickListener(v -> chooseAppOp());
        root.addView(appOp, Ui.wrap(0, 6, 0, 0, this));
        root.addView(Ui.body(this,
                "AppOps is Android's per-capability policy layer: camera, mic, location, "
              + "notifications, and more can be allowed, ignored, or denied."));

        root.addView(Ui.sectionLabel(this, "App state"));
        LinearLayout state = Ui.row(this);
        Button stop = Ui.smallButton(this, "Force-stop");
        stop.setOnClickListener(v -> {
            // The package is read when the button is tapped, and the lambda captures that value,
            // so editing the field while the dialog is open does not change the pending call.
            String pkg = targetPackage();
            if (pkg == null) return;
            confirm(false, "Force-stop " + targetName(pkg) + "?",
                "This stops the app now. It can be opened again normally.",
                "Force-stop", () -> BridgeControl.forceStop(this, BridgeControl.ORIGIN_UI, pkg));
        });
        state.addView(stop);
        Button toggle = Ui.smallButton(this, "Disable / enable…");
        toggle.setOnClickListener(v -> toggleEnabled());
        state.addView(toggle);
        root.addView(state);
        Button clear = Ui.button(this, "Clear app data…", false);
        clear.setOnClickListener(v -> {
            String pkg = targetPackage();
            if (pkg == null) return;
            // The first argument is true, so clearing data always needs the press-and-hold
            // confirmation, unlike force-stop.
            confirm(true, "Clear all data for " + targetName(pkg) + "?",
                "DESTRUCTIVE: this deletes the app's accounts, settings, files, and sign-ins "
              + "stored on this phone. It cannot be undone.",
                "Clear data", () -> BridgeControl.clearAppData(this, BridgeControl.ORIGIN_UI, pkg));
        });
        root.addView(clear, Ui.wrap(0, 6, 0, 0, this));

        root.addView(Ui.sectionLabel(this, "Background policy"));
        LinearLayout policy = Ui.row(this);
        Button restrict = Ui.smallButton(this, "Restrict background data");
        restrict.setOnClickListener(v -> {
            String pkg = targetPackage();
            if (pkg == null) return;
            // The final false means restrict and the final true on the Allow button means allow;
            // both go through the same setBackgroundData call.
            confirm(false, "Restrict background data for " + targetName(pkg) + "?",
                "Android netpolicy will put this app's UID on the restrict-background blacklist.",
                "Restrict", () -> BridgeControl.setBackgroundData(this, BridgeControl.ORIGIN_UI, pkg, false));
        });
        policy.addView(restrict);
        Button allow = Ui.smallButton(this, "Allow background data");
        allow.setOnClickListener(v -> {
            String pkg = targetPackage();
            if (pkg == null) return;
            confirm(false, "Allow background data for " + targetName(pkg) + "?",
                "Android netpolicy will remove this app's UID from the restrict-background blacklist.",
                "Allow", () -> BridgeControl.setBackgroundData(this, BridgeControl.ORIGIN_UI, pkg, true));
        });
        policy.addView(allow);
        root.addView(policy);
        LinearLayout doze = Ui.row(this);
        Button exempt = Ui.smallButton(this, "Exempt from Doze");
        exempt.setOnClickListener(v -> {
            String pkg = targetPackage();
            if (pkg == null) return;
            // Passing true adds the app to the whitelist, and the matching Remove button passes
            // false.
            confirm(false, "Exempt " + targetName(pkg) + " from Doze battery limits?",
                "The app is added to Android's device-idle whitelist.", "Exempt",
                () -> BridgeControl.setDeviceIdleWhitelist(this, BridgeControl.ORIGIN_UI, pkg, true));
        });
        doze.addView(exempt);
        Button restore = Ui.smallButton(this, "Remove Doze exemption");
        restore.setOnClickListener(v -> {
            String pkg = targetPackage();
            if (pkg == null) return;
            confirm(false, "Remove the Doze exemption for " + targetName(pkg) + "?",
                "Normal Android battery optimization will apply again.", "Remove",
                () -> BridgeControl.setDeviceIdleWhitelist(this, BridgeControl.ORIGIN_UI, pkg, false));
        });
        doze.addView(restore);
        root.addView(doze);

        root.addView(Ui.sectionLabel(this, "Private DNS"));
        dnsInput = Ui.input(this, "Filtering resolver hostname");
        dnsInput.setText(BridgeControl.FILTER_DNS_HOSTNAME);
        root.addView(dnsInput);
        LinearLayout dns = Ui.row(this);
        Button setDns = Ui.smallButton(this, "Set filtered DNS");
        setDns.setOnClickListener(v -> {
            // Unlike the per-app actions, this does not go through targetPackage; the hostname is
            // whatever the field holds, trimmed, when the button is tapped.
            String host = dnsInput.getText().toString().trim();
            confirm(false, "Set Private DNS to " + host + "?",
                "The bridge writes Android's global Private DNS mode and hostname directly.",
                "Set DNS", () -> BridgeControl.setPrivateDns(this, BridgeControl.ORIGIN_UI, "hostname", host));
        });
        dns.addView(setDns);
        Button autoDns = Ui.smallButton(this, "Automatic");
        // The automatic and off modes pass an empty hostname, since only the "hostname" mode uses
        // one.
        autoDns.setOnClickListener(v -> confirm(false, "Set Private DNS to Automatic?",
            "Android will use opportunistic Private DNS where the network offers it.",
            "Set automatic", () -> BridgeControl.setPrivateDns(this, BridgeControl.ORIGIN_UI, "opportunistic", "")));
        dns.addView(autoDns);
        Button offDns = Ui.smallButton(this, "Off");
        offDns.setOnClickListener(v -> confirm(false, "Turn Private DNS off?",
            "Lookups return to the network's normal resolvers.", "Turn off",
            () -> BridgeControl.setPrivateDns(this, BridgeControl.ORIGIN_UI, "off", "")));
        dns.addView(offDns);
        root.addView(dns);

        root.addView(Ui.sectionLabel(this, "Launcher system setting"));
        Button timeout = Ui.button(this, "Set screen timeout…", false);
        // The millisecond value is chosen inside chooseTimeout, not here.
        timeout.setOnClickListener(v -> chooseTimeout());
        root.addView(timeout, Ui.wrap(0, 6, 0, 0, this));
        root.addView(Ui.body(this,
            "Only two plain system settings are exposed through the bridge: screen timeout "
          + "and font scale. There is no arbitrary settings endpoint. Font scale is available "
          + "to the bridge allowlist; screen timeout is shown here."));

        root.addView(Ui.sectionLabel(this, "Result"));
        output = Ui.body(this, "No control has been run yet.");
        root.addView(output);
    }

    /**
     * Runs each time the screen returns to the foreground, so bridge status and target details
     * reflect changes made while it was hidden.
     */
    @Override protected void onResume() {
        super.onResume();
        ping();
        refreshTarget();
    }

    /**
     * The ping runs on its own thread named "control-ping" so the bridge round trip does not block
     * the UI, and the label is set only through the ui handler.
     */
    private void ping() {
        new Thread(() -> {
            ShellBridgeClient.Response r = ShellBridgeClient.ping(this);
            // r.ok picks the message; the success text includes the UID the bridge reports.
            ui.post(() -> bridgeStatus.setText(r.ok
                ? "Bridge on — shell UID " + r.bridgeUid + ", governed allowlist v2."
                : "Deep view is off — tap to restart (needed after each reboot)."));
        }, "control-ping").start();
    }

    /**
     * The app list is loaded on the calling thread, and labels is built in the same order as apps,
     * so the dialog's which index maps straight back to apps.get(which).
     */
    private void pickApp() {
        List<InstalledApps.Entry> apps = InstalledApps.all(this);
        String[] labels = new String[apps.size()];
        for (int i = 0; i < apps.size(); i++)
            labels[i] = apps.get(i).label + " · " + apps.get(i).pkg;
        new AlertDialog.Builder(this)
            .setTitle("Choose target app")
            .setItems(labels, (d, which) -> {
                // Writing the package into the input makes it the target for every later action,
                // and refreshTarget updates the summary straight away.
                packageInput.setText(apps.get(which).pkg);
                refreshTarget();
            })
            .setNegativeButton("Cancel", null).show();
    }

    /** The typed target package, or null (after a toast) when none is set. */
    private String targetPackage() {
        String pkg = packageInput.getText().toString().trim();
        if (pkg.isEmpty()) {
            Toast.makeText(this, "Choose or type a target package first.", Toast.LENGTH_LONG).show();
            return null;
        }
        return pkg;
    }

    /**
     * Shows the app label followed by the package in parentheses, for example "Notes
     * (com.example.notes)".
     */
    private String targetName(String pkg) {
        return InstalledApps.label(this, pkg) + " (" + pkg + ")";
    }

    /**
     * An empty field shows "No target selected." without touching the package manager.
     */
    private void refreshTarget() {
        String pkg = packageInput.getText().toString().trim();
        if (pkg.isEmpty()) {
            targetStatus.setText("No target selected.");
            return;
        }
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(pkg, 0);
            int setting = getPackageManager().getApplicationEnabledSetting(pkg);
            // Any state other than the three disabled ones, including the default state, is
            // reported as enabled.
            boolean enabled = setting != PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                && setting != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
                && setting != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED;
            boolean system = (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            targetStatus.setText(targetName(pkg)
                + "\n" + (system ? "System app" : "User app")
                + " · currently " + (enabled ? "enabled" : "disabled")
                + (BridgeControl.REFUSE_ALL.contains(pkg)
                    ? "\nProtected by the bridge refuse-list." : ""));
        } catch (Exception e) {
            targetStatus.setText("That package is not installed on this phone.");
        }
    }

    /**
     * The same method serves Grant and Revoke, and the grant flag picks the wording and the
     * BridgeControl call.
     */
    private void choosePermission(boolean grant) {
        String pkg = targetPackage();
        if (pkg == null) return;
        new AlertDialog.Builder(this)
            .setTitle((grant ? "Grant" : "Revoke") + " which permission?")
            .setItems(BridgeControl.PERMISSION_LABELS, (d, which) -> {
                // PERMISSIONS and PERMISSION_LABELS are read with the same index, so entry i of
                // the labels must name entry i of the permissions.
                String permission = BridgeControl.PERMISSIONS[which];
                confirm(false,
                    (grant ? "Grant " : "Revoke ") + BridgeControl.PERMISSION_LABELS[which]
                        + (grant ? " to " : " from ") + targetName(pkg) + "?",
                    "The bridge will ask Android's package manager to "
                        + (grant ? "grant" : "revoke") + " " + permission + ".",
                    grant ? "Grant" : "Revoke",
                    () -> grant
                        ? BridgeControl.grantPermission(this, BridgeControl.ORIGIN_UI, pkg, permission)
                        : BridgeControl.revokePermission(this, BridgeControl.ORIGIN_UI, pkg, permission));
            })
            .setNegativeButton("Cancel", null).show();
    }

    /**
     * Uses two nested dialogs: the first picks the operation and captures op, the second picks the
     * mode, and only then is confirmation asked.
     */
    private void chooseAppOp() {
        String pkg = targetPackage();
        if (pkg == null) return;
        new AlertDialog.Builder(this)
            .setTitle("Set which AppOp for " + targetName(pkg) + "?")
            .setItems(BridgeControl.APP_OP_LABELS, (d, which) -> {
                String op = BridgeControl.APP_OPS[which];
                new AlertDialog.Builder(this)
                    .setTitle("Mode for " + BridgeControl.APP_OP_LABELS[which])
                    .setItems(BridgeControl.APP_OP_MODES, (modeDialog, modeIndex) -> {
                        // The APP_OP_MODES entry serves both as the text shown and as the value
                        // sent to setAppOp.
                        String mode = BridgeControl.APP_OP_MODES[modeIndex];
                        confirm(false,
                            "Set " + BridgeControl.APP_OP_LABELS[which] + " to " + mode
                                + " for " + targetName(pkg) + "?",
                            "The bridge writes this one AppOp policy only.", "Set AppOp",
                            () -> BridgeControl.setAppOp(this, BridgeControl.ORIGIN_UI, pkg, op, mode));
                    })
                    .setNegativeButton("Cancel", null).show();
            })
            .setNegativeButton("Cancel", null).show();
    }

    /**
     * The current state is read at click time, so the button always offers the opposite of what
     * Android reports right now.
     */
    private void toggleEnabled() {
        String pkg = targetPackage();
        if (pkg == null) return;
        try {
            int state = getPackageManager().getApplicationEnabledSetting(pkg);
            // Enable when the app is currently disabled, otherwise disable it.
            boolean enable = state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED ||
                    state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER ||
                    state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED;
            ApplicationInfo info = getPackageManager().getApplicationInfo(pkg, 0);
            boolean system = (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            // Strong confirmation applies only when disabling, and only for system apps or
            // packages in REFUSE_DESTRUCTIVE. For example, a system app in the default state gives
            // enable false and strong true, so it needs the hold; enabling is always one tap.
            boolean strong = !enable && (system || BridgeControl.REFUSE_DESTRUCTIVE.contains(pkg));
            confirm(strong,
                (enable ? "Enable " : "Disable ") + targetName(pkg) + "?",
                enable ? "The app becomes available to open and run again." :
                    "The app is disabled: it cannot run until re-enabled. Its data is not deleted.",
                enable ? "Enable" : "Disable",
                () -> BridgeControl.setAppEnabled(this, BridgeControl.ORIGIN_UI, pkg, enable));
        } catch (Exception e) {
            // The lookups throw for an unknown package, so no dialog opens in that case.
            Toast.makeText(this, "That package is not installed.", Toast.LENGTH_LONG).show();
        }
    }

    private void chooseTimeout() {
        // labels and values are parallel arrays, and values are milliseconds as strings, for
        // example "2 minutes" maps to 2 × 60 × 1000 = "120000".
        String[] labels = {"30 seconds", "1 minute", "2 minutes", "5 minutes", "10 minutes", "30 minutes"};
        String[] values = {"30000", "60000", "120000", "300000", "600000", "1800000"};
        new AlertDialog.Builder(this)
            .setTitle("Screen timeout")
            .setItems(labels, (d, which) -> confirm(false, "Set the screen timeout to " + labels[which] + "?",
                "This is the one named system setting exposed on this screen.", "Set timeout",
                () -> BridgeControl.setLauncherSetting(this, BridgeControl.ORIGIN_UI, "screen_off_timeout", values[which])))
            .setNegativeButton("Cancel", null).show();
    }

    /** Ordinary action: one tap. Strong action: press-and-hold for three seconds. */
    private void confirm(boolean strong, String title, String consequence, String action, BridgeCall call) {
        // The ordinary path is a one-tap dialog where the positive button runs the call and Cancel
        // does nothing; the call never runs before the user chooses.
        if (!strong) {
            new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(consequence + "\n\nThis attempt will be written to the audit log.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton(action, (d, w) -> runCall(title, call))
                .show();
            return;
        }
        // The strong path builds its own layout because a press-and-hold cannot be a standard
        // dialog button; the button has no click listener, so a short tap confirms nothing.
        LinearLayout hold = Ui.column(this);
        int pad = Ui.dp(this, 18);
        hold.setPadding(pad, pad, pad, pad);
        hold.addView(Ui.body(this, consequence
            + "\n\nStrong confirmation: press and hold the button below for 3 seconds. "
            + "This attempt will be written to the audit log."));
        Button button = Ui.button(this, "Press and hold to confirm", false);
        hold.addView(button, Ui.wrap(0, 14, 0, 0, this));
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle(title).setView(hold).setNegativeButton("Cancel", null).create();
        // Dismisses before running so the dialog is gone before the result appears, and the same
        // Runnable instance is used both to schedule and to cancel.
        Runnable execute = () -> {
            dialog.dismiss();
            runCall(title, call);
        };
        button.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                button.setText("Keep holding…");
                // Pressing schedules the action 3000 ms later on the ui handler, and returning
                // true claims the gesture so the later up or cancel event reaches this listener.
                ui.postDelayed(execute, 3000);
                return true;
            }
            if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL) {
                // Releasing or cancelling removes the pending Runnable, so letting go before three
                // seconds runs nothing and the label resets for another try.
                ui.removeCallbacks(execute);
                button.setText("Press and hold to confirm");
                return true;
            }
            // Other actions, such as movement during the hold, are not consumed and leave the
            // timer running.
            return false;
        });
        dialog.show();
    }

    /**
     * A deferred bridge action that returns a Response; runCall invokes it only on a worker
     * thread, never on the UI thread.
     */
    private interface BridgeCall { ShellBridgeClient.Response run(); }

    private void runCall(String title, BridgeCall call) {
        // Shows the action title with "Working…" at once, so the result area changes before the
        // possibly slow bridge call returns.
        output.setText(title + "\n\nWorking…");
        new Thread(() -> {
            // The call runs on its own thread named "bridge-control"; each confirmed action starts
            // a new thread.
            ShellBridgeClient.Response response = call.run();
            ui.post(() -> {
                output.setText(title + "\n\n"
                    + (response.ok ? response.text : "Refused / failed: " + response.error));
                // Re-pinging and refreshing after each call lets the bridge label and target
                // summary, such as enabled or disabled, reflect the change that was just made.
                ping();
                refreshTarget();
            });
        }, "bridge-control").start();
    }
}
