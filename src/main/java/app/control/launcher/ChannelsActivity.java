/*
 * Shows every slot of the bank as a five-column grid, where grid position p stands for channel p +
 * 1. Tapping a cell stores that number under PREF_LAST_CHANNEL and closes the screen, and
 * long-pressing opens ChannelEditActivity for it. The scan button starts ScanActivity and passes
 * any returned text to ChannelInvite.join. Cells are rebuilt from Profile in each getView, and
 * onResume and a scan result call notifyDataSetChanged so edits and joins made elsewhere appear.
 */
package app.control.launcher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * All 50 channels in a grid; tap one to tune to it. Labeled slots show their
 * name, private slots a different fill — the frequency numbers are the picker.
 * Long-press opens the per-channel editor.
 */
public class ChannelsActivity extends Activity {

    /**
     * Preference key for the tuned channel; ChannelInvite.tune writes the same key after a join,
     * so both ways of tuning land in one place.
     */
    static final String PREF_LAST_CHANNEL = "last_channel_number";
    private SlotAdapter adapter;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout root = Ui.column(this);
        int pad = Ui.dp(this, 16);
        root.setPadding(pad, Ui.dp(this, 16), pad, Ui.dp(this, 12));
        setContentView(root);

        root.addView(Ui.screenTitle(this, "Channels"));
        root.addView(Ui.body(this, "Tap a number to tune. Long-press to label it "
                + "or make it private."));
        Button scan = Ui.button(this, "Scan a channel invite QR", false);
        // Request code 7401 ties the scan result back to onActivityResult, which ignores any other
        // code.
        scan.setOnClickListener(v -> startActivityForResult(
                new Intent(this, ScanActivity.class), 7401));
        root.addView(scan, Ui.wrap(0, 10, 0, 0, this));

        GridView grid = new GridView(this);
        grid.setNumColumns(5);
        grid.setVerticalSpacing(Ui.dp(this, 6));
        grid.setHorizontalSpacing(Ui.dp(this, 6));
        grid.setPadding(0, Ui.dp(this, 12), 0, 0);
        adapter = new SlotAdapter();
        grid.setAdapter(adapter);
        grid.setOnItemClickListener((p, v, pos, id) -> {
            // Cells are numbered from 1 while positions start at 0: position 0 is channel 1, and
            // position 11 is channel 12.
            int number = pos + 1;
            Prefs.get(this).edit().putInt(PREF_LAST_CHANNEL, number).apply();
            Toast.makeText(this, "Tuned to "
                    + Profile.slotDisplayName(Profile.slot(this, number)),
                    Toast.LENGTH_SHORT).show();
            finish();
        });
        grid.setOnItemLongClickListener((p, v, pos, id) -> {
            Intent i = new Intent(this, ChannelEditActivity.class);
            i.putExtra("number", pos + 1);
            startActivity(i);
            return true;
        });
        // Zero height with weight 1 lets the grid fill the space left below the title, hint and
        // scan button.
        root.addView(grid, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the cells on return from the editor, whose saves and resets change labels and
        // modes.
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only a successful result for this screen's scan request that comes with an
        // intent; a cancelled scan does nothing.
        if (requestCode != 7401 || resultCode != RESULT_OK || data == null) return;
        String text = data.getStringExtra(ScanActivity.RESULT_TEXT);
        if (text == null) return;
        ChannelInvite.JoinResult r = ChannelInvite.join(this, text);
        // join returns null only when the text is not a channel invite. A JoinResult with joined
        // false, such as an out-of-range number or a private invite without a key, shows its
        // message and keeps this screen open.
        if (r == null) {
            Toast.makeText(this, "That QR isn't a channel invite.",
                    Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, r.message, Toast.LENGTH_LONG).show();
        if (r.joined) finish();      // lands you tuned and ready to talk
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    private class SlotAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return Profile.BANK_SIZE;
        }

        @Override
        public Object getItem(int pos) {
            return pos + 1;
        }

        @Override
        public long getItemId(int pos) {
            return pos + 1;
        }

        @Override
        public View getView(int pos, View convert, ViewGroup parent) {
            int number = pos + 1;
            JSONObject slot = Profile.slot(ChannelsActivity.this, number);
            boolean priv = Profile.isPrivate(slot);
            String label = slot.optString("label", "");

            LinearLayout cell = new LinearLayout(ChannelsActivity.this);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER);
            cell.setBackgroundColor(priv ? Ui.SURFACE2 : Ui.SURFACE);
            cell.setPadding(0, Ui.dp(ChannelsActivity.this, 10),
                                0, Ui.dp(ChannelsActivity.this, 10));

            TextView num = Ui.text(ChannelsActivity.this, String.valueOf(number),
                    22, priv ? Ui.ACCENT : Ui.TEXT);
            num.setGravity(Gravity.CENTER);
            cell.addView(num);

            TextView lab = Ui.text(ChannelsActivity.this,
                    label.isEmpty() ? (priv ? "private" : "open") : label, 10, Ui.DIM);
            lab.setGravity(Gravity.CENTER);
            lab.setMaxLines(1);
            cell.addView(lab);
            return cell;
        }
    }
}
