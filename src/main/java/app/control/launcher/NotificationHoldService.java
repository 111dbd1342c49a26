/*
 * Listens for posted notifications, pulls a title and body from their extras with fallbacks, and
 * records every one in the feed. Notifications from other apps are also held when quiet-all is on
 * or their package is muted: they go to HeldStore, are logged and are cancelled from the shade,
 * while this app's own ones are never held.
 */
package app.control.launcher;

import android.app.Notification;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.util.Set;

public class NotificationHoldService extends NotificationListenerService {
    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        OwnLog.log(this, "Notifications", "Notification listener connected");
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        if (sbn == null) return;
        String pkg = sbn.getPackageName();
        if (pkg == null) return;
        Notification n = sbn.getNotification();
        String title = "", text = "";
        if (n != null && n.extras != null) {
            CharSequence t = n.extras.getCharSequence(Notification.EXTRA_TITLE);
            CharSequence b = n.extras.getCharSequence(Notification.EXTRA_TEXT);
            // The title falls back to the big title; the body falls back to big text, then to the
            // first line of a line list.
            if (t == null) t = n.extras.getCharSequence(Notification.EXTRA_TITLE_BIG);
            if (b == null) b = n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
            if (b == null) {
                CharSequence[] lines = n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
                if (lines != null && lines.length > 0) b = lines[0];
            }
            title = t == null ? "" : t.toString();
            text = b == null ? "" : b.toString();
        }
        boolean own = pkg.equals(getPackageName());
        boolean quietAll = Prefs.get(this).getBoolean(Prefs.KEY_QUIET_ALL, false);
        Set<String> muted = Prefs.getSet(this, Prefs.KEY_MUTED_APPS);
        // own exempts this app so its own notifications are never cancelled here.
        boolean holdIt = !own && (quietAll || muted.contains(pkg));
        // The feed records the notification before the hold decision can return early.
        NotificationFeedStore.record(this, sbn.getKey(), sbn.getPostTime(), pkg, title, text, holdIt);
        if (!holdIt) return;
        HeldStore.add(this, pkg, title, text);
        OwnLog.log(this, "Notifications", "Held a notification from " + pkg);
        // Cancelled by key only after the content was copied into HeldStore.
        cancelNotification(sbn.getKey());
    }
}
