package app.control.launcher;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

/**
 * The locked screen for when a text command locks Control. While the lock flag is set,
 * MainActivity routes back here so the app can't be used. Entering the command secret unlocks it.
 */
public class LockActivity extends Activity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opened with the flag already clear, so there is nothing to unlock.
        if (!Prefs.get(this).getBoolean(Prefs.KEY_APP_LOCKED, false)) { finish(); return; }

        LinearLayout page = Ui.column(this);
        int pad = Ui.dp(this, 24);
        page.setPadding(pad, Ui.dp(this, 48), pad, Ui.dp(this, 24));
        setContentView(page);

        page.addView(Ui.screenTitle(this, "Control is locked"));
        page.addView(Ui.body(this, "This lock was set by an authenticated text command. "
                + "Enter the same command secret to unlock this phone's Control screens."));

        final EditText secret = Ui.input(this, "Command secret");
        // The password variation masks the secret as it is typed.
        secret.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        page.addView(secret, Ui.wrap(0, 18, 0, 0, this));

        Button unlock = Ui.button(this, "Unlock", true);
        unlock.setOnClickListener(v -> {
            // Leading and trailing spaces are ignored before matching.
            if (Profile.smsSecretMatches(this, secret.getText().toString().trim())) {
                // Clear the flag before finishing, or MainActivity's onResume would start this
                // screen again.
                Prefs.get(this).edit().putBoolean(Prefs.KEY_APP_LOCKED, false).apply();
                OwnLog.log(this, "Text control", "Control unlocked in the app");
                finish();
            } else {
                Toast.makeText(this, "That secret doesn't match.", Toast.LENGTH_SHORT).show();
            }
        });
        page.addView(unlock, Ui.wrap(0, 12, 0, 0, this));
    }

    /**
     * Back is swallowed; only a matching secret finishes this screen.
     */
    @Override public void onBackPressed() { /* locked: no way out but a valid unlock */ }
}
