/*
 * Shows an on-phone activity screen with four tabs: notifications, app foreground use, network
 * volume per app, and Control's own status and logs. Every refresh goes through load(), which runs
 * on resume, on a tab tap, on Refresh, when the network period changes on the Network tab, and
 * after a clear. It shows a placeholder row, builds the rows for the current section on a
 * background thread from the data source and static stores, then posts them back to the UI thread.
 * A sequence counter there drops stale results. The shared rows list backs the list adapter, and
 * tapping a non-header row opens a dialog with its details.
 */
package app.control.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Control's on-phone activity screen: what Android shows about use and events. */
public class ControlRoomActivity extends Activity {

    /**
     * Picks which row builder load() runs and which stores confirmClear wipes; only NOTIFICATIONS
     * and OWN have history that can be cleared here.
     */
    private enum Section { NOTIFICATIONS, APPS, NETWORK, OWN }

    /**
     * Created once in onCreate and used by every row builder, and by load() to check usage access.
     */
    private ActivityDataSource source;
    private Section section = Section.NOTIFICATIONS;
    /**
     * Incremented on the UI thread by each load(); a background result is applied only if the
     * value it captured still matches. Example: tap Apps (seq 1) then Network (seq 2); when the
     * Apps result arrives, 1 != 2 and it is dropped.
     */
    private int loadSeq;
    /**
     * False means the network window starts at the start of today; true means it starts 7 days
     * back from now.
     */
    private boolean networkSevenDays;
    private TextView accessLine;
    private Button notificationsButton;
    private Button appsButton;
    private Button networkButton;
    private Button ownButton;
    private Button periodButton;
    /**
     * Backing list for RowAdapter, changed only on the UI thread: in load() and in its
     * runOnUiThread callback.
     */
    private final List<Row> rows = new ArrayList<>();
    private RowAdapter adapter;

    /**
     * Builds the whole layout in code; the first data load happens in onResume, not here.
     */
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        source = new AndroidActivityDataSource(this);
        OwnLog.log(this, "Activity", "Control Room opened");
        LinearLayout root = Ui.column(this);
        int p = Ui.dp(this, 16);
        root.setPadding(p, Ui.dp(this, 16), p, Ui.dp(this, 12));
        setContentView(root);

        root.addView(Ui.screenTitle(this, "Activity"));
        root.addView(Ui.body(this, "What your phone tried to show you, which apps were active, and which ones used the network. Calm facts, in plain words."));
        root.addView(Ui.body(this, "Honest limit: Android walls off other apps' internal services and the system-wide log from normal apps. Control shows only what Android grants it — nothing here is guessed."));

        accessLine = Ui.text(this, "", 13, Ui.ACCENT);
        root.addView(accessLine, Ui.wrap(0, 8, 0, 0, this));

