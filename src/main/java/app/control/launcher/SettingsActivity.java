package app.control.launcher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.Toast;

/** Settings: a plain list of rows, each opening its screen or flipping its switch. */
public class SettingsActivity extends Activity {
    private LinearLayout root;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Ui.BG);
        root = Ui.column(this);
        int pad = Ui.dp(this, 20);
        root.setPadding(pad, Ui.dp(this, 24), pad, pad);
        scroll.addView(root);
        setContentView(scroll);

        root.addView(Ui.screenTitle(this, "Settings"));

        root.addView(Ui.sectionLabel(this, "Home screen"));
        Switch clock = toggle("Show the clock", Profile.showClock(this));
        clock.setOnCheckedChangeListener((b, on) -> Profile.setShowClock(this, on));
        row("Choose favorites", v -> startActivity(
                AppPickerActivity.intent(this, Prefs.KEY_FAVORITES, "Favorites")));
        row("Background", v -> open(BackgroundActivity.class));
        row("Make Control the home app", v -> HomeRole.request(this, MainActivity.REQ_HOME_ROLE));

        root.addView(Ui.sectionLabel(this, "Notifications"));
        row("Muted apps", v -> startActivity(
                AppPickerActivity.intent(this, Prefs.KEY_MUTED_APPS, "Muted apps")));

        root.addView(Ui.sectionLabel(this, "Browser"));
        Switch js = toggle("JavaScript", Profile.jsEnabled(this));
        js.setOnCheckedChangeListener((b, on) -> Profile.setJsEnabled(this, on));

        root.addView(Ui.sectionLabel(this, "Protection"));
        row("Ad filter", v -> open(SettingsFilterActivity.class));
        row("Device admin", v -> open(SettingsAdminActivity.class));
        row("SMS remote control", v -> open(SettingsSmsActivity.class));
        row("Turn Deep view off", v -> new Thread(() -> {
            ShellBridgeClient.Response r = BridgeControl.stopBridge(this, BridgeControl.ORIGIN_UI);
            runOnUiThread(() -> Toast.makeText(this, r.ok ? r.text : "Bridge did not stop: " + r.error,
                    Toast.LENGTH_LONG).show());
        }, "settings-bridge-stop").start());

        root.addView(Ui.sectionLabel(this, "You"));
        row("Profile & backup", v -> open(SettingsProfileActivity.class));
        row("Contacts", v -> open(ContactsActivity.class));
        row("About", v -> open(SettingsAboutActivity.class));
    }

    private void open(Class<?> screen) {
        startActivity(new Intent(this, screen));
    }

    private void row(String label, View.OnClickListener click) {
        View b = Ui.button(this, label, false);
        b.setOnClickListener(click);
        root.addView(b, Ui.wrap(0, 6, 0, 0, this));
    }

    private Switch toggle(String label, boolean on) {
        Switch s = new Switch(this);
        s.setText(label);
        s.setTextColor(Ui.TEXT);
        s.setChecked(on);
        root.addView(s, Ui.wrap(0, 6, 0, 0, this));
        return s;
    }
}
