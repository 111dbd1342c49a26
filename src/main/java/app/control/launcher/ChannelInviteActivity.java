/*
 * Renders one slot's invite payload as a QR bitmap sized to the screen. Around the code it shows
 * the slot's name, frequency text and identity, plus what scanning the code grants. The slot is
 * loaded from the number in EXTRA_NUMBER, and ChannelInvite.payload builds the text, including the
 * key only for a private slot. A failed render closes the screen with a toast.
 */
package app.control.launcher;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * Shows a channel as a scannable QR: one phone displays, the other scans.
 * The screen says plainly what the code carries: open channels need no key,
 * private channels ARE their key.
 */
public class ChannelInviteActivity extends Activity {

    /**
     * Intent extra naming the slot number; ChannelEditActivity sets it, and 1 is used when it is
     * absent.
     */
    public static final String EXTRA_NUMBER = "number";

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        int number = getIntent().getIntExtra(EXTRA_NUMBER, 1);
        JSONObject slot = Profile.slot(this, number);
        boolean priv = Profile.isPrivate(slot);

        LinearLayout root = Ui.column(this);
        int pad = Ui.dp(this, 20);
        root.setPadding(pad, Ui.dp(this, 24), pad, pad);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        setContentView(root);

        TextView title = Ui.text(this, Profile.slotDisplayName(slot), 22, Ui.TEXT);
        title.setGravity(Gravity.CENTER);
        root.addView(title);

        TextView freq = Ui.body(this, TunerView.frequencyText(number)
                + (priv ? " · Private channel" : " · Open channel"));
        freq.setGravity(Gravity.CENTER);
        root.addView(freq, Ui.wrap(0, 4, 0, 0, this));

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The QR side is 74% of the smaller screen dimension so it fits in either orientation; on
        // a 1080×2400 display that is 799 pixels.
        int side = (int) (Math.min(dm.widthPixels, dm.heightPixels) * 0.74f);
        ImageView image = new ImageView(this);
        Bitmap qr = QrRender.render(ChannelInvite.payload(slot), side);
        // A null bitmap ends the screen before any further views are added, so no empty image
        // frame appears.
        if (qr == null) {
            Toast.makeText(this, "Couldn't build the invite QR.",
                    Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        image.setImageBitmap(qr);
        // The white background and 10 dp of padding put a light border around the code, which
        // scanners need to find its edges.
        image.setBackgroundColor(0xFFFFFFFF);
        int q = Ui.dp(this, 10);
        image.setPadding(q, q, q, q);
        root.addView(image, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // Shows the same Profile.slotIdentity value the payload carries as "id", which
        // ChannelInvite.join compares to detect a group the scanning phone already holds.
        TextView id = Ui.body(this, "Channel identity: "
                + Profile.slotIdentity(slot));
        id.setGravity(Gravity.CENTER);
        root.addView(id, Ui.wrap(0, 10, 0, 0, this));

        TextView how = Ui.body(this, priv
                ? "This code IS the key — anyone who has it can join this "
                        + "channel. Share it like a key, not like a link.\n\n"
                        + "The other phone scans it from the Walkie page (Scan "
                        + "invite) or the Channels screen, and lands tuned and "
                        + "ready to talk.\n\nWhat the key does: on Wi-Fi mesh, "
                        + "Bluetooth and LAN the key itself admits and encrypts "
                        + "— no key, no join. On the internet road this channel "
                        + "rides the Control relay: members are added by signed "
                        + "relay adds, and bursts and texts are sealed with this "
                        + "channel key — the relay stores ciphertext only and "
                        + "never sees the key."
                : "This code carries the channel number and label so another "
                        + "Control phone lands on the same open channel in one "
                        + "scan. An open channel has no key — anyone nearby on "
                        + "this number can join, like a real radio.");
        how.setGravity(Gravity.CENTER);
        root.addView(how, Ui.wrap(0, 10, 0, 0, this));

        Button done = Ui.button(this, "Done", true);
        done.setOnClickListener(v -> finish());
        root.addView(done, Ui.wrap(0, 16, 0, 0, this));
    }
}