        LinearLayout access = Ui.row(this);
        Button refresh = Ui.smallButton(this, "Refresh");
        refresh.setOnClickListener(v -> load());
        access.addView(refresh);
        Button usage = Ui.smallButton(this, "Usage access");
        usage.setOnClickListener(v -> openUsageAccess());
        access.addView(usage);
        Button notes = Ui.smallButton(this, "Notification access");
        // If startActivity throws, for example because no settings screen handles the action, a
        // toast gives the manual path instead.
        notes.setOnClickListener(v -> {
            try { startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)); }
            catch (Exception e) { Toast.makeText(this, "Open Settings → Notifications → Device and app notifications", Toast.LENGTH_LONG).show(); }
        });
        access.addView(notes);
        periodButton = Ui.smallButton(this, "Network: today");
        // The flag flips on any tab, but it only reloads while Network is showing; other tabs pick
        // up the new period the next time Network loads.
        periodButton.setOnClickListener(v -> {
            networkSevenDays = !networkSevenDays;
            periodButton.setText(networkSevenDays ? "Network: 7 days" : "Network: today");
            if (section == Section.NETWORK) load();
        });
        access.addView(periodButton);
        root.addView(access);

        LinearLayout bridge = Ui.row(this);
        Button deepView = Ui.smallButton(this, "Deep view (shell bridge)");
        deepView.setOnClickListener(v -> startActivity(new Intent(this, DeepViewActivity.class)));
        bridge.addView(deepView);
        Button deepControl = Ui.smallButton(this, "Governed controls");
        deepControl.setOnClickListener(v -> startActivity(new Intent(this, DeepControlActivity.class)));
        bridge.addView(deepControl);
        root.addView(bridge);

        LinearLayout tabs = Ui.row(this);
        notificationsButton = tabButton("Notifications", Section.NOTIFICATIONS);
        appsButton = tabButton("Apps", Section.APPS);
        networkButton = tabButton("Network", Section.NETWORK);
        ownButton = tabButton("This app", Section.OWN);
        tabs.addView(notificationsButton);
        tabs.addView(appsButton);
        tabs.addView(networkButton);
        tabs.addView(ownButton);
        root.addView(tabs, Ui.wrap(0, 8, 0, 0, this));

        ListView list = new ListView(this);
        list.setDivider(null);
        adapter = new RowAdapter();
        list.setAdapter(adapter);
        // Header rows ignore taps. Other rows show their detail, or the subtitle when detail is
        // empty; Row turns null into "", so isEmpty() cannot fail.
        list.setOnItemClickListener((parent, view, position, id) -> {
            Row selected = rows.get(position);
            if (selected.header) return;
            new AlertDialog.Builder(this)
                .setTitle(selected.title)
                .setMessage(selected.detail.isEmpty() ? selected.subtitle : selected.detail)
                .setPositiveButton("Done", null)
                .show();
        });
        // Height 0 with weight 1 lets the list fill the space left between the tabs and the
        // clear-button row.
        root.addView(list, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout actions = Ui.row(this);
        Button clear = Ui.smallButton(this, "Clear shown history");
        clear.setOnClickListener(v -> confirmClear());
        actions.addView(clear);
        root.addView(actions);
    }

    /**
     * Reloading here refreshes the access line and data after the user returns from the settings
     * screens the access buttons open.
     */
    @Override protected void onResume() { super.onResume(); load(); }

    /**
     * Sets the section before load() so styleTabs and the row switch both see the new tab; tapping
     * the current tab just reloads it.
     */
    private Button tabButton(String text, Section target) {
        Button button = Ui.smallButton(this, text);
        button.setOnClickListener(v -> {
            section = target;
            load();
        });
        return button;
    }

    /**
     * Runs at the start of each load(), so the highlighted tab always follows section.
     */
    private void styleTabs() {
        styleTab(notificationsButton, section == Section.NOTIFICATIONS);
        styleTab(appsButton, section == Section.APPS);
        styleTab(networkButton, section == Section.NETWORK);
        styleTab(ownButton, section == Section.OWN);
    }

    private void styleTab(Button button, boolean selected) {
        button.setBackgroundColor(selected ? Ui.ACCENT : Ui.SURFACE2);
        button.setTextColor(selected ? Ui.BG : Ui.TEXT);
    }

    /**
     * The toast is shown only after the settings screen has launched; if launching throws, a toast
     * with the manual settings path replaces it.
     */
    private void openUsageAccess() {
        try {
            startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
            Toast.makeText(this, "Turn on usage access for Control.", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(this, "Open Settings → Apps → Special app access → Usage access", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * For Apps and Network it only shows a toast and returns, because that history comes from
     * Android; no dialog is built.
     */
    private void confirmClear() {
        String message;
        if (section == Section.NOTIFICATIONS) message = "Clear the notification timeline stored on this phone?";
        else if (section == Section.OWN) message = "Clear Control's own event log and SMS command audit log?";
        else {
            Toast.makeText(this, "App and network history belongs to Android and cannot be cleared here.", Toast.LENGTH_LONG).show();
            return;
        }
        new AlertDialog.Builder(this)
            .setTitle("Clear history")
            .setMessage(message)
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Clear", (dialog, which) -> {
                // Reads section when Clear is pressed. Notifications clears both the feed store
                // and the held store; This app clears both the own event log and the SMS audit
                // log. The load() after it shows the emptied lists.
                if (section == Section.NOTIFICATIONS) {
                    NotificationFeedStore.clear(this);
                    HeldStore.clear(this);
                } else {
                    OwnLog.clear(this);
                    SmsControl.clearLog(this);
                }
                load();
            })
            .show();
    }

    /**
     * Updates the tab styling and access line right away, then swaps in a placeholder before the
     * background build.
     */
    private void load() {
        styleTabs();
        boolean access = source.hasUsageAccess();
        accessLine.setText(access
            ? "Usage access: granted. Notification history depends on notification access."
            : "Usage access: not granted — Apps and Network need it. Tap Usage access.");
        // Replacing the old rows with a single "Loading…" row means a tap during the load shows
        // that row, not a row from the previous tab.
        rows.clear();
        rows.add(new Row("Loading…", "", ""));
        adapter.notifyDataSetChanged();
        // Only the newest load may fill the list; an older one still running for another tab or
        // period is dropped when it lands.
        final int seq = ++loadSeq;
        // The source and store queries run off the UI thread; the thread reads section, and for
        // Network also networkSevenDays, when it runs.
        new Thread(() -> {
            List<Row> loaded = new ArrayList<>();
            try {
                switch (section) {
                    case NOTIFICATIONS: loaded = notificationRows(); break;
                    case APPS: loaded = appRows(); break;
                    case NETWORK: loaded = networkRows(); break;
                    case OWN: loaded = ownRows(); break;
                }
            } catch (Exception e) {
                loaded.add(new Row("Not available", e.getMessage(),
                    "Android did not provide this data. Control will not guess or fill it in."));
            }
            // A separate final reference is needed because loaded is reassigned, so the lambda
            // cannot capture it.
            List<Row> result = loaded;
            runOnUiThread(() -> {
                if (seq != loadSeq) return;
                rows.clear();
                rows.addAll(result);
                adapter.notifyDataSetChanged();
            });
        }, "activity-load").start();
    }

    /**
     * Builds a header with the entry count, an empty-state row when there are no entries, then one
     * row per entry in the order the source returns.
     */
    private List<Row> notificationRows() {
        List<Row> result = new ArrayList<>();
        List<NotificationFeedStore.Entry> entries = source.notifications();
        result.add(new Row("Notifications", entries.size() + " in the rolling timeline (max 500)",
            "Newest first. HELD means Control removed it from the shade under your muting rules. SHOWN means Android delivered it normally. Title and text are only what the posting app exposed.", true));
        if (entries.isEmpty())
            result.add(new Row("Nothing recorded yet", "Grant notification access and notifications will appear here.",
                "The listener can only record notifications after Android grants notification access."));
        for (NotificationFeedStore.Entry entry : entries) {
            // Falls back to the app name when the title is empty. Example: app "Mail" with no
            // title gives "Mail"; with title "Hi" it gives "Mail — Hi".
            String title = entry.title.isEmpty() ? entry.app : entry.app + " — " + entry.title;
            // The subtitle holds a short time, HELD or SHOWN, and the text only when it is
            // non-empty; the dialog text uses the full date-time and dashes for empty fields.
            String detail = time(entry.time) + " · " + (entry.held ? "HELD" : "SHOWN")
                + (entry.text.isEmpty() ? "" : " · " + entry.text);
            String full = "App: " + entry.app + "\nPackage: " + entry.pkg
                + "\nTime: " + fullTime(entry.time)
                + "\nState: " + (entry.held ? "HELD" : "SHOWN")
                + "\nTitle: " + dash(entry.title) + "\nText: " + dash(entry.text);
            result.add(new Row(title, detail, full));
        }
        return result;
    }

    /**
     * Produces two blocks, foreground totals and transitions, each with its own header and
     * empty-state row. Without usage access it returns only the access-needed row, and exceptions
     * from the source reach load()'s catch.
     */
    private List<Row> appRows() throws Exception {
        List<Row> result = new ArrayList<>();
        if (!source.hasUsageAccess()) {
            result.add(new Row("Usage access needed", "Tap Usage access above and turn on Control.",
                "Android requires a separate permission before any app can see foreground time or app transitions."));
            return result;
        }
        List<ActivityDataSource.AppUsage> usage = source.appUsageToday();
        result.add(new Row("Foreground time today", usage.size() + " apps reported by Android",
            "Totals come from UsageStatsManager. Android may round or delay them.", true));
        if (usage.isEmpty()) result.add(new Row("No app usage reported yet", "", ""));
        for (ActivityDataSource.AppUsage app : usage) {
            // A lastUsed of 0 or less is shown as "not reported" instead of being formatted as a
            // time.
            String detail = "Foreground: " + duration(app.foregroundMs)
                + " · Last used: " + (app.lastUsed > 0 ? time(app.lastUsed) : "not reported");
            String full = "App: " + app.app + "\nPackage: " + app.pkg + "\n" + detail;
            result.add(new Row(app.app, detail, full));
        }
        List<ActivityDataSource.Transition> transitions = source.transitionsToday();
        result.add(new Row("Foreground / background changes today", transitions.size() + " shown, newest first",
            "These are transitions Android chose to report through UsageStatsManager events.", true));
        if (transitions.isEmpty()) result.add(new Row("No transitions reported yet", "", ""));
        for (ActivityDataSource.Transition event : transitions) {
            String detail = time(event.time) + " · " + (event.foreground ? "came to foreground" : "went to background");
            String full = "App: " + event.app + "\nPackage: " + event.pkg + "\n" + detail;
            result.add(new Row(event.app, detail, full));
        }
        return result;
    }

    private List<Row> networkRows() throws Exception {
        List<Row> result = new ArrayList<>();
        if (!source.hasUsageAccess()) {
            result.add(new Row("Usage access needed", "Tap Usage access above and turn on Control.",
                "NetworkStatsManager is in the same Android permission family."));
            return result;
        }
        long now = System.currentTimeMillis();
        // The seven-day window starts 604,800,000 ms before now; otherwise the window starts at
        // AndroidActivityDataSource.startOfToday(). Both end at the same now.
        long start = networkSevenDays ? now - 7L * 86_400_000L : AndroidActivityDataSource.startOfToday();
        List<ActivityDataSource.NetworkUsage> usage = source.networkUsage(start, now);
        result.add(new Row(networkSevenDays ? "Network use — last 7 days" : "Network use — today",
            usage.size() + " apps/owners with traffic shown",
            "Wi-Fi and mobile totals combined from NetworkStatsManager. This shows volume, not destinations: Android does not tell normal apps which servers another app contacted.", true));
        if (usage.isEmpty()) result.add(new Row("No network totals reported", "Android returned no positive Wi-Fi/mobile totals for this period.", ""));
        for (ActivityDataSource.NetworkUsage network : usage) {
            // The total comes from the entry's totalBytes(); down and up are formatted separately
            // from rxBytes and txBytes.
            String detail = "Total " + bytes(network.totalBytes())
                + " · down " + bytes(network.rxBytes) + " · up " + bytes(network.txBytes);
            String full = "Owner: " + network.app + "\nIdentifier: " + network.id + "\n" + detail;
            result.add(new Row(network.app, detail, full));
        }
        return result;
    }

    /**
     * Builds three blocks in order: service status lines, the SMS and bridge audit log, and
     * Control's own event log.
     */
    private List<Row> ownRows() {
        List<Row> result = new ArrayList<>();
        result.add(new Row("Control's services", "Live state stored by Control on this phone",
            "The walkie-talkie line reflects the last session state reported by the Walkie screen.", true));
        for (String status : source.ownStatus()) {
            // Splits at the first colon. Example: "Walkie: idle" gives title "Walkie" and subtitle
            // "idle". With no colon, or a colon at index 0, the whole string becomes the title
            // with no subtitle.
            int split = status.indexOf(':');
            if (split > 0) result.add(new Row(status.substring(0, split), status.substring(split + 1).trim(), status));
            else result.add(new Row(status, "", status));
        }

        List<SmsControl.Entry> commands = SmsControl.entries(this);
        // Picks the singular for exactly one entry: 1 gives "1 entry", while 0 or 2 give "0
        // entries" and "2 entries".
        result.add(new Row("Command & bridge audit", commands.size() + " entr" + (commands.size() == 1 ? "y" : "ies"),
            "One shared audit log: authenticated SMS commands, rejected controller attempts, and every governed bridge control attempt with its origin, target, parameters, and result. SMS is authenticated, not encrypted.", true));
        if (commands.isEmpty()) result.add(new Row("No commands or bridge controls yet", "", ""));
        for (SmsControl.Entry command : commands) {
            String detail = fullTime(command.time) + " · origin " + command.origin + " · " + command.result;
            String full = "Time: " + fullTime(command.time) + "\nOrigin: " + command.origin
                + "\nSender: " + dash(command.sender) + "\nAction: " + command.command
                + "\nTarget: " + dash(command.target) + "\nParameters: " + dash(command.parameters)
                + "\nResult: " + command.result;
            result.add(new Row(command.origin + " · " + command.command, detail, full));
        }

        List<OwnLog.Entry> entries = source.ownLogs();
        result.add(new Row("Control's own event log", entries.size() + " entries (ring buffer)",
            "Events generated inside Control only. This is not Android's system log, which normal apps cannot read.", true));
        if (entries.isEmpty()) result.add(new Row("No Control events yet", "", ""));
        for (OwnLog.Entry entry : entries) {
            String detail = time(entry.time) + " · " + entry.message;
            String full = "Time: " + fullTime(entry.time) + "\nArea: " + entry.area + "\nEvent: " + entry.message;
            result.add(new Row(entry.area, detail, full));
        }
        return result;
    }

    /**
     * Both use the default locale: time gives a short time only, and fullTime gives a medium date
     * and time.
     */
    private static String time(long value) { return DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(value)); }
    private static String fullTime(long value) { return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(new Date(value)); }

    /**
     * Truncates instead of rounding and shows at most two units. Example: 3,725,000 ms is 3725 s,
     * giving "1h 2m"; 125,000 ms gives "2m"; 59,999 ms gives "59s".
     */
    private static String duration(long millis) {
        long seconds = millis / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        if (hours > 0) return hours + "h " + minutes + "m";
        if (minutes > 0) return minutes + "m";
        return seconds + "s";
    }

    /**
     * Steps in powers of 1024 and uses Locale.US so the decimal point is always a dot. Example:
     * 1023 gives "1023 B", 1536 gives "1.5 KB", 5,242,880 gives "5.0 MB". Any value below 1024,
     * negative ones included, prints as plain bytes.
     */
    private static String bytes(long value) {
        if (value < 1024) return value + " B";
        double number = value / 1024.0;
        if (number < 1024) return String.format(Locale.US, "%.1f KB", number);
        number /= 1024;
        if (number < 1024) return String.format(Locale.US, "%.1f MB", number);
        return String.format(Locale.US, "%.2f GB", number / 1024);
    }

    /**
     * Shows an em dash for null or empty fields in the dialog text, so empty lines still read
     * clearly.
     */
    private static String dash(String value) { return value == null || value.isEmpty() ? "—" : value; }

    /**
     * One list line, kept immutable once built. Header rows are styled differently and ignore
     * taps; null subtitle and detail are stored as "" so callers can use isEmpty().
     */
    private static final class Row {
        final String title;
        final String subtitle;
        final String detail;
        final boolean header;
        Row(String title, String subtitle, String detail) { this(title, subtitle, detail, false); }
        Row(String title, String subtitle, String detail, boolean header) {
            this.title = title;
            this.subtitle = subtitle == null ? "" : subtitle;
            this.detail = detail == null ? "" : detail;
            this.header = header;
        }
    }

    /**
     * Builds a new view on every call and ignores the recycled convert view. Header rows get extra
     * top padding, a larger accent-colored title and a different background; the subtitle is left
     * out when empty and otherwise capped at three lines.
     */
    private class RowAdapter extends BaseAdapter {
        @Override public int getCount() { return rows.size(); }
        @Override public Object getItem(int position) { return rows.get(position); }
        /**
         * The position serves as the id because rows have no stable key and the list is rebuilt on
         * each load.
         */
        @Override public long getItemId(int position) { return position; }
        @Override public View getView(int position, View convert, ViewGroup parent) {
            Row row = rows.get(position);
            LinearLayout line = Ui.column(ControlRoomActivity.this);
            line.setPadding(Ui.dp(ControlRoomActivity.this, 10), Ui.dp(ControlRoomActivity.this, row.header ? 12 : 8),
                Ui.dp(ControlRoomActivity.this, 10), Ui.dp(ControlRoomActivity.this, 8));
            line.setBackgroundColor(row.header ? Ui.SURFACE2 : Ui.SURFACE);
            TextView title = Ui.text(ControlRoomActivity.this, row.title, row.header ? 16 : 15,
                row.header ? Ui.ACCENT : Ui.TEXT);
            line.addView(title);
            if (!row.subtitle.isEmpty()) {
                TextView detail = Ui.text(ControlRoomActivity.this, row.subtitle, 13, Ui.DIM);
                detail.setMaxLines(3);
                line.addView(detail);
            }
            return line;
        }
    }
}
