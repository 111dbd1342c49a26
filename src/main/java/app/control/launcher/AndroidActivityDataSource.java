/*
 * Implements ActivityDataSource on top of Android system services, turning raw usage, event and
 * network records into sorted, labelled lists for the rest of the app. Usage-stats queries go
 * through manager(), which throws a readable message when the service is missing or usage access
 * is not granted, and "today" always starts at local midnight from startOfToday(). Network totals
 * are summed per UID across Wi-Fi and mobile before being labelled. Package names and UIDs become
 * display labels through PackageManager, falling back to the raw name or number. ownStatus()
 * instead reads the app's own preferences and stores to describe each of its features.
 */
package app.control.launcher;

import android.app.AppOpsManager;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Process;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class AndroidActivityDataSource implements ActivityDataSource {
    private final Context context;

    public AndroidActivityDataSource(Context appContext) {
        // Keeps the application context rather than the caller's, so a long-lived data source does
        // not hold on to an Activity.
        this.context = appContext.getApplicationContext();
    }

    @Override
    public boolean hasUsageAccess() {
        // Only MODE_ALLOWED counts as access; MODE_DEFAULT, MODE_IGNORED, a missing service or any
        // exception all report false.
        try {
            AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            if (appOps == null) return false;
            int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    Process.myUid(), context.getPackageName());
            return mode == AppOpsManager.MODE_ALLOWED;
        } catch (Exception ignored) {
            return false;
        }
    }

    @Override
    public List<NotificationFeedStore.Entry> notifications() {
        return NotificationFeedStore.list(context);
    }

    @Override
    public List<AppUsage> appUsageToday() throws Exception {
        // Throws before querying if the service is missing or usage access is not granted.
        UsageStatsManager usm = manager();
        long start = startOfToday();
        List<UsageStats> stats = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY,
                start, System.currentTimeMillis());
        // One package can appear in several daily buckets, so they are merged: foreground times
        // are added and the latest last-used time wins. For example, buckets of 60000 ms and 30000
        // ms with last uses at 100 and 200 become 90000 ms and 200.
        Map<String, MutableUsage> totals = new HashMap<>();
        if (stats != null) {
            for (UsageStats item : stats) {
                // Daily buckets returned for the range can start before midnight, so a bucket with
                // no foreground time and no use since midnight is skipped.
                if (item.getLastTimeUsed() < start && item.getTotalTimeInForeground() <= 0) continue;
                MutableUsage total = totals.get(item.getPackageName());
                if (total == null) {
                    total = new MutableUsage();
                    totals.put(item.getPackageName(), total);
                }
                total.foregroundMs += item.getTotalTimeInForeground();
                total.lastUsed = Math.max(total.lastUsed, item.getLastTimeUsed());
            }
        }
        List<AppUsage> out = new ArrayList<>();
        for (Map.Entry<String, MutableUsage> entry : totals.entrySet()) {
            // Keeps a package only if it had foreground time or was last used at or after
            // midnight.
            if (entry.getValue().foregroundMs <= 0 && entry.getValue().lastUsed < start) continue;
            out.add(new AppUsage(entry.getKey(), labelForPackage(entry.getKey()),
                    entry.getValue().foregroundMs, entry.getValue().lastUsed));
        }
        // Sorted by foreground time, longest first.
        Collections.sort(out, (a, b) -> Long.compare(b.foregroundMs, a.foregroundMs));
        return out;
    }

    @Override
    public List<Transition> transitionsToday() throws Exception {
        UsageStatsManager usm = manager();
        long start = startOfToday();
        UsageEvents events = usm.queryEvents(start, System.currentTimeMillis());
        List<Transition> out = new ArrayList<>();
        // A single Event object is refilled by each getNextEvent call instead of allocating one
        // per event.
        UsageEvents.Event event = new UsageEvents.Event();
        while (events != null && events.hasNextEvent()) {
            events.getNextEvent(event);
            int type = event.getEventType();
            // Only activity resume and pause events are kept; the last constructor argument is
            // true for a resume and false for a pause.
            if (type != UsageEvents.Event.ACTIVITY_RESUMED
                    && type != UsageEvents.Event.ACTIVITY_PAUSED) continue;
            String pkg = event.getPackageName();
            if (pkg == null) continue;
            out.add(new Transition(event.getTimeStamp(), pkg, labelForPackage(pkg),
                    type == UsageEvents.Event.ACTIVITY_RESUMED));
        }
        // Sorted newest first, so the cap keeps the most recent events. For example, 300 matching
        // events are cut to the latest 120, copied out of the sublist so the full list is not kept
        // alive through it.
        Collections.sort(out, (a, b) -> Long.compare(b.time, a.time));
        if (out.size() > 120) return new ArrayList<>(out.subList(0, 120));
        return out;
    }

    @Override
    public List<NetworkUsage> networkUsage(long startMs, long endMs) throws Exception {
        NetworkStatsManager manager =
                (NetworkStatsManager) context.getSystemService(Context.NETWORK_STATS_SERVICE);
        if (manager == null) throw new Exception("Network stats are unavailable on this phone.");
        // Maps each UID to {received bytes, sent bytes}; both network types add into the same
        // array, so a UID seen on Wi-Fi and mobile gets one combined total.
        Map<Integer, long[]> totals = new LinkedHashMap<>();
        addNetworkType(manager, ConnectivityManager.TYPE_WIFI, startMs, endMs, totals);
        addNetworkType(manager, ConnectivityManager.TYPE_MOBILE, startMs, endMs, totals);
        List<NetworkUsage> out = new ArrayList<>();
        for (Map.Entry<Integer, long[]> entry : totals.entrySet()) {
            long rx = entry.getValue()[0], tx = entry.getValue()[1];
            // UIDs with no traffic in either direction are left out.
            if (rx + tx <= 0) continue;
            out.add(new NetworkUsage(uidLabelId(entry.getKey()),
                    labelForUid(entry.getKey()), rx, tx));
        }
        // Largest total traffic first, capped at 60 entries in the same way as the transition
        // list.
        Collections.sort(out, (a, b) -> Long.compare(b.totalBytes(), a.totalBytes()));
        if (out.size() > 60) return new ArrayList<>(out.subList(0, 60));
        return out;
    }

    private void addNetworkType(NetworkStatsManager manager, int type, long startMs, long endMs,
                                Map<Integer, long[]> totals) {
        // A null subscriber id is passed to querySummary for both network types.
        NetworkStats stats = null;
        try {
            stats = manager.querySummary(type, null, startMs, endMs);
            // The bucket object is reused and overwritten on each getNextBucket call.
            NetworkStats.Bucket bucket = new NetworkStats.Bucket();
            while (stats != null && stats.hasNextBucket()) {
                stats.getNextBucket(bucket);
                long[] value = totals.get(bucket.getUid());
                if (value == null) {
                    value = new long[2];
                    totals.put(bucket.getUid(), value);
                }
                value[0] += bucket.getRxBytes();
                value[1] += bucket.getTxBytes();
            }
        } catch (Exception ignored) {
            // Errors are ignored; whatever was counted before them is kept.
        } finally {
            // Closing in finally releases the stats cursor on both normal completion and error.
            if (stats != null) stats.close();
        }
    }

    @Override
    public List<String> ownStatus() {
        // One human-readable line per feature, in a fixed order; absent preferences fall back to
        // the defaults given here, such as "off", zero counts or "not registered yet".
        List<String> out = new ArrayList<>();
        out.add("Ad filter VPN: " + (Prefs.get(context).getBoolean(Prefs.KEY_FILTER_ON, false) ? "on" : "off")
                + " · " + Prefs.get(context).getLong(Prefs.KEY_BLOCKED_COUNT, 0) + " DNS lookups blocked · resolver "
                + Prefs.upstreamDns(context));
        out.add("Notification listener: " + (listenerEnabled() ? "connected by Android permission" : "access not granted")
                + " · " + NotificationFeedStore.count(context) + " notifications in timeline · "
                + HeldStore.count(context) + " held");
        out.add("Notification mode: " + (Prefs.get(context).getBoolean(Prefs.KEY_QUIET_ALL, false)
                ? "QUIET — all notifications held" : "normal per-app muting"));
        out.add("Relay chat: profile key " + Profile.relayShortFingerprint(context)
                + (Prefs.get(context).getBoolean(Prefs.KEY_RELAY_REGISTERED, false)
                ? " · registered with the relay" : " · not registered yet"));
        // The walkie-talkie line uses the last chosen channel slot, defaulting to slot 1, for the
        // profile name, frequency text and outbox lookup.
        int walkieSlot = Prefs.get(context).getInt(ChannelsActivity.PREF_LAST_CHANNEL, 1);
        JSONObject walkieProfile = Profile.slot(context, walkieSlot);
        out.add("Walkie-talkie: channel " + Profile.slotDisplayName(walkieProfile)
                + " · " + TunerView.frequencyText(walkieSlot)
                + " · " + Prefs.get(context).getString(Prefs.KEY_WALKIE_STATE, "no live local session reported"));
        out.add("Walkie outbox on this channel: "
                + WalkieStore.outbox(context, Profile.slotIdentity(walkieProfile)).size()
                + " queued text(s)");
        out.add("Text control (SMS): "
                + (!Profile.smsControlEnabled(context) ? "off" : "on")
                + " · " + SmsControl.entries(context).size() + " audited command(s) · authenticated, not encrypted");
        out.add("App lock: " + (Prefs.get(context).getBoolean(Prefs.KEY_APP_LOCKED, false) ? "locked" : "unlocked"));
        out.add("Profile: " + (Profile.exists(context) ? "present on this phone" : "not created yet"));
        out.add("Deep shell bridge: " + Prefs.get(context).getString(Prefs.KEY_BRIDGE_STATE,
                "not checked yet — open Deep view"));
        return out;
    }

    @Override
    public List<OwnLog.Entry> ownLogs() {
        return OwnLog.entries(context);
    }

    private UsageStatsManager manager() throws Exception {
        // Checks for the service before checking access, so the thrown message tells which of the
        // two is missing.
        UsageStatsManager manager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        if (manager == null) throw new Exception("Usage stats are unavailable on this phone.");
        if (!hasUsageAccess()) throw new Exception("Usage access has not been granted.");
        return manager;
    }

    private boolean listenerEnabled() {
        // Settings.Secure holds the enabled listeners as one string of flattened component names;
        // a null string means none are enabled.
        String flat = Settings.Secure.getString(context.getContentResolver(),
                "enabled_notification_listeners");
        if (flat == null) return false;
        // Counts as enabled if the string contains this app's listener component or merely its
        // package name.
        return flat.contains(new ComponentName(context, NotificationHoldService.class).flattenToString())
                || flat.contains(context.getPackageName());
    }

    private String labelForPackage(String packageName) {
        // Falls back to the package name when the package cannot be looked up, such as for an app
        // removed since the stats were recorded, or when it has no label.
        try {
            PackageManager pm = context.getPackageManager();
            CharSequence label = pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0));
            return label == null ? packageName : label.toString();
        } catch (Exception ignored) {
            return packageName;
        }
    }

    private String labelForUid(int uid) {
        // Special UIDs get fixed names before any package lookup is tried.
        if (uid == Process.ROOT_UID) return "Android root / kernel accounting";
        if (uid == Process.SYSTEM_UID) return "Android system";
        if (uid == NetworkStats.Bucket.UID_REMOVED) return "Removed apps";
        if (uid == NetworkStats.Bucket.UID_TETHERING) return "Tethering";
        try {
            PackageManager pm = context.getPackageManager();
            String[] packages = pm.getPackagesForUid(uid);
            // A UID with no packages is shown as "UID " followed by the number.
            if (packages == null || packages.length == 0) return "UID " + uid;
            List<String> labels = new ArrayList<>();
            // A shared UID can map to several packages; their labels are joined, for example two
            // packages give "Label A, Label B".
            for (String packageName : packages) labels.add(labelForPackage(packageName));
            return String.join(", ", labels);
        } catch (Exception ignored) {
            return "UID " + uid;
        }
    }

    /**
     * Builds the identifier for a network entry: package names joined with ", ", or "uid " and the
     * number when no packages are found or the lookup fails.
     */
    private String uidLabelId(int uid) {
        try {
            PackageManager pm = context.getPackageManager();
            String[] packages = pm.getPackagesForUid(uid);
            if (packages != null && packages.length > 0) return String.join(", ", packages);
        } catch (Exception ignored) {}
        return "uid " + uid;
    }

    public static long startOfToday() {
        // Uses the default time zone and locale, so "today" begins at local midnight of the
        // current date.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Per-package accumulator; lastUsed starts at 0 so the first real last-used time always wins
     * the max.
     */
    private static final class MutableUsage {
        long foregroundMs;
        long lastUsed;
    }
}
