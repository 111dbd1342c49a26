/*
 * Shows whether device admin is active through AdminControl and lets the user turn it off directly
 * or on through the system activation screen. The lock button locks the phone through
 * AdminControl.lockNow when admin is active; otherwise it sets the app-locked pref and opens
 * LockActivity. The status line is refreshed on every resume and after the activation screen
 * returns.
 */
package app.control.launcher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

// Device admin settings: turn device admin on or off, and lock the phone
// (or only Control's screens when admin is off).
public class SettingsAdminActivity extends Activity {
    /**
     * Request code that matches the activation screen's answer in onActivityResult.
     */
    private static final int REQ_ADMIN = 7003;

    private TextView adminStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Ui.BG);
        LinearLayout page = Ui.column(this);
        int pad = Ui.dp(this, 20);
        page.setPadding(pad, Ui.dp(this, 20), pad, Ui.dp(this, 24));
        scroll.addView(page);
        setContentView(scroll);

        page.addView(Ui.screenTitle(this, "Device admin"));
        page.addView(Ui.body(this,
                "Device admin lets Control lock this phone for real (the LOCK text command and the button below), and erase it only through the two-step WIPE DEVICE text command. It is not root, it cannot read your messages or files, and it does not affect Deep view or the shell bridge. Turn it off here any time."));

        adminStatus = Ui.text(this, "", 15, Ui.ACCENT);
        page.addView(adminStatus, Ui.wrap(0, 8, 0, 0, this));

        Button toggle = Ui.button(this, "Turn device admin on / off", false);
        toggle.setOnClickListener(view -> {
            // Turning off takes effect at once; turning on only launches the system screen, whose
            // answer arrives later in onActivityResult.
            if (AdminControl.isActive(this)) {
                AdminControl.deactivate(this);
                Toast.makeText(this, "Device admin off.", Toast.LENGTH_SHORT).show();
            } else {
                startActivityForResult(AdminControl.activationIntent(this), REQ_ADMIN);
            }
            // Just after launching activation this still shows the old state; onActivityResult
            // refreshes again once the user answers.
            refreshStatus();
        });
        page.addView(toggle, Ui.wrap(0, 8, 0, 0, this));

        Button lockNow = Ui.button(this, "Lock this phone now", true);
        lockNow.setOnClickListener(view -> {
            if (AdminControl.isActive(this)) {
                AdminControl.lockNow(this, BridgeControl.ORIGIN_UI, "");
            } else {
                // Honest fallback: without device admin, "lock" can only
                // lock Control's own screens.
                Prefs.get(this).edit().putBoolean(Prefs.KEY_APP_LOCKED, true).apply();
                Toast.makeText(this,
                        "Device admin is off — locking Control's screens only, not the whole phone.",
                        Toast.LENGTH_LONG).show();
                startActivity(new Intent(this, LockActivity.class));
            }
        });
        page.addView(lockNow, Ui.wrap(0, 8, 0, 0, this));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_ADMIN) {
            refreshStatus();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Picks up changes made while this screen was away, such as admin being turned off in
        // system settings.
        refreshStatus();
    }

    private void refreshStatus() {
        // adminStatus is set only in onCreate; the check keeps an earlier call from throwing.
        if (adminStatus != null) {
            adminStatus.setText(AdminControl.isActive(this)
                    ? "Device admin: on — LOCK locks the phone; WIPE DEVICE can erase it."
                    : "Device admin: off — LOCK locks Control's screens only.");
        }
    }
}
