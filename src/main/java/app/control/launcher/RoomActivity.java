/*
 * Runs one relay conversation screen. It reads the channel id, key, optional peer key and name
 * from the launching intent, makes sure the device is registered and the peer added, then polls
 * RelayClient.pull every POLL_MS while resumed. Each pull continues from the cursor after,
 * decrypts new messages with RelayCrypto and appends them as bubbles, skipping repeated client
 * message ids. Sending seals a text JSON object, posts it with a fresh id and pulls at once; relay
 * error codes become status text.
 */
package app.control.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

/**
 * One relay conversation (a group chat or a DM). Messages are sealed with the channel key in the
 * walkie's text format, {"t":"text","text":...}; the relay only ever sees ciphertext.
 */
public class RoomActivity extends Activity {
    /**
     * Delay between polls, in milliseconds.
     */
    private static final long POLL_MS = 3000;

    private String channelId;
    /**
     * Channel key decoded from the intent; null disables pulling and sending.
     */
    private byte[] key;
    /**
     * The other side's public key for a DM; null or empty for a group.
     */
    private String peerPub;
    private TextView status;
    private LinearLayout messages;
    private ScrollView scroll;
    private EditText input;
    /**
     * Pull cursor, replaced by the relay's nextAfter after each successful pull; it starts at 0.
     */
    private long after;
    /**
     * True between onResume and onPause; next() schedules another poll only while it is set.
     */
    private boolean live;
    /**
     * Set while a pull is in flight, so overlapping triggers (timer, send, registration) start no
     * second request.
     */
    private boolean pulling;
    /**
     * Client message ids already shown, so a message returned twice is drawn once.
     */
    private final Set<String> seen = new HashSet<>();
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so removeCallbacks can cancel exactly the pending poll.
     */
    private final Runnable poll = this::pull;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        channelId = getIntent().getStringExtra("channelId");
        key = RelayIds.decodeKey(getIntent().getStringExtra("channelKey"));
        peerPub = getIntent().getStringExtra("peerPub");
        String name = getIntent().getStringExtra("name");

        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Ui.BG);
        int pad = Ui.dp(this, 16);
        root.setPadding(pad, Ui.dp(this, 20), pad, pad);
        setContentView(root);
        root.addView(Ui.screenTitle(this, name == null || name.isEmpty() ? "Chat" : name));
        status = Ui.text(this, "", 13, Ui.DIM);
        root.addView(status);

        scroll = new ScrollView(this);
        messages = Ui.column(this);
        scroll.addView(messages);
        // Height 0 with weight 1 lets the message list take the space left by the title and
        // composer.
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout composer = Ui.row(this);
        input = Ui.input(this, "Message");
        composer.addView(input, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        Button send = Ui.button(this, "Send", true);
        send.setOnClickListener(v -> send());
        composer.addView(send);
        root.addView(composer, Ui.wrap(0, 8, 0, 0, this));
        Button add = Ui.smallButton(this, "Add a member");
        add.setOnClickListener(v -> addMemberDialog());
        root.addView(add, Ui.wrap(0, 8, 0, 0, this));

        // With no id or an undecodable key the screen stays up, but nothing is registered or
        // fetched.
        if (channelId == null || key == null) {
            status.setText("This conversation has no usable key.");
            return;
        }
        status.setText("Connecting to the relay…");
        // A fresh phone registers its key first; a DM adds the peer so both can post.
        if (Prefs.get(this).getBoolean(Prefs.KEY_RELAY_REGISTERED, false)) addPeer();
        else RelayClient.register(this, new RelayClient.Cb<Boolean>() {
            @Override public void ok(Boolean created) { addPeer(); }
            @Override public void err(String code, String message) { showError(code, message); }
        });
    }

    /**
     * Without a peer (a group chat) this goes straight to pulling; a failed add is reported, but
     * pulling still starts.
     */
    private void addPeer() {
        if (peerPub == null || peerPub.isEmpty()) { pull(); return; }
        RelayClient.addMember(this, channelId, peerPub, new RelayClient.Cb<Boolean>() {
            @Override public void ok(Boolean added) { pull(); }
            @Override public void err(String code, String message) { showError(code, message); pull(); }
        });
    }

    @Override protected void onResume() {
        super.onResume();
        live = true;
        // The first timed poll comes after one full interval; the registration path in onCreate
        // triggers the initial pull.
        ui.postDelayed(poll, POLL_MS);
    }

    @Override protected void onPause() {
        live = false;
        // Drops the pending poll while paused; a pull already in flight still completes, and its
        // next() then sees live as false.
        ui.removeCallbacks(poll);
        super.onPause();
    }

    private void pull() {
        // With no key or a pull already running this returns, and the running pull's own next()
        // keeps the schedule.
        if (key == null || pulling) return;
        pulling = true;
        RelayClient.pull(this, channelId, after, 100, new RelayClient.Cb<RelayCore.PullResult>() {
            @Override public void ok(RelayCore.PullResult r) {
                pulling = false;
                // Advance the cursor so the next pull asks only for newer messages.
                after = r.nextAfter;
                status.setText("Sealed with this conversation's key · relay connected");
                for (RelayCore.Msg m : r.messages) show(m);
                // Rescheduling after both success and error means one failure does not stop
                // polling.
                next();
            }
            @Override public void err(String code, String message) {
                pulling = false;
                showError(code, message);
                next();
            }
        });
    }

    private void next() {
        // Cancelling first means a pull started by send or registration, while a timer is already
        // pending, does not leave two timers queued.
        ui.removeCallbacks(poll);
        if (live) ui.postDelayed(poll, POLL_MS);
    }

    private void show(RelayCore.Msg m) {
        // Messages with an empty id are never deduplicated; for the others, seen.add returns false
        // on a repeat and the message is skipped.
        if (!m.clientMsgId.isEmpty() && !seen.add(m.clientMsgId)) return;
        String text;
        try {
            JSONObject content = new JSONObject(new String(RelayCrypto.open(key, m.ciphertext), StandardCharsets.UTF_8));
            // Only t = "text" is rendered; other types get one placeholder, and a failed open or
            // bad JSON gets another.
            text = "text".equals(content.optString("t")) ? content.optString("text", "") : "(a message this version can't show)";
        } catch (Exception e) {
            text = "(can't open this message with this key)";
        }
        // Own messages are recognised by comparing the sender key with this device's relay key.
        boolean mine = m.sender.equals(RelayClient.myPub(this));
        TextView who = Ui.text(this, mine ? "You" : ContactCard.senderName(this, m.sender), 12, mine ? Ui.ACCENT : Ui.DIM);
        TextView body = Ui.text(this, text, 15, Ui.TEXT);
        LinearLayout bubble = Ui.column(this);
        bubble.setPadding(Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 12), Ui.dp(this, 8));
        bubble.setBackground(Ui.roundedStroke(this, mine ? Ui.SURFACE2 : Ui.PANEL, 12, Ui.LINE));
        bubble.addView(who);
        bubble.addView(body);
        // Own bubbles get a 40dp left margin and others a 40dp right margin, which shifts them to
        // opposite sides.
        messages.addView(bubble, Ui.wrap(mine ? 40 : 0, 6, mine ? 0 : 40, 0, this));
        // Posting the scroll runs it after layout, so the new bubble's height is counted.
        scroll.post(() -> scroll.fullScroll(ScrollView.FOCUS_DOWN));
    }

    private void send() {
        String text = input.getText().toString().trim();
        if (text.isEmpty() || key == null) return;
        String blob;
        try {
            JSONObject content = new JSONObject().put("t", "text").put("text", text);
            blob = RelayCrypto.seal(key, content.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            status.setText("Couldn't seal that message.");
            return;
        }
        status.setText("Sending…");
        // A random UUID is the client message id; when the message comes back through pull, seen
        // records it.
        RelayClient.post(this, channelId, UUID.randomUUID().toString(), blob,
                new RelayClient.Cb<RelayCore.PostResult>() {
                    @Override public void ok(RelayCore.PostResult r) {
                        // The draft is cleared only after a successful post, so a failed send
                        // keeps the text for another try.
                        input.setText("");
                        pull();
                    }
                    @Override public void err(String code, String message) { showError(code, message); }
                });
    }

    private void showError(String code, String message) {
        if ("not_member".equals(code)) {
            status.setText("You're not a member of this conversation yet. Ask someone in it to add your "
                    + "profile key (Settings → Profile & backup shows it).");
        } else if ("unregistered_device".equals(code)) {
            // Clearing the flag makes the next onCreate register before pulling.
            Prefs.get(this).edit().putBoolean(Prefs.KEY_RELAY_REGISTERED, false).apply();
            status.setText("This phone isn't registered with the relay yet; trying again shortly.");
            // Register again, as the walkie page does, then go on pulling.
            RelayClient.register(this, new RelayClient.Cb<Boolean>() {
                @Override public void ok(Boolean created) { pull(); }
                // A failed re-registration is dropped here; when the error came from a pull, that
                // pull's next() keeps polling anyway.
                @Override public void err(String c, String m) {}
            });
        } else {
            status.setText("Relay: " + message);
        }
    }

    private void addMemberDialog() {
        List<String> names = new ArrayList<>();
        List<String> keys = new ArrayList<>();
        // Only contacts with a relayKey are offered; names and keys stay index-aligned for the
        // dialog's which.
        for (JSONObject c : Profile.contactList(this)) {
            String k = c.optString("relayKey", "");
            if (k.isEmpty()) continue;
            names.add(c.optString("name", "Contact"));
            keys.add(k);
        }
        if (names.isEmpty()) {
            status.setText("No contacts with a relay key yet: exchange contact cards first.");
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("Add to this conversation")
                .setItems(names.toArray(new String[0]), (d, which) ->
                        RelayClient.addMember(this, channelId, keys.get(which), new RelayClient.Cb<Boolean>() {
                            @Override public void ok(Boolean added) {
                                // added is false when the relay reports the key as already a
                                // member.
                                status.setText(names.get(which) + (added ? " added." : " was already a member."));
                            }
                            @Override public void err(String code, String message) { showError(code, message); }
                        }))
                .show();
    }
}
