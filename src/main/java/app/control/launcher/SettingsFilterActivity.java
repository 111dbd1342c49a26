/*
 * Builds the ad filter settings page and holds static helpers that other screens can reuse to
 * switch the local DNS filter on and off. The on state is read from KEY_FILTER_ON: turning off
 * sends ACTION_STOP to DnsVpnService and clears the pref, while turning on first passes
 * VpnService.prepare, which may need a consent screen answered in onActivityResult. The page also
 * saves an IPv4 upstream resolver, opens the bypass app picker, and offers three ways to point
 * system Private DNS at a filtering hostname: copy it, open wireless settings, or let the shell
 * bridge write it.
 */
package app.control.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

public class SettingsFilterActivity extends Activity {
    /**
     * Request code for the VPN consent screen; any host calling toggleFilter must route this same
     * code to onVpnResult.
     */
    private static final int REQ_VPN = 7001;
    /**
     * Alias of the bridge's filter hostname, so the text shown, the copied text and the bridge's
     * write all use one value.
     */
    static final String RECOMMENDED_PRIVATE_DNS = BridgeControl.FILTER_DNS_HOSTNAME;

    private TextView filterStatus;
    /**
     * Shows the system Private DNS setting in the form given by currentPrivateDns.
     */
    private TextView curPdns;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Ui.BG);
        LinearLayout page = Ui.column(this);
        int pad = Ui.dp(this, 20);
        page.setPadding(pad, Ui.dp(this, 20), pad, Ui.dp(this, 24));
        scroll.addView(page);
        setContentView(scroll);

        page.addView(Ui.screenTitle(this, "Ad filter"));
        page.addView(Ui.body(this,
                "A local filter on this phone answers ad and tracker lookups with \"no such domain\" before they load — in the browser and in apps. Nothing about your traffic leaves the phone except the lookups themselves, which go to the resolver below."));

        filterStatus = Ui.text(this, "", 15, Ui.ACCENT);
        page.addView(filterStatus, Ui.wrap(0, 8, 0, 0, this));

        Button toggle = Ui.button(this, "Turn filter on / off", true);
        toggle.setOnClickListener(view -> toggleFilter());
        page.addView(toggle, Ui.wrap(0, 8, 0, 0, this));

        // Upstream resolver (for allowed lookups).
        page.addView(Ui.body(this, "Upstream resolver (for allowed lookups):"),
                Ui.wrap(0, 14, 0, 0, this));
        LinearLayout upRow = new LinearLayout(this);
        upRow.setOrientation(LinearLayout.HORIZONTAL);
        final EditText upEdit = new EditText(this);
        // Filled once at creation; saving does not change the running filter, as the toast says.
        upEdit.setText(Prefs.upstreamDns(this));
        upEdit.setTextColor(Ui.TEXT);
        upEdit.setTextSize(16);
        upEdit.setSingleLine(true);
        upEdit.setBackgroundColor(Ui.SURFACE);
        upEdit.setPadding(Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 12), Ui.dp(this, 8));
        upRow.addView(upEdit, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Button save = Ui.button(this, "Save", false);
        save.setOnClickListener(view -> {
            String ip = upEdit.getText().toString().trim();
            if (ip.matches("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)")) {
                Profile.setUpstreamDns(this, ip);
                Toast.makeText(this, "Resolver saved. Restart the filter to apply.",
                        Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, "Enter an IPv4 address, e.g. 1.1.1.1", Toast.LENGTH_LONG).show();
            }
        });
        upRow.addView(save);
        page.addView(upRow, Ui.wrap(0, 6, 0, 0, this));

        // Apps exempt from the filter.
        Button bypass = Ui.button(this, "Apps that bypass the filter", false);
        // The key names the app list the picker edits. The second string is its title.
        bypass.setOnClickListener(view -> startActivity(AppPickerActivity.intent(this,
                Prefs.KEY_BYPASS_APPS, "Filter bypass")));
        page.addView(bypass, Ui.wrap(0, 8, 0, 0, this));

        // The count is read once when the page is built and is not refreshed on resume.
        page.addView(Ui.body(this,
                "Blocklist: " + Blocklist.size(this)
                        + " ad/tracker domains (StevenBlack unified hosts)."),
                Ui.wrap(0, 8, 0, 0, this));

        // Whole-network alternative (Private DNS).
        page.addView(Ui.section(this, "Whole network (Private DNS)"));
        page.addView(Ui.body(this,
                "Android's Private DNS routes every app's lookups through one encrypted resolver. Point it at a filtering resolver and ads disappear even outside this app. Recommended:"));
        page.addView(Ui.text(this, RECOMMENDED_PRIVATE_DNS, 17, Ui.TEXT),
                Ui.wrap(0, 6, 0, 0, this));
        LinearLayout pdnsRow = new LinearLayout(this);
        pdnsRow.setOrientation(LinearLayout.HORIZONTAL);
        Button copy = Ui.button(this, "Copy hostname", false);
        copy.setOnClickListener(view -> {
            ClipboardManager clipboard =
                    (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText("Private DNS",
                    RECOMMENDED_PRIVATE_DNS));
            Toast.makeText(this, "Copied", Toast.LENGTH_SHORT).show();
        });
        pdnsRow.addView(copy, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Button openSettings = Ui.button(this, "Open settings", false);
        openSettings.setOnClickListener(view -> {
            try {
                // The catch covers a device with no activity for this settings action; the user
                // then gets a path to follow by hand.
                Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                startActivity(intent);
                Toast.makeText(this,
                        "Connections → More connection settings → Private DNS → enter the hostname and save.",
                        Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                Toast.makeText(this, "Open Settings → Network → Private DNS",
                        Toast.LENGTH_LONG).show();
            }
        });
        LinearLayout.LayoutParams leftSpace = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        leftSpace.setMargins(Ui.dp(this, 8), 0, 0, 0);
        pdnsRow.addView(openSettings, leftSpace);
        page.addView(pdnsRow, Ui.wrap(0, 8, 0, 0, this));

        // Bridge-assisted setting (governed, with consent + audit).
        Button bridgeSet = Ui.button(this, "Set it with the shell bridge (when Deep view is on)", false);
        bridgeSet.setOnClickListener(view -> new AlertDialog.Builder(this)
                .setTitle("Set Private DNS to " + RECOMMENDED_PRIVATE_DNS + "?")
                .setMessage("Control's governed bridge will write Android's Private DNS settings "
                        + "directly. This attempt is audited with origin FILTER. If the bridge is off, "
                        + "use Open settings instead.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Set DNS", (dialog, which) -> new Thread(() -> {
                    ShellBridgeClient.Response r = BridgeControl.setPrivateDns(
                            this, BridgeControl.ORIGIN_FILTER, "hostname", RECOMMENDED_PRIVATE_DNS);
                    runOnUiThread(() -> {
                        Toast.makeText(this,
                                r.ok ? "Private DNS set by the bridge." :
                                        "Bridge did not set it: " + r.error, Toast.LENGTH_LONG)
                                .show();
                        refreshStatuses();
                    });
                }, "settings-bridge-dns").start())
                .show());
        page.addView(bridgeSet, Ui.wrap(0, 8, 0, 0, this));

        curPdns = Ui.body(this, "");
        page.addView(curPdns, Ui.wrap(0, 6, 0, 0, this));
    }

    /**
     * Decides direction from the pref alone, so a pref left true while the service is not running
     * still leads to a stop.
     */
    public static void toggleFilter(Activity host, Runnable after) {
        // On/off is read from the filter pref, not from the service. Stopping clears the pref
        // at once.
        if (Prefs.get(host).getBoolean(Prefs.KEY_FILTER_ON, false)) {
            Intent stop = new Intent(host, DnsVpnService.class);
            stop.setAction(DnsVpnService.ACTION_STOP);
            host.startService(stop);
            Prefs.get(host).edit().putBoolean(Prefs.KEY_FILTER_ON, false).apply();
            if (after != null) after.run();
            return;
        }
        // prepare returns null when this app already holds VPN consent, and the filter starts at
        // once; otherwise it returns the system consent screen.
        Intent prepare = VpnService.prepare(host);
        if (prepare != null) {
            // The host must route REQ_VPN from onActivityResult to onVpnResult. Only that
            // call runs `after` on this path.
            host.startActivityForResult(prepare, REQ_VPN);
        } else {
            // This path does not write KEY_FILTER_ON, so the status that `after` shows reflects
            // whatever the pref holds at that moment.
            startFilter(host);
            if (after != null) after.run();
        }
    }

    /**
     * Started through startForegroundService, so Android expects DnsVpnService to call
     * startForeground shortly after it starts.
     */
    public static void startFilter(Activity host) {
        Intent start = new Intent(host, DnsVpnService.class);
        start.setAction(DnsVpnService.ACTION_START);
        host.startForegroundService(start);
    }

    /**
     * Answer to the consent screen launched by toggleFilter; on refusal nothing starts and `after`
     * is not run.
     */
    public static void onVpnResult(Activity host, int resultCode, Runnable after) {
        if (resultCode == RESULT_OK) {
            startFilter(host);
            if (after != null) after.run();
        } else {
            Toast.makeText(host, "The filter needs your permission to run.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * This page's use of the shared toggle refreshes its own status lines once the change is sent.
     */
    private void toggleFilter() {
        toggleFilter(this, this::refreshStatuses);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Routes the consent answer as toggleFilter requires.
        if (requestCode == REQ_VPN) onVpnResult(this, resultCode, this::refreshStatuses);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes on return from other screens, such as system settings after a Private DNS
        // change.
        refreshStatuses();
    }

    private void refreshStatuses() {
        boolean running = Prefs.get(this).getBoolean(Prefs.KEY_FILTER_ON, false);
        // The blocked count, 0 if never written, is shown only while the pref says the filter is
        // on.
        long blocked = Prefs.get(this).getLong(Prefs.KEY_BLOCKED_COUNT, 0L);
        if (filterStatus != null) {
            filterStatus.setText(running
                    ? "Status: on — " + blocked + " lookups blocked so far"
                    : "Status: off");
        }
        if (curPdns != null) {
            curPdns.setText("Current Private DNS: " + currentPrivateDns());
        }
    }

    /**
     * Short label for other screens: the hostname only when mode is hostname and a specifier is
     * set; opportunistic, a missing mode or hostname mode without a specifier all read as DNS
     * automatic, and any exception as DNS unknown.
     */
    public static String privateDnsSummary(Context c) {
        try {
            String mode = Settings.Global.getString(
                    c.getContentResolver(), "private_dns_mode");
            String host = Settings.Global.getString(
                    c.getContentResolver(), "private_dns_specifier");
            if ("hostname".equals(mode) && host != null) return host;
            if ("off".equals(mode)) return "DNS off";
            return "DNS automatic";
        } catch (Exception e) {
            return "DNS unknown";
        }
    }

    /**
     * Longer form for this page: unlike privateDnsSummary it names opportunistic mode as not
     * filtered and otherwise shows the raw mode, so hostname mode with no specifier reads as
     * hostname rather than automatic.
     */
    private String currentPrivateDns() {
        try {
            String mode = Settings.Global.getString(
                    getContentResolver(), "private_dns_mode");
            String host = Settings.Global.getString(
                    getContentResolver(), "private_dns_specifier");
            if ("hostname".equals(mode) && host != null) return host;
            if ("opportunistic".equals(mode)) return "automatic (not filtered)";
            if ("off".equals(mode)) return "off";
            return mode != null ? mode : "unknown";
        } catch (Exception e) {
            return "unknown";
        }
    }
}
