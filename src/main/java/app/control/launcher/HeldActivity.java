/*
 * Lists the notifications held in HeldStore as rows showing app label, title, time and text, and
 * clears them on request. fill() rebuilds the list from storage at creation and again after a
 * clear, so the view shows the stored entries in their stored order.
 */
package app.control.launcher;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

/** The notifications Control held back, newest first, and a button to clear them. */
public class HeldActivity extends Activity {
    /**
     * Container that fill() repopulates; the title and the clear button sit outside it and are
     * never rebuilt.
     */
    private LinearLayout list;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Ui.BG);
        LinearLayout root = Ui.column(this);
        int pad = Ui.dp(this, 20);
        root.setPadding(pad, Ui.dp(this, 24), pad, pad);
        scroll.addView(root);
        setContentView(scroll);

        root.addView(Ui.screenTitle(this, "Held notifications"));
        list = Ui.column(this);
        root.addView(list);
        Button clear = Ui.button(this, "Clear held notifications", false);
        clear.setOnClickListener(v -> {
            // Clear, log, then refill, so the list shows the empty message right away.
            HeldStore.clear(this);
            OwnLog.log(this, "Notifications", "Held notifications cleared");
            fill();
        });
        root.addView(clear, Ui.wrap(0, 16, 0, 0, this));
        fill();
    }

    private void fill() {
        // Old rows must be removed first, or a refill would append a second copy.
        list.removeAllViews();
        List<HeldStore.Entry> held = HeldStore.list(this);
        if (held.isEmpty()) {
            list.addView(Ui.body(this, "Nothing is held."));
            return;
        }
        // Short date and time in the device locale, created once per fill rather than once per
        // row.
        DateFormat fmt = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        for (HeldStore.Entry e : held) {
            LinearLayout row = Ui.column(this);
            row.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
            row.setBackground(Ui.roundedStroke(this, Ui.SURFACE, 12, Ui.LINE));
            row.addView(Ui.text(this, InstalledApps.label(this, e.pkg) + " — " + e.title, 15, Ui.TEXT));
            // The text part is appended after a dot only when it is non-empty; HeldStore stores
            // null text as an empty string.
            row.addView(Ui.text(this, fmt.format(new Date(e.time))
                    + (e.text.isEmpty() ? "" : " · " + e.text), 13, Ui.DIM));
            list.addView(row, Ui.wrap(0, 6, 0, 0, this));
        }
    }
}
