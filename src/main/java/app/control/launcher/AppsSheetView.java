/*
 * Bottom sheet listing installed apps as a four-column grid filtered by the search box, with
 * favorites marked by a star. The installed-app list loads once, on the first show(); the grid is
 * rebuilt from it whenever the sheet opens, the search text changes or a favorite is toggled. The
 * open flag guards show() and hide() against repeats and lets a late hide animation know whether
 * the sheet was reopened meanwhile. Closing runs the close listener, and opening an app also runs
 * the launched listener after closing.
 */
package app.control.launcher;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Searchable visual app grid. Tap an app to open it; a long press stars it
 *  as a favorite. Dragging the grab bar down closes it. */
public class AppsSheetView extends LinearLayout {
    private final Activity act;
    private final List<InstalledApps.Entry> all = new ArrayList<>();
    private EditText search;
    private LinearLayout gridBox;
    private boolean loaded;
    private boolean open;
    private Runnable closeListener;
    private Runnable launchedListener;

    public AppsSheetView(Activity activity) {
        super(activity);
        this.act = activity;
        setOrientation(VERTICAL);
        setBackground(Ui.roundedStroke(act, Ui.BG, 0, Ui.LINE));
        int pad = Ui.dp(act, 16);
        setPadding(pad, Ui.dp(act, 8), pad, 0);
        // Starts hidden but still laid out, so its height is known when show() first animates it.
        setVisibility(INVISIBLE);

        // Grab bar: dragging it down closes the sheet.
        LinearLayout handleRow = new LinearLayout(act);
        handleRow.setOrientation(VERTICAL);
        handleRow.setGravity(Gravity.CENTER_HORIZONTAL);
        View handle = new View(act);
        handle.setBackground(Ui.rounded(act, Ui.DOT_LINE, 999));
        handleRow.addView(handle, new LinearLayout.LayoutParams(
                Ui.dp(act, 44), Ui.dp(act, 5)));
        TextView label = Ui.text(act, "APPS", 12, Ui.ACCENT);
        label.setTypeface(Typeface.MONOSPACE);
        label.setLetterSpacing(0.16f);
        label.setPadding(0, Ui.dp(act, 8), 0, Ui.dp(act, 2));
        label.setGravity(Gravity.CENTER);
        handleRow.addView(label);
        handleRow.setOnTouchListener(new View.OnTouchListener() {
            private float downY;
            @Override public boolean onTouch(View v, MotionEvent e) {
                switch (e.getActionMasked()) {
                    // Remembers where the finger went down so the move handler can measure how far
                    // it has been dragged.
                    case MotionEvent.ACTION_DOWN -> downY = e.getY();
                    case MotionEvent.ACTION_MOVE -> {
                        // Closes once the finger has moved more than 48 dp below where it went
                        // down; further move events do nothing because hide() returns early when
                        // already closed.
                        if (e.getY() - downY > Ui.dp(act, 48)) hide();
                    }
                }
                // Returning true consumes the down event, which is needed to receive the following
                // move events.
                return true;
            }
        });
        addView(handleRow);

        search = new EditText(act);
        search.setHint("Search apps");
        search.setTextColor(Ui.TEXT);
        search.setHintTextColor(Ui.DIM);
        search.setTextSize(17);
        search.setSingleLine(true);
        search.setBackground(Ui.roundedStroke(act, Ui.SURFACE, 999, Ui.LINE));
        search.setPadding(Ui.dp(act, 14), Ui.dp(act, 10), Ui.dp(act, 14), Ui.dp(act, 10));
        addView(search, Ui.wrap(0, 8, 0, 0, act));

        TextView hint = Ui.text(act,
                "Tap to open \u00b7 hold to \u2605 a favorite \u00b7 drag the top down to close",
                13, Ui.DIM);
        hint.setTypeface(Typeface.MONOSPACE);
        hint.setPadding(0, Ui.dp(act, 8), 0, 0);
        addView(hint);

        ScrollView scroll = new ScrollView(act);
        scroll.setBackgroundColor(Color.TRANSPARENT);
        gridBox = Ui.column(act);
        gridBox.setBackgroundColor(Color.TRANSPARENT);
        gridBox.setPadding(0, Ui.dp(act, 8), 0, Ui.dp(act, 16));
        scroll.addView(gridBox);
        addView(scroll, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int st, int c, int a) {}
            // Every keystroke refilters and redraws the whole grid.
            @Override public void onTextChanged(CharSequence s, int st, int b, int c) { buildGrid(); }
            @Override public void afterTextChanged(Editable s) {}
        });
    }

    /** Runs after an app is opened from the sheet. */
    public void setLaunchedListener(Runnable r) { this.launchedListener = r; }

    public boolean isOpen() { return open; }

    /** Slides the sheet up from the bottom edge. */
    public void show() {
        if (open) return;
        open = true;
        ensureLoaded();
        buildGrid();
        setVisibility(VISIBLE);
        // Posted so the height is measured after becoming visible; the sheet is first moved a full
        // height down, off its own area, then slides to its resting place.
        post(() -> {
            setTranslationY(getHeight());
            animate().translationY(0).setDuration(240).start();
        });
    }

    public void hide() {
        if (!open) return;
        open = false;
        // Slides down by its own height over 220 ms.
        animate().translationY(getHeight()).setDuration(220)
                .withEndAction(() -> { if (!open) setVisibility(INVISIBLE); }).start();
        // The close listener runs at once, not after the slide finishes.
        if (closeListener != null) closeListener.run();
    }

    /** Runs whenever the sheet closes. */
    public void setCloseListener(Runnable r) { this.closeListener = r; }

    private void ensureLoaded() {
        // Loads the installed-app list only the first time; apps installed later do not appear
        // while this view exists.
        if (loaded) return;
        loaded = true;
        all.clear();
        all.addAll(InstalledApps.all(act));
        buildGrid();
    }

    private void buildGrid() {
        // Nothing to draw into until the grid container exists.
        if (gridBox == null) return;
        gridBox.removeAllViews();
        // Matching is a case-insensitive substring test on the label; an empty query shows every
        // app.
        String query = search.getText().toString().toLowerCase().trim();
        // Favorites are read fresh on each rebuild so stars reflect the latest saved set.
        Set<String> favorites = Prefs.getSet(act, Prefs.KEY_FAVORITES);
        List<InstalledApps.Entry> shown = new ArrayList<>();
        for (InstalledApps.Entry e : all) {
            if (!query.isEmpty() && !e.label.toLowerCase().contains(query)) continue;
            shown.add(e);
        }
        final int cols = 4;
        // Builds rows of four. For example, 10 apps give rows starting at 0, 4 and 8, and the last
        // row holds 2 apps plus 2 empty spacers.
        for (int i = 0; i < shown.size(); i += cols) {
            LinearLayout row = new LinearLayout(act);
            row.setOrientation(HORIZONTAL);
            for (int c = 0; c < cols; c++) {
                int idx = i + c;
                if (idx < shown.size()) {
                    row.addView(cell(shown.get(idx), favorites), new LinearLayout.LayoutParams(
                            0, LayoutParams.WRAP_CONTENT, 1));
                } else {
                    // Spacers carry the same weight as real cells, so a short last row keeps each
                    // cell at a quarter of the width.
                    row.addView(new View(act), new LinearLayout.LayoutParams(0, 1, 1));
                }
            }
            gridBox.addView(row);
        }
        if (shown.isEmpty()) gridBox.addView(Ui.body(act, "No apps match."));
    }

    private View cell(InstalledApps.Entry e, Set<String> favorites) {
        LinearLayout cellBox = new LinearLayout(act);
        cellBox.setOrientation(VERTICAL);
        cellBox.setGravity(Gravity.CENTER);
        cellBox.setPadding(0, Ui.dp(act, 10), 0, Ui.dp(act, 10));
        ImageView icon = new ImageView(act);
        icon.setImageDrawable(e.icon);
        int size = Ui.dp(act, 46);
        cellBox.addView(icon, new LinearLayout.LayoutParams(size, size));
        // Favorites show a star before the label and use the accent color.
        TextView name = Ui.text(act, (favorites.contains(e.pkg) ? "\u2605 " : "") + e.label,
                12, favorites.contains(e.pkg) ? Ui.ACCENT : Ui.TEXT);
        name.setGravity(Gravity.CENTER);
        name.setMaxLines(1);
        cellBox.addView(name);

        cellBox.setOnClickListener(v -> {
            InstalledApps.launch(act, e.pkg);
            hide();
            // The sheet starts closing before the launched listener runs.
            if (launchedListener != null) launchedListener.run();
        });
        cellBox.setOnLongClickListener(v -> {
            // Toggle favorite.
            Set<String> favs = Prefs.getSet(act, Prefs.KEY_FAVORITES);
            boolean added;
            if (favs.contains(e.pkg)) { favs.remove(e.pkg); added = false; }
            else { favs.add(e.pkg); added = true; }
            Prefs.putSet(act, Prefs.KEY_FAVORITES, favs);
            Toast.makeText(act, added
                    ? e.label + " added to favorites"
                    : e.label + " removed from favorites", Toast.LENGTH_SHORT).show();
            // Rebuilding redraws every cell so the star and color change immediately.
            buildGrid();
            // Returning true consumes the long press, so no click and launch follow it.
            return true;
        });
        return cellBox;
    }
}
