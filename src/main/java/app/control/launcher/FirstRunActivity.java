/*
 * Offers, on first launch, a choice between a new profile and importing one. Start fresh calls
 * Profile.load, then stores KEY_FIRSTRUN_DONE and finishes. Import hands off to ImportActivity
 * without setting the flag here.
 */
package app.control.launcher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

/** Shown once on a fresh install: start with a new profile, or import one from another phone. */
public class FirstRunActivity extends Activity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Ui.BG);
        int pad = Ui.dp(this, 24);
        root.setPadding(pad, Ui.dp(this, 48), pad, pad);
        setContentView(root);

        root.addView(Ui.screenTitle(this, "Welcome to Control"));
        root.addView(Ui.body(this, "Control is your home screen. Start fresh with a new profile, "
                + "or bring the profile you exported from another phone: your favorites, "
                + "contacts, channels and identity key."));

        Button fresh = Ui.button(this, "Start fresh", true);
        fresh.setOnClickListener(v -> {
            Profile.load(this);
            done();
        });
        root.addView(fresh, Ui.wrap(0, 20, 0, 0, this));

        Button restore = Ui.button(this, "Import a profile", false);
        // ImportActivity marks first run done once a profile is installed.
        restore.setOnClickListener(v -> {
            startActivity(new Intent(this, ImportActivity.class));
            // Finishing removes this screen from the back stack, so going back from the import
            // screen does not return to it.
            finish();
        });
        root.addView(restore, Ui.wrap(0, 10, 0, 0, this));
    }

    private void done() {
        // apply() writes the flag asynchronously; the finish() that follows does not wait for it.
        Prefs.get(this).edit().putBoolean(Prefs.KEY_FIRSTRUN_DONE, true).apply();
        finish();
    }
}
