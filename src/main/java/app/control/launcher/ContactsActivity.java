/*
 * Lists the contacts stored in the profile and handles contact-card exchange. onResume reloads the
 * list from Profile each time the screen comes back, so changes made in ContactEditActivity show
 * up; tapping a row opens that editor with the row position as its index, and "Add contact" opens
 * it with -1. "Scan a card" starts ScanActivity for a result; a scanned payload that parses as a
 * card is filed through ContactCard.apply, its summary is toasted and the list is reloaded. "My
 * contact card" shows my own card as a QR dialog.
 */
package app.control.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import org.json.JSONObject;

/** The contact list stored in the profile, with contact-card exchange. */
public class ContactsActivity extends Activity {
    /**
     * Request code matched in onActivityResult to pick out the scanner's result.
     */
    private static final int REQ_SCAN = 7500;
    /**
     * Snapshot from Profile.contactList, null until the first onResume; the adapter reads it for
     * every row.
     */
    private List<JSONObject> contacts;
    private ContactAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = Ui.column(this);
        int pad = Ui.dp(this, 20);
        root.setPadding(pad, Ui.dp(this, 20), pad, Ui.dp(this, 16));
        setContentView(root);

        root.addView(Ui.screenTitle(this, "Contacts"));
        root.addView(Ui.body(this,
                "Your people, stored in your profile — they travel with it to your next phone. "
                        + "Exchange contact cards to swap relay keys: the card carries your public "
                        + "key and a DM key, so chat works with no accounts anywhere."));

        // Card row: show my card, or scan someone else's.
        LinearLayout identityRow = new LinearLayout(this);
        identityRow.setOrientation(LinearLayout.HORIZONTAL);
        Button myCard = Ui.button(this, "My contact card", true);
        myCard.setOnClickListener(v -> showMyCard());
        // Width 0 with weight 1 on both buttons splits the row into equal halves.
        identityRow.addView(myCard, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button scan = Ui.button(this, "Scan a card", false);
        scan.setOnClickListener(v -> startActivityForResult(new Intent(this, ScanActivity.class), REQ_SCAN));
        LinearLayout.LayoutParams scanLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        scanLp.setMargins(Ui.dp(this, 8), 0, 0, 0);
        identityRow.addView(scan, scanLp);
        root.addView(identityRow, Ui.wrap(0, 10, 0, 0, this));

        ListView list = new ListView(this);
        list.setDivider(null);
        adapter = new ContactAdapter();
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            // The "No contacts yet." placeholder row is not a contact.
            if (contacts == null || contacts.isEmpty()) return;
            Intent edit = new Intent(this, ContactEditActivity.class);
            // The row position is passed as the index the editor looks up in the profile's
            // contacts.
            edit.putExtra("index", position);
            startActivity(edit);
        });
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                0, 1));

        Button add = Ui.button(this, "Add contact", true);
        add.setOnClickListener(v -> {
            Intent edit = new Intent(this, ContactEditActivity.class);
            // -1 makes the editor treat this as a new contact, appended when saved.
            edit.putExtra("index", -1);
            startActivity(edit);
        });
        root.addView(add, Ui.wrap(0, 10, 0, 0, this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every resume, so edits, additions and deletions made in the editor appear on
        // return.
        contacts = Profile.contactList(this);
        adapter.notifyDataSetChanged();
    }

    /** My contact card as a QR dialog — relay public key + a DM key. */
    private void showMyCard() {
        // QR side is 80% of the screen width; a 1080 px wide screen gives 864 px.
        int px = (int) (getResources().getDisplayMetrics().widthPixels * 0.8f);
        // The payload is rebuilt from the profile each time, so a changed name or key shows up on
        // the next open.
        Bitmap bitmap = QrRender.render(ContactCard.myPayload(this), px);
        if (bitmap == null) {
            Toast.makeText(this, "Couldn't render the card.", Toast.LENGTH_LONG).show();
            return;
        }
        ImageView qr = new ImageView(this);
        qr.setImageBitmap(bitmap);
        qr.setBackgroundColor(0xFFFFFFFF);
        new AlertDialog.Builder(this)
                .setTitle("Your contact card — " + Profile.displayName(this))
                .setMessage("Whoever scans this gets your relay public key and a DM key for messaging you — "
                        + "no account, no server holding your contacts. The card carries a key, so share it "
                        + "like one.")
                .setView(qr)
                .setPositiveButton("Done", null)
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful scan that returned an intent is handled; a cancelled scan changes
        // nothing and shows no toast.
        if (requestCode == REQ_SCAN && resultCode == RESULT_OK && data != null) {
            // A missing result extra gives null, which parse turns into the "isn't a contact
            // card" toast.
            JSONObject card = ContactCard.parse(data.getStringExtra(ScanActivity.RESULT_TEXT));
            if (card == null) {
                Toast.makeText(this, "That QR isn't a contact card.", Toast.LENGTH_LONG).show();
                return;
            }
            // apply merges onto an existing contact by relay key, or by name when the card has no
            // key, adds a new one otherwise, and returns the line to show.
            String summary = ContactCard.apply(this, card);
            Toast.makeText(this, summary, Toast.LENGTH_LONG).show();
            // Reloads so the filed contact appears in the list.
            contacts = Profile.contactList(this);
            adapter.notifyDataSetChanged();
            return;
        }
    }

    /**
     * Fingerprint of the base64url-decoded key; any decode or fingerprint failure gives "…", so a
     * malformed stored key still renders a row.
     */
    private static String shortKey(String relayKey) {
        try {
            return RelayKeys.fingerprint(RelayKeys.b64UrlDecode(relayKey));
        } catch (Exception e) {
            return "…";
        }
    }

    private class ContactAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // 0 before the first load, otherwise at least 1 so an empty list shows the placeholder
            // row: no contacts gives 1 row, 3 contacts give 3.
            return contacts == null ? 0 : Math.max(1, contacts.size());
        }

        @Override
        public Object getItem(int position) {
            return contacts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Covers the single placeholder row counted by getCount for an empty list.
            if (contacts == null || contacts.isEmpty()) {
                return Ui.body(ContactsActivity.this, "No contacts yet.");
            }
            // Each row shows the name, then either the relay key fingerprint with the DM status or
            // a prompt to re-exchange a card.
            JSONObject contact = contacts.get(position);
            LinearLayout row = new LinearLayout(ContactsActivity.this);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(0, Ui.dp(ContactsActivity.this, 10), 0, Ui.dp(ContactsActivity.this, 10));
            row.addView(Ui.text(ContactsActivity.this, contact.optString("name", "Unnamed"), 17, Ui.TEXT));
            String relayKey = contact.optString("relayKey", "");
            if (!relayKey.isEmpty()) {
                TextView fp = Ui.text(ContactsActivity.this, "relay key " + shortKey(relayKey)
                                + (contact.optString("dmKey", "").isEmpty() ? " · no DM key yet"
                                : " · DM ready"),
                        13, Ui.DIM);
                fp.setTypeface(Typeface.MONOSPACE);
                row.addView(fp);
            } else {
                row.addView(Ui.text(ContactsActivity.this,
                        "No relay key yet — re-exchange a contact card to chat", 13, Ui.SIGNAL));
            }
            return row;
        }
    }
}
