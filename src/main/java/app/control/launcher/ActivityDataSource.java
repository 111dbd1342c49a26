package app.control.launcher;

import java.util.List;

/**
 * The data sources the Activity screen reads, behind one interface.
 */
public interface ActivityDataSource {

    /** Per-app network usage between the two times. */
    List<NetworkUsage> networkUsage(long startMs, long endMs) throws Exception;

    /** Aggregated per-app foreground time for today. */
    List<AppUsage> appUsageToday() throws Exception;

    /** App foreground/background transitions for today. */
    List<Transition> transitionsToday() throws Exception;

    /** Captured notification posts. */
    List<NotificationFeedStore.Entry> notifications();

    /** Control's own log entries. */
    List<OwnLog.Entry> ownLogs();

    /** Status lines about the app's own state. */
    List<String> ownStatus();

    /** Whether usage access is granted. */
    boolean hasUsageAccess();

    final class NetworkUsage {
        public final String id;
        public final String app;
        public final long rxBytes;
        public final long txBytes;
        NetworkUsage(String id, String app, long rxBytes, long txBytes) {
            this.id = id; this.app = app; this.rxBytes = rxBytes; this.txBytes = txBytes;
        }
        public long totalBytes() { return rxBytes + txBytes; }
    }

    final class Transition {
        public final long time;
        public final String pkg;
        public final String app;
        public final boolean foreground;
        Transition(long time, String pkg, String app, boolean foreground) {
            this.time = time; this.pkg = pkg; this.app = app; this.foreground = foreground;
        }
    }

    final class AppUsage {
        public final String pkg;
        public final String app;
        public final long foregroundMs;
        public final long lastUsed;
        AppUsage(String pkg, String app, long foregroundMs, long lastUsed) {
            this.pkg = pkg; this.app = app; this.foregroundMs = foregroundMs; this.lastUsed = lastUsed;
        }
    }
}
