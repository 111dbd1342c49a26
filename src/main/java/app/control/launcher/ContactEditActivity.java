/*
 * Shows a form for one contact in the profile's contact array, chosen by the "index" extra, where
 * -1 means a new contact. The fields are filled from the stored object when the screen opens.
 * Saving rebuilds the array with the edited copy at that index, or appended when new, and writes
 * it back through Profile. The exchange card first saves pending edits, then mints a DM key for
 * the stored contact if it has none and shows a QR card with my relay key, my name and that key.
 * Message opens RoomActivity on the channel derived from the DM key, and delete rewrites the array
 * without the indexed entry.
 */
package app.control.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/** Adds or edits one contact stored in the profile: name, relay key,
 *  phone, email, walkie-talkie channel key, notes and controller flag. */
public class ContactEditActivity extends Activity {
    private EditText name;
    private EditText phone;
    private EditText email;
    private EditText meshKey;
    private EditText notes;
    private EditText relayKey;
    private Switch controller;
    /**
     * Position in the profile's contacts array that this screen edits, or -1 when adding; read
     * once from the intent and used by save, delete and the exchange card.
     */
    private int index;
    /**
     * The stored contact at index when the screen opens, or null for a new contact or an index
     * past the array's end; save points it at the freshly written copy.
     */
    private JSONObject existing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        index = getIntent().getIntExtra("index", -1);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Ui.BG);
        LinearLayout root = Ui.column(this);
        int pad = Ui.dp(this, 20);
        root.setPadding(pad, Ui.dp(this, 20), pad, Ui.dp(this, 24));
        scroll.addView(root);
        setContentView(scroll);

        root.addView(Ui.screenTitle(this, index < 0 ? "Add contact" : "Contact"));

        existing = null;
        if (index >= 0) {
            JSONArray contacts = Profile.contacts(this);
            // An index at or past the array's length leaves existing null, so the form opens blank
            // while the title still reads "Contact".
            if (index < contacts.length()) existing = contacts.optJSONObject(index);
        }

        name = field(root, "Name", existing, "name");
        relayKey = field(root, "Relay public key (from their contact card)", existing, "relayKey");
        // The hint reflects what was stored when the screen opened, not the text in the relay key
        // field, so typing a key only changes it after a save and a reopen.
        if (existing != null && !existing.optString("relayKey", "").isEmpty()) {
            root.addView(Ui.text(this, existing.optString("dmKey", "").isEmpty()
                    ? "Relay key on file. No DM key yet — the exchange card below creates one for this contact."
                    : "Relay key + DM key on file — direct messages are ready.", 13, Ui.DIM), Ui.wrap(0, 2, 0, 0, this));
        } else {
            root.addView(Ui.text(this,
                    "No relay key yet — re-exchange a contact card to chat. The key fills itself in when you scan "
                            + "their card (Contacts → Scan a card); typing it by hand works too.",
                    13, Ui.SIGNAL), Ui.wrap(0, 2, 0, 0, this));
        }
        phone = field(root, "Phone", existing, "phone");
        email = field(root, "Email", existing, "email");
        meshKey = field(root, "Walkie-talkie channel key (optional)", existing, "meshKey");
        notes = field(root, "Notes", existing, "notes");

        controller = new Switch(this);
        controller.setText("Controller — may send authenticated SMS commands to Control");
        controller.setTextColor(Ui.TEXT);
        controller.setTextSize(15);
        // Off for a new contact or for one stored without the flag.
        controller.setChecked(existing != null && existing.optBoolean("controller", false));
        controller.setPadding(0, Ui.dp(this, 14), 0, Ui.dp(this, 4));
        root.addView(controller);
        root.addView(Ui.body(this,
                "A controller still needs the command secret. SMS is authenticated, not encrypted — carriers can read texts."));

        Button save = Ui.button(this, "Save contact", true);
        save.setOnClickListener(v -> {
            // Only the name is required; every other field may be saved empty.
            if (name.getText().toString().trim().isEmpty()) {
                Toast.makeText(this, "A contact needs a name.", Toast.LENGTH_SHORT).show();
                return;
            }
            // save catches its own exceptions, so finish runs whether or not the write succeeded.
            save();
            finish();
        });
        root.addView(save, Ui.wrap(0, 18, 0, 0, this));

        // Message only appears for a contact that already had a relay key when the screen opened;
        // key, DM key and name are captured here, so later edits in the form don't reach startDm.
        if (existing != null && !existing.optString("relayKey", "").isEmpty()) {
            String peerPub = existing.optString("relayKey");
            String dmKey = existing.optString("dmKey", "");
            String peerName = existing.optString("name", "Chat");
            Button message = Ui.button(this, "Message", true);
            message.setOnClickListener(v -> startDm(peerPub, dmKey, peerName));
            root.addView(message, Ui.wrap(0, 8, 0, 0, this));
        }
        // Shown for any stored contact, key or not; showExchangeCard returns quietly if index no
        // longer fits the array.
        if (existing != null) {
            String peerName = existing.optString("name", "them");
            Button exchange = Ui.button(this, "Exchange card for " + peerName, false);
            exchange.setOnClickListener(v -> showExchangeCard(peerName));
            root.addView(exchange, Ui.wrap(0, 8, 0, 0, this));
        }

        if (index >= 0) {
            Button delete = Ui.button(this, "Delete contact", false);
            delete.setOnClickListener(v -> {
                // Delete reloads the array and copies every entry except the one at index, so
                // later contacts shift down one position; unsaved form edits are dropped.
                JSONArray contacts = Profile.contacts(this);
                JSONArray kept = new JSONArray();
                for (int i = 0; i < contacts.length(); i++) {
                    if (i != index) kept.put(contacts.opt(i));
                }
                Profile.saveContacts(this, kept);
                finish();
            });
            root.addView(delete, Ui.wrap(0, 8, 0, 0, this));
        }
    }

    /**
     * Builds one single-line box labelled by its hint, prefilled from object[key], which is empty
     * when the key is absent or object is null, and adds it to root with a 10dp top margin.
     */
    private EditText field(LinearLayout root, String label, JSONObject object, String key) {
        EditText f = new EditText(this);
        f.setHint(label);
        if (object != null) f.setText(object.optString(key, ""));
        f.setTextColor(Ui.TEXT);
        f.setHintTextColor(Ui.DIM);
        f.setTextSize(16);
        f.setSingleLine(true);
        f.setBackground(Ui.roundedStroke(this, Ui.SURFACE, 12, Ui.LINE));
        f.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
        root.addView(f, Ui.wrap(0, 10, 0, 0, this));
        return f;
    }

    private void save() {
        try {
            // Copying existing through its JSON text keeps keys the form doesn't show, such as
            // dmKey or matrixId, while leaving existing itself untouched until the write succeeds.
            // Each form field below overwrites its key with trimmed text, so clearing a field
            // stores an empty string.
            JSONObject contact = existing != null ? new JSONObject(existing.toString()) : new JSONObject();
            contact.put("name", name.getText().toString().trim());
            contact.put("relayKey", relayKey.getText().toString().trim());
            contact.put("phone", phone.getText().toString().trim());
            contact.put("email", email.getText().toString().trim());
            contact.put("meshKey", meshKey.getText().toString().trim());
            contact.put("notes", notes.getText().toString().trim());
            contact.put("controller", controller.isChecked());

            JSONArray contacts = Profile.contacts(this);
            JSONArray updated = new JSONArray();
            // The array is rebuilt, with the entry at index swapped for the edited copy. Example:
            // index 1 in [A, B, C] gives [A, B', C]; index -1 matches nothing and the next line
            // appends, giving [A, B, C, new].
            for (int i = 0; i < contacts.length(); i++) {
                updated.put(i == index ? contact : contacts.get(i));
            }
            if (index < 0) updated.put(contact);
            Profile.saveContacts(this, updated);
            // The next save on this screen starts from the copy just written.
            existing = contact;
        } catch (Exception e) {
            // best effort — unchanged contact stays as it was
        }
    }

    /** Mint (first tap) or reuse this contact's DM key and show a card
     *  carrying my relay key, my name and that DM key. */
    private void showExchangeCard(String peerName) {
        // Pending form edits reach the stored array before it is reloaded below, so writing the DM
        // key doesn't save the old values over them.
        save(); // store pending edits first
        try {
            JSONArray contacts = Profile.contacts(this);
            if (index < 0 || index >= contacts.length()) return;
            JSONObject contact = contacts.getJSONObject(index);
            String dmKey = contact.optString("dmKey", "");
            // The DM key is minted once per contact, on the first tap, and stored before the card
            // is shown; later taps show the same key.
            if (dmKey.isEmpty()) {
                dmKey = Profile.newChannelKey();
                contact.put("dmKey", dmKey);
                Profile.saveContacts(this, contacts);
            }
            // Same fields as ContactCard.myPayload, except that "dm" carries this contact's own
            // key rather than Profile.cardDmKey.
            JSONObject card = new JSONObject();
            card.put("app", ContactCard.MARKER);
            card.put("v", ContactCard.VERSION);
            card.put("name", Profile.displayName(this));
            card.put("pub", Profile.relayPub(this));
            card.put("dm", dmKey);

            // QR side is 80% of the screen width in pixels; a 1080 px wide screen gives 864.
            int px = (int) (getResources().getDisplayMetrics().widthPixels * 0.8f);
            Bitmap bitmap = QrRender.render(card.toString(), px);
            if (bitmap == null) {
                Toast.makeText(this, "Couldn't render the card.", Toast.LENGTH_LONG).show();
                return;
            }
            ImageView qr = new ImageView(this);
            qr.setImageBitmap(bitmap);
            qr.setBackgroundColor(0xFFFFFFFF);
            new AlertDialog.Builder(this)
                    .setTitle("Exchange card for " + peerName)
                    .setMessage("Have " + peerName + " scan this with Control (Contacts → Scan a card). It gives them "
                            + "your relay key and the DM key for the two of you — after that you can message each "
                            + "other from Chat, no accounts anywhere.")
                    .setView(qr)
                    .setPositiveButton("Done", null)
                    .show();
        } catch (Exception e) {
            Toast.makeText(this, "Couldn't build the card.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing DM key and a key for which RelayIds.dmChannelId returns null each end in a toast
     * instead of opening the room. Otherwise the room gets the channel id, the DM key, the display
     * name and the peer's relay key as extras.
     */
    private void startDm(String peerPub, String dmKey, String peerName) {
        if (dmKey == null || dmKey.isEmpty()) {
            Toast.makeText(this, "No DM key for this contact yet — show them the exchange card below "
                    + "and have them scan it, or scan theirs. If they already scanned YOUR card, the "
                    + "conversation is waiting in Chat.", Toast.LENGTH_LONG).show();
            return;
        }
        String channelId = RelayIds.dmChannelId(dmKey);
        if (channelId == null) {
            Toast.makeText(this, "That DM key isn't usable — re-exchange a contact card.", Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, RoomActivity.class);
        intent.putExtra("channelId", channelId);
        intent.putExtra("channelKey", dmKey);
        intent.putExtra("name", peerName);
        intent.putExtra("peerPub", peerPub);
        startActivity(intent);
    }
}
