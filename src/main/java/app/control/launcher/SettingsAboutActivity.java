/*
 * Builds a scrolling About page showing the installed version name and build number, read from the
 * package manager, followed by fixed text on what the app does and the limits of its chat, walkie
 * channels, SMS control, device admin and profile export.
 */
package app.control.launcher;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class SettingsAboutActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The column sits inside a ScrollView so the long paragraphs below can scroll on small
        // screens.
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Ui.BG);
        LinearLayout page = Ui.column(this);
        int pad = Ui.dp(this, 20);
        page.setPadding(pad, Ui.dp(this, 20), pad, Ui.dp(this, 24));
        scroll.addView(page);
        setContentView(scroll);

        // Defaults kept when the package lookup throws, so the line then reads version unknown,
        // build 0.
        String version = "unknown";
        int versionCode = 0;
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            // Both values come from this app's own package entry, looked up with no extra flags.
            version = pi.versionName;
            versionCode = pi.versionCode;
        } catch (Exception ignored) {
        }
        page.addView(Ui.screenTitle(this, "About Control"));
        page.addView(Ui.body(this, "Control " + version + " (build " + versionCode + ")"));
        // Everything from here on is fixed text; nothing else on this page reads settings or
        // state.
        page.addView(Ui.body(this,
                "One launcher that decides what this phone shows you: three swipe pages (Browser, Home, Walkie) with tiny page icons, an Apps sheet that rises from the bottom, a hold-anywhere circle menu, notification control, an ad filter, a browser with reader view, chat, and a 50-channel walkie-talkie."));
        page.addView(Ui.sectionLabel(this, "What's honest in this build"));
        page.addView(Ui.body(this,
                "\u2022 Chat runs on Control's own relay: no accounts, your profile key is the identity. Messages are sealed with each conversation's channel key and the relay stores ciphertext only \u2014 but it does see who talks and when, and anyone holding a channel key can read that channel. It is not Signal-grade end-to-end encryption.\n"
                + "\u2022 Walkie private channels: the key gates and seals every road \u2014 Wi-Fi mesh, Bluetooth, LAN, and the relay alike (membership on the relay is a signed add by a member; the key itself travels only in invite QRs and contact cards). Open channels are public by design.\n"
                + "\u2022 SMS remote control is authenticated, not encrypted \u2014 your carrier can read texts.\n"
                + "\u2022 Device admin is not root; Deep view is a fixed, audited set of shell operations, never a general shell, and it stops at every reboot until restarted.\n"
                + "\u2022 Your profile exports encrypted, always. Your identity key travels inside that encrypted file \u2014 anyone holding it is you. A background photo stays on this device by design."));
    }
}
