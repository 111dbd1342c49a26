package app.control.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Chat: the group chats joined on this phone, DMs with contacts that hold a DM key, and any other
 * relay channel this key is a member of. Each opens its RoomActivity.
 */
public class ChatActivity extends Activity {
    /** The "app" marker of a shared chat key QR. */
    public static final String MARKER = "control-chat";

    private LinearLayout list;
    private TextView relayLine;

    /** A scanned chat key as {name, key}, or null when it is not one or its key is unusable. */
    public static JSONObject parseChatKey(String text) {
        if (text == null) return null;
        try {
            JSONObject o = new JSONObject(text);
            if (!MARKER.equals(o.optString("app"))) return null;
            String key = o.optString("key", "");
            if (RelayIds.decodeKey(key) == null) return null;
            JSONObject out = new JSONObject();
            out.put("name", o.optString("name", "").isEmpty() ? "Chat" : o.optString("name"));
            out.put("key", key);
            return out;
        } catch (Exception e) {
            return null;
        }
    }

    static String chatKeyPayload(String name, String key) {
        try {
            return new JSONObject().put("app", MARKER).put("v", 1).put("name", name).put("key", key).toString();
        } catch (Exception e) {
            return "";
        }
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Ui.BG);
        LinearLayout root = Ui.column(this);
        int pad = Ui.dp(this, 20);
        root.setPadding(pad, Ui.dp(this, 24), pad, pad);
        scroll.addView(root);
        setContentView(scroll);

        root.addView(Ui.screenTitle(this, "Chat"));
        Button create = Ui.button(this, "New group chat", true);
        create.setOnClickListener(v -> newChat());
        root.addView(create, Ui.wrap(0, 0, 0, 0, this));
        list = Ui.column(this);
        root.addView(list);
        relayLine = Ui.text(this, "", 13, Ui.DIM);
        root.addView(relayLine, Ui.wrap(0, 12, 0, 0, this));
        root.addView(Ui.body(this, "Messages ride Control's relay sealed with each chat's key. "
                + "Tap a chat to open it; hold a group chat to share its key as a QR."));
    }

    @Override protected void onResume() {
        super.onResume();
        fill();
    }

    private void fill() {
        list.removeAllViews();
        Set<String> shown = new HashSet<>();
        list.addView(Ui.sectionLabel(this, "Group chats"));
        JSONArray chats = Profile.chatChannels(this);
        for (int i = 0; i < chats.length(); i++) {
            JSONObject c = chats.optJSONObject(i);
            if (c == null) continue;
            String key = c.optString("key", "");
            String id = RelayIds.chatChannelId(key);
            if (id == null) continue;
            shown.add(id);
            String name = c.optString("name", "Chat");
            TextView row = row(name, id, key, "");
            row.setOnLongClickListener(v -> { shareKey(name, key); return true; });
        }
        if (chats.length() == 0) list.addView(Ui.body(this, "No group chats yet."));

        list.addView(Ui.sectionLabel(this, "Direct messages"));
        boolean anyDm = false;
        for (JSONObject c : Profile.contactList(this)) {
            String dmKey = c.optString("dmKey", "");
            String id = RelayIds.dmChannelId(dmKey);
            if (id == null) continue;
            anyDm = true;
            shown.add(id);
            row(c.optString("name", "Contact"), id, dmKey, c.optString("relayKey", ""));
        }
        if (!anyDm) list.addView(Ui.body(this, "No DMs yet: exchange contact cards in Contacts."));

        relayLine.setText("Asking the relay for your channels…");
        // A phone the relay doesn't know yet registers first; the listing needs a known key.
        if (Prefs.get(this).getBoolean(Prefs.KEY_RELAY_REGISTERED, false)) listRelayChannels(shown);
        else RelayClient.register(this, new RelayClient.Cb<Boolean>() {
            @Override public void ok(Boolean created) { listRelayChannels(shown); }
            @Override public void err(String code, String message) { relayLine.setText("Relay unreachable: " + message); }
        });
    }

    /** Relay channels this key is a member of that the lists above don't already show. */
    private void listRelayChannels(Set<String> shown) {
        RelayClient.listChannels(this, new RelayClient.Cb<List<RelayCore.ChannelInfo>>() {
            @Override public void ok(List<RelayCore.ChannelInfo> channels) {
                int more = 0;
                for (RelayCore.ChannelInfo ci : channels) {
                    if (shown.contains(ci.id) || ci.id.startsWith("open:") || ci.id.startsWith("priv:")) continue;
                    if (more++ == 0) list.addView(Ui.sectionLabel(ChatActivity.this, "Waiting on the relay"));
                    String key = keyFor(ci.id);
                    String peer = ci.creator.equals(RelayClient.myPub(ChatActivity.this)) ? "" : ci.creator;
                    String name = peer.isEmpty() ? ci.id : ContactCard.senderName(ChatActivity.this, peer);
                    if (key.isEmpty()) {
                        list.addView(Ui.text(ChatActivity.this, name + " · no key for it on this phone", 14, Ui.DIM));
                    } else {
                        row(name, ci.id, key, peer);
                    }
                }
                relayLine.setText("Relay: " + channels.size() + " channel(s) you're a member of.");
            }
            @Override public void err(String code, String message) {
                relayLine.setText("Relay unreachable: " + message);
            }
        });
    }

    /** The key this phone holds for a relay channel id: a joined chat, a contact's DM, or my card's DM key. */
    private String keyFor(String id) {
        String key = Profile.chatKeyFor(this, id);
        if (!key.isEmpty()) return key;
        String mine = Profile.cardDmKey(this);
        if (id.equals(RelayIds.dmChannelId(mine))) return mine;
        return "";
    }

    private TextView row(String name, String channelId, String key, String peerPub) {
        TextView row = Ui.button(this, name, false);
        row.setOnClickListener(v -> startActivity(new Intent(this, RoomActivity.class)
                .putExtra("channelId", channelId).putExtra("channelKey", key)
                .putExtra("name", name).putExtra("peerPub", peerPub)));
        list.addView(row, Ui.wrap(0, 6, 0, 0, this));
        return row;
    }

    private void newChat() {
        EditText name = Ui.input(this, "Chat name");
        new AlertDialog.Builder(this)
                .setTitle("New group chat")
                .setView(name)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Create", (d, w) -> {
                    String n = name.getText().toString().trim();
                    String key = Profile.newChannelKey();
                    Profile.addChatChannel(this, n, key);
                    fill();
                    shareKey(n.isEmpty() ? "Chat" : n, key);
                })
                .show();
    }

    private void shareKey(String name, String key) {
        Bitmap qr = QrRender.render(chatKeyPayload(name, key),
                (int) (getResources().getDisplayMetrics().widthPixels * 0.8f));
        if (qr == null) {
            Toast.makeText(this, "Couldn't build the chat key QR.", Toast.LENGTH_LONG).show();
            return;
        }
        ImageView image = new ImageView(this);
        image.setImageBitmap(qr);
        image.setBackgroundColor(0xFFFFFFFF);
        new AlertDialog.Builder(this)
                .setTitle("Key for " + name)
                .setMessage("Anyone who scans this (Settings → Profile & backup → Import → scan) can read this chat. "
                        + "They post once they're a member: add their profile key from inside the chat.")
                .setView(image)
                .setPositiveButton("Done", null)
                .show();
    }
}
