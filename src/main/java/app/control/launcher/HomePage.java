/*
 * Builds a launcher home page as a vertical LinearLayout with a clock and date, an ad-filter
 * status line, a held-notifications line that opens HeldActivity on tap, and a four-column
 * favorites grid. refresh() rereads the preferences, the HeldStore count and the favorite set,
 * then rebuilds those views. Through the PagerPage callbacks, showing the page refreshes it and
 * starts a Handler loop that updates the clock every 20 seconds. Hiding or destroying the page
 * removes that loop, and horizontal swipes are always left to the pager.
 */
package app.control.launcher;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

/**
 * Home page: a big clock and date, the ad-filter status, the held-notifications
 * banner and the favorite app shortcuts.
 */
public class HomePage extends LinearLayout implements PagerLayout.PagerPage {

    private final Activity act;
    /**
     * new Handler() binds to the looper of the thread that constructs the page, and every ticker
     * run is posted there.
     */
    private final Handler tick = new Handler();
    private TextView clockView;
    private TextView dateView;
    private TextView statusView;
    private TextView heldView;
    private GridLayout favoritesGrid;
    /**
     * True between onPageShown and onPageHidden.
     */
    private boolean shown;

    /**
     * Updates the clock, then reposts itself 20 seconds later, so the shown minute trails a real
     * change by at most about 20 seconds. The chain continues until removeCallbacks in
     * onPageHidden or onPageDestroy breaks it.
     */
    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            updateClock();
            tick.postDelayed(this, 20_000);
        }
    };

    public HomePage(Activity act) {
        super(act);
        this.act = act;
        setOrientation(VERTICAL);
        setBackgroundColor(Color.TRANSPARENT);
        int pad = Ui.dp(act, 24);
        setPadding(pad, Ui.dp(act, 36), pad, Ui.dp(act, 20));

        clockView = Ui.text(act, "", 64, Ui.TEXT);
        Ui.display(clockView);
        dateView = Ui.text(act, "", 12, Ui.DIM);
        dateView.setTypeface(Typeface.MONOSPACE);
        dateView.setLetterSpacing(0.08f);
        addView(clockView);
        addView(dateView);

        statusView = Ui.text(act, "", 12, Ui.ACCENT);
        statusView.setTypeface(Typeface.MONOSPACE);
        statusView.setPadding(0, Ui.dp(act, 14), 0, 0);
        addView(statusView);

        heldView = Ui.text(act, "", 12, Ui.DIM);
        heldView.setTypeface(Typeface.MONOSPACE);
        heldView.setPadding(0, Ui.dp(act, 4), 0, 0);
        heldView.setOnClickListener(v -> act.startActivity(
                new Intent(act, HeldActivity.class)));
        addView(heldView);

        addView(Ui.section(act, "Favorites"));
        favoritesGrid = new GridLayout(act);
        favoritesGrid.setColumnCount(4);
        addView(favoritesGrid, new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // Filler takes up the remaining height below the favorites.
        View filler = new View(act);
        addView(filler, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
    }

    /**
     * Hiding the clock hides the date with it, but updateClock still runs while both are hidden.
     * The status line, held line and favorites are rebuilt on every call.
     */
    public void refresh() {
        boolean showClock = Prefs.showClock(act);
        clockView.setVisibility(showClock ? VISIBLE : GONE);
        dateView.setVisibility(showClock ? VISIBLE : GONE);
        updateClock();
        updateStatus();
        buildFavorites();
    }

    private void updateClock() {
        Date now = new Date();
        // h:mm is 12-hour time with no AM/PM marker, so 14:05 shows as 2:05. The date line is
        // weekday, month name and day in the default locale.
        clockView.setText(new SimpleDateFormat("h:mm", Locale.getDefault()).format(now));
        dateView.setText(new SimpleDateFormat("EEEE, MMMM d", Locale.getDefault()).format(now));
    }

    private void updateStatus() {
        SharedPreferences p = Prefs.get(act);
        boolean on = p.getBoolean(Prefs.KEY_FILTER_ON, false);
        long blocked = p.getLong(Prefs.KEY_BLOCKED_COUNT, 0);
        // A missing filter flag reads as off and a missing blocked count as 0.
        statusView.setText(on
                ? "Ad filter on · " + blocked + " blocked"
                : "Ad filter off");
        int held = HeldStore.count(act);
        // With nothing held, the line is emptied and set to GONE, so it takes no space. With 3
        // held it reads "3 notifications held — tap to view".
        heldView.setText(held > 0 ? held + " notifications held — tap to view" : "");
        heldView.setVisibility(held > 0 ? VISIBLE : GONE);
    }

    private void buildFavorites() {
        // Cleared first so each refresh replaces the cells instead of appending a second set.
        favoritesGrid.removeAllViews();
        Set<String> favs = Prefs.getSet(act, Prefs.KEY_FAVORITES);
        // Width of one cell is the screen width minus 48dp (the page's 24dp left and right
        // padding), split over four columns. On a 1080 px wide screen at 3x density, 48dp is 144
        // px, so each cell gets (1080 - 144) / 4 = 234 px.
        int cell = (act.getResources().getDisplayMetrics().widthPixels
                - Ui.dp(act, 48)) / 4;
        // An empty set shows one hint text in place of cells and skips the loop.
        if (favs.isEmpty()) {
            TextView hint = Ui.body(act, "No favorites yet. Swipe up from the "
                    + "bottom edge for Apps and hold an app to star it, or "
                    + "use Settings → Home screen → Choose favorites.");
            favoritesGrid.addView(hint);
            return;
        }
        for (final String pkg : favs) {
            InstalledApps.Entry e = InstalledApps.one(act, pkg);
            // Packages that InstalledApps cannot resolve are skipped, so the grid can hold fewer
            // cells than the stored set.
            if (e == null) continue;
            LinearLayout cellLayout = new LinearLayout(act);
            cellLayout.setOrientation(VERTICAL);
            cellLayout.setGravity(Gravity.CENTER);
            cellLayout.setPadding(0, Ui.dp(act, 10), 0, Ui.dp(act, 10));
            ImageView icon = new ImageView(act);
            icon.setImageDrawable(e.icon);
            int s = Ui.dp(act, 46);
            cellLayout.addView(icon, new LinearLayout.LayoutParams(s, s));
            TextView label = Ui.text(act, e.label, 11, Ui.DIM);
            label.setGravity(Gravity.CENTER);
            label.setMaxLines(1);
            cellLayout.addView(label);
            cellLayout.setOnClickListener(v -> InstalledApps.launch(act, pkg));
            GridLayout.LayoutParams glp = new GridLayout.LayoutParams();
            glp.width = cell;
            favoritesGrid.addView(cellLayout, glp);
        }
    }

    @Override public void onPageShown() {
        shown = true;
        refresh();
        // Removing first stops a repeated onPageShown from starting a second ticker chain. refresh
        // has just updated the clock, so the first tick comes 20 seconds later.
        tick.removeCallbacks(ticker);
        tick.postDelayed(ticker, 20_000);
    }

    @Override public void onPageHidden() {
        shown = false;
        tick.removeCallbacks(ticker);
    }

    @Override public boolean ownsHorizontalGesture(float x, float y) {
        return false; // horizontal swipes page the pager
    }

    @Override public void onPageDestroy() {
        tick.removeCallbacks(ticker);
    }
}
