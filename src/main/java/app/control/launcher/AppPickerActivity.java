/*
 * Screen that lists every installed app with a checkbox and keeps a string set of ticked package
 * names in Prefs under the key passed in the launch intent. Callers build the launch intent with
 * intent(), which carries that key and the screen title. Each tap toggles the package in the
 * in-memory set, writes the whole set back at once and redraws the list, so there is no save
 * button. The adapter reads the shared apps list and selected set directly.
 */
package app.control.launcher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Lets the user tick installed apps into a saved set of package names. */
public class AppPickerActivity extends Activity {
    public static final String EXTRA_KEY = "pref_key";
    public static final String EXTRA_TITLE = "title";

    /**
     * Filled once in onCreate; list positions index straight into it.
     */
    private final List<InstalledApps.Entry> apps = new ArrayList<>();
    private Set<String> selected;
    private String prefKey;
    private PickerAdapter adapter;

    public static Intent intent(Activity from, String prefKey, String title) {
        Intent i = new Intent(from, AppPickerActivity.class);
        i.putExtra(EXTRA_KEY, prefKey);
        i.putExtra(EXTRA_TITLE, title);
        return i;
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        prefKey = getIntent().getStringExtra(EXTRA_KEY);
        LinearLayout root = Ui.column(this);
        int pad = Ui.dp(this, 16);
        root.setPadding(pad, Ui.dp(this, 16), pad, 0);
        setContentView(root);

        root.addView(Ui.screenTitle(this, getIntent().getStringExtra(EXTRA_TITLE)));
        root.addView(Ui.body(this, "Changes save as you tap."));

        // The starting ticks come from the set already saved under this key.
        selected = Prefs.getSet(this, prefKey);
        apps.addAll(InstalledApps.all(this));

        ListView list = new ListView(this);
        list.setDivider(null);
        adapter = new PickerAdapter();
        list.setAdapter(adapter);
        list.setOnItemClickListener((p, v, idx, id) -> {
            InstalledApps.Entry e = apps.get(idx);
            // Set.remove returns false when the package was not ticked, so this single line
            // toggles: present becomes removed and absent becomes added.
            if (!selected.remove(e.pkg)) selected.add(e.pkg);
            Prefs.putSet(this, prefKey, selected);
            adapter.notifyDataSetChanged();
        });
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    }

    private class PickerAdapter extends BaseAdapter {
        @Override public int getCount() { return apps.size(); }
        @Override public Object getItem(int i) { return apps.get(i); }
        @Override public long getItemId(int i) { return i; }

        /**
         * Builds a new row on each call, with the checkbox state read from the current selected
         * set.
         */
        @Override public View getView(int i, View c, ViewGroup parent) {
            InstalledApps.Entry e = apps.get(i);
            LinearLayout row = new LinearLayout(AppPickerActivity.this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, Ui.dp(AppPickerActivity.this, 8), 0, Ui.dp(AppPickerActivity.this, 8));

            CheckBox cb = new CheckBox(AppPickerActivity.this);
            cb.setChecked(selected.contains(e.pkg));
            // The checkbox ignores touches and focus so taps fall through to the row, whose click
            // listener keeps the tick and the saved set in step.
            cb.setClickable(false);
            cb.setFocusable(false);
            cb.setFocusableInTouchMode(false);
            row.addView(cb);

            ImageView icon = new ImageView(AppPickerActivity.this);
            icon.setImageDrawable(e.icon);
            int s = Ui.dp(AppPickerActivity.this, 36);
            LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(s, s);
            iconLp.setMargins(Ui.dp(AppPickerActivity.this, 8), 0, Ui.dp(AppPickerActivity.this, 12), 0);
            row.addView(icon, iconLp);

            row.addView(Ui.text(AppPickerActivity.this, e.label, 16, Ui.TEXT));
            row.setOnClickListener(v -> {
                String pkg = e.pkg;
                if (!selected.remove(pkg)) selected.add(pkg);
                Prefs.putSet(AppPickerActivity.this, prefKey, selected);
                // Redraws every row so the checkbox reflects the change just written.
                notifyChanged();
            });
            return row;
        }
    }

    void notifyChanged() { if (adapter != null) adapter.notifyDataSetChanged(); }
}
