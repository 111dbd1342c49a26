/*
 * Builds the SMS remote control settings screen and writes every change straight to Profile, with
 * no separate save step. The switch stores the on/off flag and asks for the SMS and location
 * permissions when it is turned on. The secret row checks a new command secret before handing it
 * to Profile. The controller checkboxes address contacts by their position in Profile.contactList
 * as read when the screen is built. Those positions are only valid while that list keeps its
 * order, since the screen does not reload it.
 */
package app.control.launcher;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SettingsSmsActivity extends Activity {

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        ScrollView s = new ScrollView(this);
        s.setBackgroundColor(Ui.BG);
        LinearLayout pg = Ui.column(this);
        int p = Ui.dp(this, 20);
        pg.setPadding(p, Ui.dp(this, 20), p, Ui.dp(this, 24));
        s.addView(pg);
        setContentView(s);

        pg.addView(Ui.screenTitle(this, "SMS remote control"));
        pg.addView(Ui.body(this,
                "Text commands are authenticated, not encrypted — your carrier can read SMS; keep commands to controls, not secrets. "
                        + "A text is obeyed only from a contact marked Controller below and only when its first word is the command secret. Default is off."));

        Switch enable = new Switch(this);
        enable.setText("Enable SMS remote control");
        enable.setTextColor(Ui.TEXT);
        enable.setTextSize(16);
        // The initial state is read once; each later toggle is persisted at once by the listener
        // below.
        enable.setChecked(Profile.smsControlEnabled(this));
        enable.setPadding(0, Ui.dp(this, 10), 0, Ui.dp(this, 10));
        enable.setOnCheckedChangeListener((v, checked) -> {
            Profile.setSmsControlEnabled(this, checked);
            if (checked) {
                // The flag has already been stored at this point, whatever the user answers to the
                // permission dialog.
                requestSmsPermissionsIfNeeded();
                // Only the missing secret is checked here; the toast's mention of a Controller
                // contact is advice, not a check.
                if (Profile.smsSecretHash(this).isEmpty()) Toast.makeText(this, "Set a command secret and mark at least one contact as Controller.", Toast.LENGTH_LONG).show();
            }
        });
        pg.addView(enable);

        // Worked out once when the screen is built; afterwards only a successful Set updates this
        // label.
        TextView secretStatus = Ui.body(this, Profile.smsSecretHash(this).isEmpty()
                ? "Command secret: not set"
                : "Command secret: set (only its hash is stored)");
        pg.addView(secretStatus, Ui.wrap(0, 8, 0, 0, this));
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        EditText secret = new EditText(this);
        secret.setHint("New secret — one word, at least 6 characters");
        secret.setTextColor(Ui.TEXT);
        secret.setHintTextColor(Ui.DIM);
        secret.setTextSize(16);
        secret.setSingleLine(true);
        secret.setBackgroundColor(Ui.SURFACE);
        secret.setPadding(Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 12), Ui.dp(this, 8));
        row.addView(secret, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Button set = Ui.button(this, "Set / rotate", false);
        set.setOnClickListener(v -> {
            String value = secret.getText().toString().trim();
            // The value is trimmed first, then needs at least 6 characters and no space or tab: "
            // abc123 " becomes "abc123" and is accepted, while "open sesame" is rejected for its
            // space.
            if (value.length() < 6 || value.contains(" ") || value.contains("\t")) {
                Toast.makeText(this, "Use one word of at least 6 characters.", Toast.LENGTH_LONG).show(); return;
            }
            Profile.setSmsSecret(this, value);
            // Clearing the field after saving keeps the plain secret from staying visible on
            // screen.
            secret.setText("");
            secretStatus.setText("Command secret: set (only its hash is stored)");
            Toast.makeText(this, "Command secret updated.", Toast.LENGTH_SHORT).show();
        });
        row.addView(set);
        pg.addView(row, Ui.wrap(0, 6, 0, 0, this));

        pg.addView(Ui.body(this, "Controllers (contacts with a phone number):"));
        // Contacts without a phone get no checkbox, but the loop index still counts them. With [A
        // without phone, B with phone], B's box writes to index 1, which matches B's position in
        // Profile's list.
        List<JSONObject> contacts = Profile.contactList(this);
        boolean any = false;
        for (int index = 0; index < contacts.size(); index++) {
            JSONObject c = contacts.get(index);
            String phone = c.optString("phone", "");
            if (phone.isEmpty()) continue;
            any = true;
            CheckBox box = new CheckBox(this);
            box.setText(c.optString("name", "Unnamed") + " · " + phone);
            box.setTextColor(Ui.TEXT);
            box.setTextSize(15);
            box.setChecked(c.optBoolean("controller", false));
            // A copy of the index that does not change, needed because the lambda cannot capture
            // the changing loop variable.
            int finalIndex = index;
            box.setOnCheckedChangeListener((v,checked) -> Profile.setContactController(this, finalIndex, checked));
            pg.addView(box);
        }
        // Shown only when no contact had a non-empty phone, including when the list is empty.
        if (!any) pg.addView(Ui.body(this, "No contacts with phone numbers yet. Add one in Settings → Profile & backup → Contacts, then return here."));
        pg.addView(Ui.body(this, "Commands: <secret> STATUS · QUIET · LOUD · FILTER ON · FILTER OFF · TUNE <1–50> · LOCATE · LOCK · WIPE PROFILE (then <secret> CONFIRM WIPE) · WIPE DEVICE (then <secret> CONFIRM WIPE DEVICE — erases the whole phone, and only works while device admin is on). LOCK locks the whole phone when device admin is on; without it, LOCK locks Control's screens only. LOCATE uses Android's last known location and only if location permission is granted."));
        Button log = Ui.button(this, "View command & control log", false);
        log.setOnClickListener(v -> startActivity(new Intent(this, SmsLogActivity.class)));
        pg.addView(log, Ui.wrap(0, 8, 0, 0, this));
    }

    /**
     * Asks only for the permissions not yet granted: receiving and sending SMS, plus fine location
     * for the LOCATE command. When all three are already granted, no dialog appears.
     */
    private void requestSmsPermissionsIfNeeded() {
        List<String> needed = new ArrayList<>();
        if (checkSelfPermission(Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) needed.add(Manifest.permission.RECEIVE_SMS);
        if (checkSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) needed.add(Manifest.permission.SEND_SMS);
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) needed.add(Manifest.permission.ACCESS_FINE_LOCATION);
        if (!needed.isEmpty()) requestPermissions(needed.toArray(new String[0]), REQ_SMS);
    }
    /**
     * Request code that marks this permission request in the result the platform sends back to the
     * activity.
     */
    private static final int REQ_SMS = 7002;
}
