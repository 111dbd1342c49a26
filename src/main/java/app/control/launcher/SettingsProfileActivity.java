/*
 * Builds the Profile & backup screen: a scrolling column with the identity fingerprint, an editor
 * for the display name and buttons that open the contacts, export and import screens. onCreate
 * creates the views once and keeps the fingerprint label and name field in fields, and onResume
 * refills both from Profile each time the screen shows again. onResume therefore depends on
 * onCreate having run first. The name is written only when Save is tapped.
 */
package app.control.launcher;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

public class SettingsProfileActivity extends Activity {
    /**
     * Kept as fields because onResume writes into views that onCreate creates; both stay null
     * until onCreate has run.
     */
    private TextView fp;
    private EditText nameInput;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // The column sits inside a ScrollView so the long explanatory texts and buttons stay
        // reachable on short screens.
        ScrollView s = new ScrollView(this);
        s.setBackgroundColor(Ui.BG);
        LinearLayout pg = Ui.column(this);
        int p = Ui.dp(this, 20);
        pg.setPadding(p, Ui.dp(this, 20), p, Ui.dp(this, 24));
        s.addView(pg);
        setContentView(s);

        pg.addView(Ui.screenTitle(this, "Profile & backup"));
        pg.addView(Ui.body(this,
                "Favorites, mutes, filter, browser, contacts, chat channels — everything lives in "
                        + "one profile file that belongs to you. Export it (always encrypted) and import "
                        + "it on a new phone to bring your whole setup with you."));

        pg.addView(Ui.sectionLabel(this, "Identity key"));
        // The fingerprint and name are filled in onResume, so coming back from Import, which
        // does not run onCreate again, shows the imported identity.
        fp = Ui.text(this, "", 14, Ui.ACCENT);
        fp.setTypeface(Typeface.MONOSPACE);
        pg.addView(fp, Ui.wrap(0, 4, 0, 0, this));
        pg.addView(Ui.body(this,
                "Chat and walkie have no accounts: this Ed25519 key IS the identity. Your identity "
                        + "key travels only inside the encrypted profile file; anyone holding it is "
                        + "you. There is no recovery — lose the key (and every export) and the "
                        + "identity is gone; a fresh profile is a new identity that members must "
                        + "re-add."));

        // Display name used by chat and walkie-talkie; the default "Someone" shows as empty.
        pg.addView(Ui.body(this, "Your name (chat + walkie-talkie):"), Ui.wrap(0, 12, 0, 0, this));
        LinearLayout nr = new LinearLayout(this);
        nr.setOrientation(LinearLayout.HORIZONTAL);
        nameInput = new EditText(this);
        nameInput.setHint("e.g. Alex");
        nameInput.setTextColor(Ui.TEXT);
        nameInput.setHintTextColor(Ui.DIM);
        nameInput.setTextSize(16);
        nameInput.setSingleLine(true);
        nameInput.setBackgroundColor(Ui.SURFACE);
        nameInput.setPadding(Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 12), Ui.dp(this, 8));
        // Width 0 with weight 1 lets the field fill whatever width the Save button leaves over.
        nr.addView(nameInput, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Button nameSave = Ui.button(this, "Save", false);
        nameSave.setOnClickListener(v -> {
            // The trimmed text is saved with no length check here, so a field holding only spaces
            // is passed on as an empty string.
            Profile.setDisplayName(this, nameInput.getText().toString().trim());
            Toast.makeText(this, "Name saved", Toast.LENGTH_SHORT).show();
        });
        nr.addView(nameSave);
        pg.addView(nr, Ui.wrap(0, 6, 0, 0, this));

        Button addContact = Ui.button(this, "Contacts", false);
        // Each button only starts another activity and waits for no result; changes made there
        // show up through onResume when this screen returns.
        addContact.setOnClickListener(v -> startActivity(new Intent(this, ContactsActivity.class)));
        pg.addView(addContact, Ui.wrap(0, 8, 0, 0, this));

        Button exportBtn = Ui.button(this, "Export profile (encrypted)", true);
        exportBtn.setOnClickListener(v -> startActivity(new Intent(this, TransferActivity.class)));
        pg.addView(exportBtn, Ui.wrap(0, 8, 0, 0, this));

        Button importBtn = Ui.button(this, "Import profile", false);
        importBtn.setOnClickListener(v -> startActivity(new Intent(this, ImportActivity.class)));
        pg.addView(importBtn, Ui.wrap(0, 8, 0, 0, this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read again on every resume, so an identity replaced by an import is shown without
        // rebuilding the screen.
        fp.setText("You are your profile key · " + Profile.relayShortFingerprint(this));
        String name = Profile.displayName(this);
        // Overwriting the field on each resume also throws away any name typed but not saved
        // before leaving the screen.
        nameInput.setText("Someone".equals(name) ? "" : name);
    }
}
