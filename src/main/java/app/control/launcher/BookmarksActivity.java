/*
 * Lists the bookmarks stored by Profile, opens one in BrowserActivity on tap and deletes it on
 * long-press. The items list mirrors Profile.bookmarks and is rebuilt by reload, which then
 * notifies the adapter. The adapter always reports at least one row, so an empty store shows a
 * hint row instead of a blank list.
 */
package app.control.launcher;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookmarksActivity extends Activity {
    /**
     * One JSON object per stored bookmark, in storage order, so a list position indexes straight
     * into it.
     */
    private final List<JSONObject> items = new ArrayList<>();
    private BookmarkAdapter adapter;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout root = Ui.column(this);
        int p = Ui.dp(this, 20);
        root.setPadding(p, Ui.dp(this, 20), p, Ui.dp(this, 16));
        setContentView(root);
        root.addView(Ui.screenTitle(this, "Bookmarks"));
        root.addView(Ui.body(this, "Tap to open. Long-press to remove."));
        ListView list = new ListView(this);
        list.setDivider(null);
        adapter = new BookmarkAdapter();
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, pos, id) -> {
            // The empty-state placeholder row has no bookmark behind it.
            if (pos >= items.size()) return;
            String url = items.get(pos).optString("url");
            // An explicit intent with ACTION_VIEW and data set passes BrowserActivity's check, so
            // it forwards the URL to the main browser page.
            Intent browser = new Intent(this, BrowserActivity.class);
            browser.setAction(Intent.ACTION_VIEW);
            browser.setData(Uri.parse(url));
            startActivity(browser);
        });
        list.setOnItemLongClickListener((parent, view, pos, id) -> {
            // Returning false on the placeholder row leaves the long-press unconsumed.
            if (pos >= items.size()) return false;
            Profile.removeBookmark(this, items.get(pos).optString("url"));
            // Reloading from Profile after removal keeps list positions aligned with what is
            // stored.
            reload();
            Toast.makeText(this, "Removed", Toast.LENGTH_SHORT).show();
            return true;
        });
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        // This must run after the adapter is assigned, because reload calls
        // adapter.notifyDataSetChanged.
        reload();
    }

    private void reload() {
        items.clear();
        JSONArray array = Profile.bookmarks(this);
        // Copies every array entry in order, replacing the previous snapshot.
        for (int i = 0; i < array.length(); i++) items.add(array.optJSONObject(i));
        adapter.notifyDataSetChanged();
    }

    private class BookmarkAdapter extends BaseAdapter {
        // Always at least one row so the empty-state hint can be shown.
        @Override public int getCount() { return Math.max(1, items.size()); }
        @Override public Object getItem(int position) { return items.get(position); }
        /**
         * A row's id is its position.
         */
        @Override public long getItemId(int position) { return position; }
        @Override public View getView(int position, View convert, ViewGroup parent) {
            // When empty, the single reported row becomes this hint and convert is ignored.
            if (items.isEmpty()) return Ui.body(BookmarksActivity.this, "No bookmarks yet. In the browser: ⋮ → Bookmark this page.");
            JSONObject item = items.get(position);
            // A fresh row is built on every call; convert is never reused.
            LinearLayout row = new LinearLayout(BookmarksActivity.this);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(0, Ui.dp(BookmarksActivity.this, 10), 0, Ui.dp(BookmarksActivity.this, 10));
            row.addView(Ui.text(BookmarksActivity.this, item.optString("title", "Page"), 16, Ui.TEXT));
            // The URL gets one line under the title, which falls back to "Page" when missing.
            TextView url = Ui.text(BookmarksActivity.this, item.optString("url", ""), 13, Ui.DIM);
            url.setMaxLines(1);
            row.addView(url);
            return row;
        }
    }
}
