/*
 * Edits one channel slot, loaded by the number passed in the launching intent, and stores it
 * through Profile.saveSlot when Save or Show invite is pressed. The label, mode switch and member
 * checkboxes are copied into the slot JSON only inside saveSlot, while the key buttons write a new
 * key into the slot object straight away and refresh the key and relay texts. Member checkboxes
 * are built from the contact list in the same order as memberContacts, so saveSlot can pair them
 * by index. Reset hands the number to Profile.resetSlot and closes without saving the form.
 */
package app.control.launcher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Per-channel editor. One screen for one of the 50 slots: a label,
 * an open/private switch, and — when private — the channel key actions: generate
 * a fresh key, show the invite QR, and tick which contacts are members.
 */
public class ChannelEditActivity extends Activity {

    /**
     * Slot number from the intent extra "number", or 1 if the extra is absent; titles, relay text,
     * save and reset all use it.
     */
    private int number;
    /**
     * Working slot JSON: the key buttons change it in place, and saveSlot fills in the form fields
     * before storing it.
     */
    private JSONObject slot;
    private EditText labelInput;
    private Switch privateSwitch;
    private LinearLayout privateBox;
    private TextView keyText;
    private TextView relayText;
    /**
     * Parallel lists: the checkbox at index i belongs to the contact at index i, and saveSlot
     * relies on this to map ticks back to contacts.
     */
    private final List<CheckBox> memberBoxes = new ArrayList<>();
    private final List<JSONObject> memberContacts = new ArrayList<>();

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        number = getIntent().getIntExtra("number", 1);
        slot = Profile.slot(this, number);

