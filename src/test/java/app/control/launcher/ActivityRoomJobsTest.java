package app.control.launcher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Process;
import android.os.UserHandle;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActivityRoomJobsTest {
    private Context ctx;

    @Before public void fresh() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        Phones.fresh(ctx);
        NotificationFeedStore.clear(ctx);
        HeldStore.clear(ctx);
        OwnLog.clear(ctx);
        SmsControl.clearLog(ctx);
    }

    private StatusBarNotification posted(String pkg, String title, String text) {
        Notification n = new Notification.Builder(ctx, "c").setContentTitle(title).setContentText(text).build();
        return new StatusBarNotification(pkg, pkg, 1, pkg + "|1|" + title, 10123, 0, 0, n,
                UserHandle.getUserHandleForUid(10123), System.currentTimeMillis());
    }

    /** The rows the list shows, as "title | subtitle". */
    private static List<String> rows(Activity a) throws Exception {
        ListView list = Views.first(a.getWindow().getDecorView(), ListView.class);
        Relay.until(() -> list.getAdapter().getCount() == 0
                || !Views.shows(list.getAdapter().getView(0, null, list), "Loading…"));
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            StringBuilder sb = new StringBuilder();
            for (android.widget.TextView t : Views.texts(list.getAdapter().getView(i, null, list)))
                sb.append(sb.length() == 0 ? "" : " | ").append(t.getText());
            out.add(sb.toString());
        }
        return out;
    }

    private static boolean anyRow(List<String> rows, String s) {
        for (String r : rows) if (r.contains(s)) return true;
        return false;
    }

    @Test public void notificationsAreRecordedAndMutedOrQuietOnesHeld() throws Exception {
        Profile.setMutedApps(ctx, Collections.singleton("com.example.noisy"));
        NotificationHoldService svc = Robolectric.buildService(NotificationHoldService.class).create().get();
        svc.onNotificationPosted(posted("com.example.calm", "Hi", "shown"));
        svc.onNotificationPosted(posted("com.example.noisy", "Sale", "50% off"));
        svc.onNotificationPosted(posted(ctx.getPackageName(), "Filter", "own"));
        assertEquals(3, NotificationFeedStore.count(ctx));
        assertEquals(1, HeldStore.count(ctx));
        assertEquals("com.example.noisy", HeldStore.list(ctx).get(0).pkg);
        assertEquals("Held a notification from com.example.noisy", OwnLog.entries(ctx).get(0).message);

        Prefs.get(ctx).edit().putBoolean("quiet_all", true).apply();
        svc.onNotificationPosted(posted("com.example.calm", "Again", "quiet now"));
        svc.onNotificationPosted(posted(ctx.getPackageName(), "Filter", "own again"));
        assertEquals(2, HeldStore.count(ctx));
        assertFalse(NotificationFeedStore.list(ctx).get(0).held);    // Control's own: never held
        assertTrue(NotificationFeedStore.list(ctx).get(1).held);
    }

    @Test public void notificationsTabListsTheTimelineWithDetail() throws Exception {
        NotificationFeedStore.record(ctx, "k1", 1, "com.example.calm", "Hi", "shown", false);
        NotificationFeedStore.record(ctx, "k2", 2, "com.example.noisy", "Sale", "50% off", true);
        Activity a = Robolectric.buildActivity(ControlRoomActivity.class).setup().get();
        List<String> rows = rows(a);
        assertTrue(anyRow(rows, "com.example.noisy — Sale | "));
        assertTrue(anyRow(rows, "· HELD · 50% off"));
        assertTrue(anyRow(rows, "· SHOWN · shown"));
        ListView list = Views.first(a.getWindow().getDecorView(), ListView.class);
        list.performItemClick(null, 1, 1);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(d).getMessage().toString().contains("Package: com.example.noisy"));
    }

    @Test public void appsTabReadsUsageOrAsksForAccess() throws Exception {
        shadowOf((AppOpsManager) ctx.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), ctx.getPackageName(), AppOpsManager.MODE_IGNORED);
        Activity a = Robolectric.buildActivity(ControlRoomActivity.class).setup().get();
        Views.click(a.getWindow().getDecorView(), "Apps");
        assertTrue(anyRow(rows(a), "Usage access needed"));
        Views.click(a.getWindow().getDecorView(), "Usage access");
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());

        shadowOf((AppOpsManager) ctx.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), ctx.getPackageName(), AppOpsManager.MODE_ALLOWED);
        long now = System.currentTimeMillis();
        ShadowUsageStatsManager usm = shadowOf((UsageStatsManager) ctx.getSystemService(Context.USAGE_STATS_SERVICE));
        usm.addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName("com.example.maps").setFirstTimeStamp(now - 1000).setLastTimeStamp(now)
                .setTotalTimeInForeground(90_000).setLastTimeUsed(now - 500).build());
        usm.addEvent("com.example.maps", now - 2000, UsageEvents.Event.ACTIVITY_RESUMED);
        usm.addEvent("com.example.maps", now - 1000, UsageEvents.Event.ACTIVITY_PAUSED);
        Views.click(a.getWindow().getDecorView(), "Apps");
        List<String> rows = rows(a);
        assertTrue(anyRow(rows, "com.example.maps | Foreground: 1m · Last used:"));
        assertTrue(anyRow(rows, "went to background"));
        assertTrue(anyRow(rows, "came to foreground"));
    }

    /** Robolectric's phone gives no NetworkStatsManager, so the tab shows its "not available" row. */
    @Test public void networkTabAndItsPeriodSwitch() throws Exception {
        shadowOf((AppOpsManager) ctx.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), ctx.getPackageName(), AppOpsManager.MODE_ALLOWED);
        Activity a = Robolectric.buildActivity(ControlRoomActivity.class).setup().get();
        Views.click(a.getWindow().getDecorView(), "Network");
        assertEquals(Collections.singletonList("Not available | Network stats are unavailable on this phone."), rows(a));
        Views.click(a.getWindow().getDecorView(), "Network: today");
        assertTrue(Views.shows(a.getWindow().getDecorView(), "Network: 7 days"));
        assertTrue(anyRow(rows(a), "Not available"));
    }

    @Test public void thisAppTabShowsStatusAuditAndOwnLog() throws Exception {
        SmsControl.logDetailed(ctx, "SMS", "+15550102000", "QUIET", "This phone", "", "Control: quiet");
        OwnLog.log(ctx, "Filter", "Ad filter started");
        Activity a = Robolectric.buildActivity(ControlRoomActivity.class).setup().get();
        Views.click(a.getWindow().getDecorView(), "This app");
        List<String> rows = rows(a);
        String[] status = {"Ad filter VPN", "Notification listener", "Notification mode", "Relay chat",
                "Walkie-talkie", "Walkie outbox on this channel", "Text control (SMS)", "App lock", "Profile", "Deep shell bridge"};
        for (String s : status) assertTrue(s, anyRow(rows, s + " | "));
        int audit = -1, own = -1;
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).startsWith("SMS · QUIET")) audit = i;
            if (rows.get(i).startsWith("Filter | ")) own = i;
        }
        assertTrue(audit > 0 && own > audit);

        // Another tab's load that lands last leaves this tab's rows in place.
        java.lang.reflect.Field source = ControlRoomActivity.class.getDeclaredField("source");
        source.setAccessible(true);
        ActivityDataSource real = (ActivityDataSource) source.get(a);
        java.util.concurrent.CountDownLatch slow = new java.util.concurrent.CountDownLatch(1);
        source.set(a, java.lang.reflect.Proxy.newProxyInstance(ActivityDataSource.class.getClassLoader(),
                new Class<?>[]{ActivityDataSource.class}, (proxy, method, args) -> {
                    if (method.getName().equals("notifications")) slow.await();
                    return method.invoke(real, args);
                }));
        Views.click(a.getWindow().getDecorView(), "Notifications");
        Views.click(a.getWindow().getDecorView(), "This app");
        assertTrue(anyRow(rows(a), "Deep shell bridge | "));
        slow.countDown();
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("activity-load")) t.join(5000);
        assertTrue(anyRow(rows(a), "Deep shell bridge | "));
    }

    @Test public void clearingHistoryPerTab() throws Exception {
        NotificationFeedStore.record(ctx, "k1", 1, "com.example.calm", "Hi", "shown", false);
        HeldStore.add(ctx, "com.example.noisy", "Sale", "50% off");
        SmsControl.logDetailed(ctx, "SMS", "+15550102000", "QUIET", "This phone", "", "Control: quiet");
        Activity a = Robolectric.buildActivity(ControlRoomActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        Views.click(root, "Clear shown history");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Relay.until(() -> NotificationFeedStore.count(ctx) == 0);
        assertEquals(0, HeldStore.count(ctx));

        Views.click(root, "Apps");
        Views.click(root, "Clear shown history");
        assertEquals("App and network history belongs to Android and cannot be cleared here.",
                ShadowToast.getTextOfLatestToast());
        Views.click(root, "This app");
        Views.click(root, "Clear shown history");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Relay.until(() -> SmsControl.entries(ctx).isEmpty());
        assertTrue(OwnLog.entries(ctx).size() <= 1);
    }

    @Test public void accessButtonsOpenTheirScreens() throws Exception {
        Activity a = Robolectric.buildActivity(ControlRoomActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        Views.click(root, "Notification access");
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        Views.click(root, "Deep view (shell bridge)");
        assertEquals(DeepViewActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        Views.click(root, "Governed controls");
        assertEquals(DeepControlActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