        LinearLayout root = Ui.column(this);
        int pad = Ui.dp(this, 16);
        root.setPadding(pad, pad, pad, pad);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);

        root.addView(Ui.screenTitle(this, "Channel " + number));
        root.addView(Ui.body(this, TunerView.frequencyText(number)
                + " — the number is the channel's identity, like a real radio."));

        root.addView(Ui.sectionLabel(this, "Label"));
        labelInput = Ui.input(this, "Label (optional), e.g. Worksite");
        labelInput.setText(slot.optString("label", ""));
        root.addView(labelInput, Ui.wrap(0, 0, 0, 4, this));

        root.addView(Ui.sectionLabel(this, "Mode"));
        privateSwitch = new Switch(this);
        privateSwitch.setText("Private — only members with this channel's key");
        privateSwitch.setTextColor(Ui.TEXT);
        privateSwitch.setTextSize(15);
        privateSwitch.setChecked(Profile.isPrivate(slot));
        root.addView(privateSwitch, Ui.wrap(0, 0, 0, 4, this));
        root.addView(Ui.body(this, "Open: any nearby device tuned to channel "
                + number + " can join, like a real radio channel. "
                + "Private: the key below works like a privacy code — same number, "
                + "different group."));

        // Holds every private-only control (key text, key buttons, member list), and its
        // visibility follows the switch.
        privateBox = Ui.column(this);
        root.addView(privateBox);

        keyText = Ui.body(this, "");
        privateBox.addView(keyText);

        Button gen = Ui.button(this, "Generate a new key", false);
        gen.setOnClickListener(v -> {
            try {
                // Puts the new key into the slot object at once; it goes to Profile.saveSlot when
                // Save or Show invite is next pressed.
                slot.put("key", Profile.newChannelKey());
            } catch (Exception ignored) {
            }
            refreshKey();
            refreshRelay();
            Toast.makeText(this, "New key. Members need the new invite.",
                    Toast.LENGTH_LONG).show();
        });
        privateBox.addView(gen, Ui.wrap(0, 6, 0, 0, this));

        Button invite = Ui.button(this, "Show invite QR for this channel", false);
        invite.setOnClickListener(v -> showInvite());
        privateBox.addView(invite, Ui.wrap(0, 6, 0, 0, this));

        privateBox.addView(Ui.sectionLabel(this, "Members (your contacts)"));
        JSONArray members = slot.optJSONArray("members");
        // Stored members are relay keys or "name:" entries; a set lets each contact's tick state
        // be found with one lookup.
        Set<String> memberKeys = new HashSet<>();
        if (members != null) {
            for (int i = 0; i < members.length(); i++) memberKeys.add(members.optString(i));
        }
        for (JSONObject c : Profile.contactList(this)) {
            String rk = c.optString("relayKey", "");
            String name = c.optString("name", "");
            CheckBox cb = new CheckBox(this);
            cb.setText(name + (rk.isEmpty() ? " (no relay key yet — exchange a contact "
                    + "card to add them on the internet road)" : " · key " + shortKey(rk)));
            cb.setTextColor(Ui.TEXT);
            cb.setTextSize(15);
            // A contact without a relay key is matched as "name:" plus its name, the same form
            // saveSlot writes, so a keyless contact named X matches the stored entry "name:X".
            String mkey = rk.isEmpty() ? "name:" + name : rk;
            cb.setChecked(memberKeys.contains(mkey));
            memberBoxes.add(cb);
            memberContacts.add(c);
            privateBox.addView(cb);
        }
        // Fetches the contact list again only to show a hint when it is empty, in which case the
        // loop above added no checkboxes.
        if (Profile.contactList(this).isEmpty()) {
            privateBox.addView(Ui.body(this, "No contacts yet — add some in "
                    + "Settings → Contacts."));
        }

        // Turning private on with no key yet generates one, so the key text has something to show;
        // turning it off leaves any existing key in the slot.
        privateSwitch.setOnCheckedChangeListener((b, checked) -> {
            privateBox.setVisibility(checked ? View.VISIBLE : View.GONE);
            if (checked && slot.optString("key", "").isEmpty()) {
                try {
                    slot.put("key", Profile.newChannelKey());
                } catch (Exception ignored) {
                }
                refreshKey();
            }
        });
        // Initial visibility comes from the stored mode, because setChecked above ran before this
        // listener was attached and so did not fire it.
        privateBox.setVisibility(Profile.isPrivate(slot) ? View.VISIBLE : View.GONE);
        refreshKey();

        root.addView(Ui.sectionLabel(this, "Internet (Control Relay)"));
        relayText = Ui.body(this, "");
        root.addView(relayText);
        refreshRelay();

        Button save = Ui.button(this, "Save channel", true);
        save.setOnClickListener(v -> {
            saveSlot();
            Toast.makeText(this, "Channel " + number + " saved.", Toast.LENGTH_SHORT)
                    .show();
            finish();
        });
        root.addView(save, Ui.wrap(0, 16, 0, 0, this));

        Button reset = Ui.button(this, "Reset to open, unlabeled default", false);
        reset.setOnClickListener(v -> {
            Profile.resetSlot(this, number);
            Toast.makeText(this, "Channel " + number + " reset.",
                    Toast.LENGTH_SHORT).show();
            finish();
        });
        root.addView(reset, Ui.wrap(0, 8, 0, 0, this));
    }

    /**
     * Shows at most the first 18 characters of the key: a 44-character key appears as 18
     * characters plus an ellipsis, and an empty key as "No key yet.".
     */
    private void refreshKey() {
        String key = slot.optString("key", "");
        keyText.setText(key.isEmpty() ? "No key yet."
                : "Channel key: " + (key.length() > 18 ? key.substring(0, 18) + "…" : key)
                        + "\nShare it only via the invite QR or a profile exchange.");
    }

    /**
     * Turns a base64url relay key into its RelayKeys fingerprint for the checkbox label; any
     * decode or fingerprint exception shows an ellipsis instead.
     */
    private static String shortKey(String b64) {
        try {
            return RelayKeys.fingerprint(RelayKeys.b64UrlDecode(b64));
        } catch (Exception e) {
            return "…";
        }
    }

    private void refreshRelay() {
        if (Profile.isPrivate(slot)) {
            // The relay id is derived from RelayIds.wireNumber of the number and any stored
            // wireId, plus the key; a null id is shown as "(no valid key)".
            String rid = RelayIds.walkieChannelId(RelayIds.wireNumber(number,
                    slot.optString("wireId", "")), true, slot.optString("key", ""));
            relayText.setText("On the internet road this channel rides the Control "
                    + "relay as " + (rid == null ? "(no valid key)" : rid) + ". Checked "
                    + "members with relay keys are added over the relay when the "
                    + "channel is tuned; bursts and texts are sealed with the channel "
                    + "key, and the relay stores ciphertext only.");
        } else {
            relayText.setText("Open channels ride the relay as open:" + number + " — "
                    + "public by design, no membership and no sealing, like a real radio "
                    + "channel.");
        }
    }

    /**
     * Copies the trimmed label, the switch state as "private" or "open", and the checked contacts
     * into the slot, then stores it. The members array is rebuilt from the checkboxes alone, so
     * stored entries that match no listed contact are not kept. A JSON exception stops the copying
     * early, but the slot is still passed to saveSlot.
     */
    private void saveSlot() {
        try {
            slot.put("label", labelInput.getText().toString().trim());
            slot.put("mode", privateSwitch.isChecked() ? "private" : "open");
            JSONArray arr = new JSONArray();
            for (int i = 0; i < memberBoxes.size(); i++) {
                if (memberBoxes.get(i).isChecked()) {
                    JSONObject c = memberContacts.get(i);
                    String rk = c.optString("relayKey", "");
                    arr.put(rk.isEmpty() ? "name:" + c.optString("name", "") : rk);
                }
            }
            slot.put("members", arr);
        } catch (Exception ignored) {
        }
        Profile.saveSlot(this, slot);
    }

    private void showInvite() {
        // Saves first because the invite screen receives only the number and loads the slot
        // itself, so the QR can only carry the label, mode and key once they are stored.
        saveSlot();
        Intent i = new Intent(this, ChannelInviteActivity.class);
        i.putExtra(ChannelInviteActivity.EXTRA_NUMBER, number);
        startActivity(i);
    }
}
