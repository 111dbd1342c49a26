package app.control.launcher;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's one data file: launcher favorites, muted notifications, the
 * filter's settings, browser bookmarks, keys, contacts and channels.
 *
 * Lives in the app's private storage as a single JSON file.
 */
public final class Profile {

    public static final int BANK_SIZE = 50;

    public static final int CURRENT_VERSION = 1;

    private static final String FILE_NAME = "profile.json";
    private static File file;
    private static JSONObject root;

    private Profile() {}

    public static synchronized JSONObject load(Context ctx) {
        if (root != null) return root;
        file = new File(ctx.getFilesDir(), FILE_NAME);
        JSONObject loaded = null;
        if (file.exists()) {
            try (FileInputStream in = new FileInputStream(file)) {
                // The length is read once. If the file is shorter than that by the time it is
                // read, off stops at end of file and only the bytes read are parsed.
                byte[] buf = new byte[(int) file.length()];
                int off = 0;
                while (off < buf.length) {
                    int n = in.read(buf, off, buf.length - off);
                    if (n < 0) break;
                    off += n;
                }
                loaded = new JSONObject(new String(buf, 0, off,
                        StandardCharsets.UTF_8));
            } catch (Exception ignored) {
                // Corrupt file: start from defaults rather than crash on
                // the home screen. The file is kept aside first, so the
                // defaults saved below never write over it.
                file.renameTo(new File(ctx.getFilesDir(), FILE_NAME + ".unreadable"));
            }
        }
        root = loaded != null ? loaded : defaultProfile();
        // root is assigned before this save, so the load() inside save() returns the cached object
        // instead of reading the file again. A new profile always gets saved here, because its
        // empty relay seed makes normalize() mint one and return true.
        if (normalize(root)) save(ctx);   // persist freshly minted keys and relay identity
        return root;
    }

    public static boolean exists(Context ctx) {
        return new File(ctx.getFilesDir(), FILE_NAME).exists();
    }

    /** Persist the current state. Called after every change. */
    public static synchronized void save(Context ctx) {
        // This sets file and root when save() is the first call. Both methods lock the class, and
        // the lock is reentrant, so load() calling save() does not deadlock.
        load(ctx);
        try {
            // The profile is written to a side file first, so the real file is only replaced by a
            // complete write. If the rename fails, the same text is written straight over the real
            // file.
            File tmp = new File(ctx.getFilesDir(), FILE_NAME + ".tmp");
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(root.toString(2)
                        .getBytes(StandardCharsets.UTF_8));
            }
            if (!tmp.renameTo(file)) {
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(root.toString(2).getBytes(
                            StandardCharsets.UTF_8));
                }
            }
        } catch (Exception ignored) {
            // A failed write is ignored; the in-memory profile stays current.
        }
    }


    /** Replace the whole in-memory profile from imported data; returns an error message or null. */
    public static synchronized String install(Context ctx, JSONObject data) {
        int version = data.optInt("version", -1);
        if (version < 0) return "That file is not a Control profile (no version).";
        if (version > CURRENT_VERSION)
            return "That profile was made by a newer version of Control"
                    + " (v" + version + "). Update the app first.";
        // The caller's object itself becomes the live profile, not a copy. Version 0 is accepted;
        // only a missing or negative version and anything above CURRENT_VERSION are refused.
        root = data;
        normalize(root);
        save(ctx);
        return null;
    }

    /** A deep copy of the current profile, for export. */
    public static synchronized JSONObject snapshot(Context ctx) {
        load(ctx);
        try {
            // The copy is made by rendering to text and parsing again. If that fails, the live
            // profile is returned instead.
            return new JSONObject(root.toString());
        } catch (Exception e) {
            return root;
        }
    }

    public static JSONObject defaultProfile() {
        JSONObject p = new JSONObject();
        try {
            p.put("version", CURRENT_VERSION);

            JSONObject launcher = new JSONObject();
            launcher.put("favorites", new JSONArray());
            launcher.put("showClock", true);
            p.put("launcher", launcher);

            JSONObject notifs = new JSONObject();
            notifs.put("mutedApps", new JSONArray());
            p.put("notifications", notifs);

            JSONObject filter = new JSONObject();
            filter.put("upstreamDns", "1.1.1.1");
            filter.put("bypassApps", new JSONArray());
            p.put("filter", filter);

            JSONObject browser = new JSONObject();
            browser.put("jsEnabled", true);
            browser.put("bookmarks", new JSONArray());
            p.put("browser", browser);

            JSONObject relay = new JSONObject();
            relay.put("seed", "");
            relay.put("pub", "");
            relay.put("cardDmKey", "");
            p.put("relay", relay);

            // Joined chats: each {name, key}.
            p.put("contacts", new JSONArray());
            p.put("chats", new JSONArray());

            JSONObject mesh = new JSONObject();
            mesh.put("displayName", "");

            // This device's mesh key, base64. It lives in the profile
            // so it exports and backs up with everything else.
            byte[] k = new byte[32];
            new SecureRandom().nextBytes(k);
            mesh.put("key", Base64.getEncoder().encodeToString(k));
            p.put("mesh", mesh);

            // Configured channel slots:
            // {number, label, mode:"open"|"private", key, members:[]}
            p.put("channels", new JSONArray());

            JSONObject sms = new JSONObject();
            sms.put("enabled", false);
            sms.put("secretHash", "");
            p.put("smsControl", sms);

            JSONObject bg = new JSONObject();
            bg.put("type", "color");
            bg.put("value", "#101613");
            bg.put("scrim", 0);
            p.put("background", bg);
        } catch (Exception ignored) {
            // defaultProfile cannot throw on its own literals
        }
        return p;
    }

    /**
     * Add any sections this version knows about but the file lacks.
     * Returns true when it filled in a section, a key or a relay identity, which must be saved
     * to last.
     */
    private static boolean normalize(JSONObject p) {
        // Each call builds a full default, including a throwaway random mesh key. A profile whose
        // mesh section was absent or not an object receives that fresh key.
        JSONObject missing = defaultProfile();
        boolean changed = false;
        for (String key : new String[]{"launcher", "notifications", "filter",
                "browser", "relay", "mesh", "smsControl", "background"}) {
            if (!p.has(key) || !(p.opt(key) instanceof JSONObject)) {
                try {
                    // A section is replaced when it is absent or not an object. Array fields below
                    // are checked only for presence, so a non-array value stays; the getters then
                    // see null and hand out an empty array.
                    p.put(key, missing.getJSONObject(key));
                    changed = true;
                } catch (Exception ignored) {
                    // missing always has every section
                }
            }
        }
        if (!p.has("contacts"))
            try { p.put("contacts", new JSONArray()); } catch (Exception ignored) { }
        if (!p.has("chats"))
            try { p.put("chats", new JSONArray()); } catch (Exception ignored) { }
        if (!p.has("channels"))
            try { p.put("channels", new JSONArray()); } catch (Exception ignored) { }
        if (!p.has("version")) {
            try {
                p.put("version", CURRENT_VERSION);
            } catch (Exception ignored) {
                // an in-memory JSONObject always accepts a put
            }
        }
        // A profile without a mesh key gets a fresh one.
        JSONObject meshSec = p.optJSONObject("mesh");
        if (meshSec != null && meshSec.optString("key", "").isEmpty()) {
            try {
                byte[] k = new byte[32];
                new SecureRandom().nextBytes(k);
                meshSec.put("key", Base64.getEncoder().encodeToString(k));
                changed = true;
            } catch (Exception ignored) { }
        }
        // Relay identity. Mint one when the stored seed is missing or
        // malformed, and fill in the public key and card key if absent.
        JSONObject relaySec = p.optJSONObject("relay");
        if (relaySec != null) {
            try {
                byte[] seed = null;
                if (!relaySec.optString("seed", "").isEmpty()) {
                    try {
                        seed = Base64.getDecoder().decode(relaySec.optString("seed", ""));
                    } catch (Exception e) {
                        seed = null;
                    }
                }
                // A seed that is not valid base64 counts as missing, and so does one that does not
                // decode to exactly 32 bytes. Minting rewrites pub too, so the stored pair always
                // belongs together.
                if (seed == null || seed.length != 32) {
                    byte[][] kp = RelayKeys.generate();
                    relaySec.put("seed", Base64.getEncoder().encodeToString(kp[0]));
                    relaySec.put("pub", RelayKeys.b64Url(kp[1]));
                    changed = true;
                } else if (relaySec.optString("pub", "").isEmpty()) {
                    relaySec.put("pub", RelayKeys.b64Url(RelayKeys.publicFromSeed(seed)));
                }
                // A card key filled in here, like the mesh key above, is saved by load() at once.
                if (relaySec.optString("cardDmKey", "").isEmpty()) {
                    byte[] k = new byte[32];
                    new SecureRandom().nextBytes(k);
                    relaySec.put("cardDmKey", Base64.getEncoder().encodeToString(k));
                    changed = true;
                }
            } catch (Exception ignored) { }
        }
        // A filled-in section, key or relay identity reports true; install() saves regardless.
        return changed;
    }

    private static JSONObject section(Context ctx, String name) {
        load(ctx);
        // A missing section is created and attached to root, so a setter's put always lands in the
        // profile. Even a getter can add an empty section in memory.
        JSONObject s = root.optJSONObject(name);
        if (s == null) {
            s = new JSONObject();
            try {
                root.put(name, s);
            } catch (Exception ignored) {
                // unreachable: root is always a JSONObject
            }
        }
        return s;
    }

    private static Set<String> stringSet(JSONObject section, String key) {
        Set<String> out = new LinkedHashSet<>();
        JSONArray arr = section.optJSONArray(key);
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                // Empty strings are dropped and duplicates are collapsed, keeping first-seen
                // order.
                String s = arr.optString(i, "");
                if (!s.isEmpty()) out.add(s);
            }
        }
        return out;
    }

    private static void putSet(Context ctx, JSONObject section, String key,
            Set<String> value) {
        try {
            JSONArray arr = new JSONArray();
            for (String s : value) arr.put(s);
            section.put(key, arr);
        } catch (Exception ignored) {
            // unreachable
        }
        save(ctx);
    }

    // ---------------------------------------------------------------
    // Launcher: pinned apps and the clock.
    // ---------------------------------------------------------------

    /** Pinned package names, in insertion order. */
    public static Set<String> favorites(Context ctx) {
        return stringSet(section(ctx, "launcher"), "favorites");
    }

    public static void setFavorites(Context ctx, Set<String> favs) {
        putSet(ctx, section(ctx, "launcher"), "favorites", favs);
    }

    public static boolean showClock(Context ctx) {
        return section(ctx, "launcher").optBoolean("showClock", true);
    }

    public static void setShowClock(Context ctx, boolean on) {
        try {
            section(ctx, "launcher").put("showClock", on);
        } catch (Exception ignored) {
            // unreachable
        }
        save(ctx);
    }

    // ---------------------------------------------------------------
    // Background: {type, value, scrim}; scrim is clamped to 0-70.
    // ---------------------------------------------------------------

    public static JSONObject background(Context ctx) {
        return section(ctx, "background");
    }

    public static void saveBackground(Context ctx, String type, String value,
            int scrim) {
        try {
            JSONObject s = section(ctx, "background");
            s.put("type", type != null ? type : "color");
            s.put("value", value != null ? value : "");
            // The scrim is clamped to 0–70: 90 is stored as 70, and -5 as 0.
            s.put("scrim", Math.max(0, Math.min(70, scrim)));
        } catch (Exception ignored) {
            // unreachable
        }
        save(ctx);
    }

    // ---------------------------------------------------------------
    // Notifications: which packages are muted.
    // ---------------------------------------------------------------

    public static Set<String> mutedApps(Context ctx) {
        return stringSet(section(ctx, "notifications"), "mutedApps");
    }

    public static void setMutedApps(Context ctx, Set<String> apps) {
        putSet(ctx, section(ctx, "notifications"), "mutedApps", apps);
    }

    // ---------------------------------------------------------------
    // Filter: upstream resolver and vpn bypass list.
    // ---------------------------------------------------------------

    public static String upstreamDns(Context ctx) {
        return section(ctx, "filter").optString("upstreamDns", "1.1.1.1");
    }

    public static void setUpstreamDns(Context ctx, String dns) {
        try {
            section(ctx, "filter").put("upstreamDns", dns);
        } catch (Exception ignored) {
            // unreachable
        }
        save(ctx);
    }

    public static Set<String> bypassApps(Context ctx) {
        return stringSet(section(ctx, "filter"), "bypassApps");
    }

    public static void setBypassApps(Context ctx, Set<String> apps) {
        putSet(ctx, section(ctx, "filter"), "bypassApps", apps);
    }

    // ---------------------------------------------------------------
    // Browser: javascript toggle and bookmarks.
    // ---------------------------------------------------------------

    public static boolean jsEnabled(Context ctx) {
        return section(ctx, "browser").optBoolean("jsEnabled", true);
    }

    public static void setJsEnabled(Context ctx, boolean on) {
        try {
            section(ctx, "browser").put("jsEnabled", on);
        } catch (Exception ignored) {
            // unreachable
        }
        save(ctx);
    }

    /** Bookmarks as [{title,url},...]. */
    public static JSONArray bookmarks(Context ctx) {
        JSONObject s = section(ctx, "browser");
        JSONArray arr = s.optJSONArray("bookmarks");
        // When the array is present, the live stored array is returned, so callers that add to it
        // change the profile.
        return arr != null ? arr : new JSONArray();
    }

    public static void addBookmark(Context ctx, String title, String url) {
        try {
            JSONArray arr = bookmarks(ctx);
            for (int i = 0; i < arr.length(); i++)
                if (url.equals(arr.getJSONObject(i).optString("url"))) return;
            JSONObject b = new JSONObject();
            b.put("title", title != null && !title.isEmpty() ? title : url);
            b.put("url", url);
            arr.put(b);
            section(ctx, "browser").put("bookmarks", arr);
            save(ctx);
        } catch (Exception ignored) {
            // a malformed entry leaves the bookmarks unchanged
        }
    }

    public static void removeBookmark(Context ctx, String url) {
        try {
            JSONArray arr = bookmarks(ctx);
            JSONArray out = new JSONArray();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject b = arr.getJSONObject(i);
                // Every entry with this URL is dropped, not just the first.
                if (!url.equals(b.optString("url"))) out.put(b);
            }
            section(ctx, "browser").put("bookmarks", out);
            save(ctx);
        } catch (Exception ignored) {
            // a malformed entry leaves the bookmarks unchanged
        }
    }

    // ---------------------------------------------------------------
    // Relay identity: the device's keypair and chat channels.
    // ---------------------------------------------------------------

    /**
     * The stored 32-byte relay seed, or a freshly generated (unsaved) one
     * if the stored seed is missing or malformed.
     */
    public static byte[] relaySeedBytes(Context ctx) {
        JSONObject s = section(ctx, "relay");
        String b64 = s.optString("seed", "");
        try {
            byte[] seed = b64.isEmpty() ? null
                    : Base64.getDecoder().decode(b64);
            if (seed != null && seed.length == 32) return seed;
        } catch (Exception ignored) {
            // fall through to generating a fresh one
        }
        return RelayKeys.generate()[0];
    }

    /** This device's base64url relay public key. */
    public static String relayPub(Context ctx) {
        JSONObject s = section(ctx, "relay");
        String pub = s.optString("pub", "");
        if (!pub.isEmpty()) return pub;
        return RelayKeys.b64Url(RelayKeys.publicFromSeed(relaySeedBytes(ctx)));
    }

    /** Short fingerprint of the public key, for display. */
    public static String relayShortFingerprint(Context ctx) {
        try {
            return RelayKeys.fingerprint(
                    RelayKeys.b64UrlDecode(relayPub(ctx)));
        } catch (Exception e) {
            // Any failure to decode or fingerprint shows as an empty string.
            return "";
        }
    }

    /** The key for encrypting our contact card. */
    public static String cardDmKey(Context ctx) {
        return section(ctx, "relay").optString("cardDmKey", "");
    }

    /** Joined chats as [{name,key},...]. */
    public static JSONArray chatChannels(Context ctx) {
        JSONArray a = load(ctx).optJSONArray("chats");
        return a != null ? a : new JSONArray();
    }

    public static void addChatChannel(Context ctx, String name, String key) {
        try {
            JSONArray arr = chatChannels(ctx);
            for (int i = 0; i < arr.length(); i++)
                if (key.equals(arr.getJSONObject(i).optString("key")))
                    return;
            JSONObject c = new JSONObject();
            c.put("name", name != null && !name.isEmpty() ? name : "Chat");
            c.put("key", key);
            arr.put(c);
            load(ctx).put("chats", arr);
            save(ctx);
        } catch (Exception ignored) { }
    }

    /** The key of the joined chat whose channel id matches, or "". */
    public static String chatKeyFor(Context ctx, String channelId) {
        JSONArray arr = chatChannels(ctx);
        for (int i = 0; i < arr.length(); i++) {
            JSONObject c = arr.optJSONObject(i);
            if (c != null) {
                String key = c.optString("key", "");
                // The first joined chat whose derived id matches wins.
                if (channelId.equals(RelayIds.chatChannelId(key))) return key;
            }
        }
        return "";
    }

    // ---------------------------------------------------------------
    // Portable identity: display name + the mesh key. The key lives in
    // the profile so an export backs it up and an import restores it.
    // ---------------------------------------------------------------

    /** Your display name; falls back to a legacy "matrix" name, then "Someone". */
    public static String displayName(Context ctx) {
        JSONObject mesh = section(ctx, "mesh");
        String n = mesh.optString("displayName", "");
        if (!n.isEmpty()) return n;
        // Older profiles stored the name under "matrix".
        JSONObject legacy = load(ctx).optJSONObject("matrix");
        if (legacy != null) {
            String ln = legacy.optString("displayName", "");
            if (!ln.isEmpty()) return ln;
        }
        return "Someone";
    }

    public static void setDisplayName(Context ctx, String name) {
        try {
            section(ctx, "mesh").put("displayName", name);
        } catch (Exception ignored) { }
        save(ctx);
    }

    /** This device's 32-byte mesh key, standard base64. Filled in by load(). */
    public static String meshKey(Context ctx) {
        return section(ctx, "mesh").optString("key", "");
    }
    // ---------------------------------------------------------------
    // Contacts: the people you've saved.
    // ---------------------------------------------------------------

    /** Your saved people, each with at least a phone and a controller flag. */
    public static JSONArray contacts(Context ctx) {
        JSONArray a = load(ctx).optJSONArray("contacts");
        // When present, the live stored array is returned; saveContacts() replaces it wholesale.
        return a != null ? a : new JSONArray();
    }


    public static void saveContacts(Context ctx, JSONArray contacts) {
        try { load(ctx).put("contacts", contacts); } catch (Exception ignored) { }
        save(ctx);
    }

    // SMS control opt-in. Default off; only a SHA-256 hash of the
    // secret is stored.

    public static boolean smsControlEnabled(Context ctx) {
        return section(ctx, "smsControl").optBoolean("enabled", false);
    }

    public static void setSmsControlEnabled(Context ctx, boolean on) {
        try {
            section(ctx, "smsControl").put("enabled", on);
        } catch (Exception ignored) { }
        save(ctx);
    }
    public static String smsSecretHash(Context ctx) {
        return section(ctx, "smsControl").optString("secretHash", "");
    }
    public static void setSmsSecret(Context ctx, String secret) {
        try {
            section(ctx, "smsControl").put("secretHash",
                    secret == null || secret.isEmpty() ? "" : sha256Hex(secret));
        } catch (Exception ignored) { }
        save(ctx);
    }
    public static boolean smsSecretMatches(Context ctx, String attempt) {
        String h = smsSecretHash(ctx);
        return !h.isEmpty() && attempt != null && h.equals(sha256Hex(attempt));
    }
    public static String sha256Hex(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256")
                    .digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            // The result is lowercase hex, two characters per byte, 64 in all. It is "" if SHA-256
            // is unavailable.
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) { return ""; }
    }

    /**
     * Digits only, keeping at most the last 10, so different spellings
     * of one number agree.
     */
    public static String phoneKey(String phone) {
        if (phone == null) return "";
        StringBuilder d = new StringBuilder();
        for (int i = 0; i < phone.length(); i++) {
            char c = phone.charAt(i);
            if (c >= '0' && c <= '9') d.append(c);
        }
        String s = d.toString();
        // For example, "+1 (555) 123-4567" gives the digits "15551234567", and keeping the last 10
        // gives "5551234567". Input with no digits gives "".
        return s.length() > 10 ? s.substring(s.length() - 10) : s;
    }

    public static boolean isController(Context ctx, String senderPhone) {
        String key = phoneKey(senderPhone);
        // A sender with no digits never matches, even a contact whose phone also has no digits.
        if (key.isEmpty()) return false;
        for (JSONObject c : contactList(ctx))
            if (c.optBoolean("controller", false)
                    && key.equals(phoneKey(c.optString("phone", ""))))
                return true;
        return false;
    }

    public static void setContactController(Context ctx, int pos, boolean value) {
        try {
            JSONArray arr = load(ctx).optJSONArray("contacts");
            // pos counts entries in the stored array, including non-object ones that contactList()
            // skips. The two lists line up only when every entry is an object.
            if (arr == null || pos < 0 || pos >= arr.length()) return;
            arr.getJSONObject(pos).put("controller", value);
            save(ctx);
        } catch (Exception ignored) { }
    }

    /** Delete the profile file and forget the cached copy. */
    public static synchronized void wipe(Context ctx) {
        try {
            new File(ctx.getFilesDir(), FILE_NAME).delete();
        } catch (Exception ignored) { }
        // file keeps its old path, which is the same path load() will compute again.
        root = null;   // next load() regenerates defaults and mints fresh keys
    }

    // ---------------------------------------------------------------
    // Channels: numbered slots, each open or private.
    // ---------------------------------------------------------------
    public static JSONArray channels(Context ctx) {
        JSONArray a = load(ctx).optJSONArray("channels");
        return a != null ? a : new JSONArray();
    }

    /** The configured slots, in stored order. */
    public static List<JSONObject> configuredSlots(Context ctx) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray a = channels(ctx);
        for (int i = 0; i < a.length(); i++) {
            JSONObject s = a.optJSONObject(i);
            if (s != null) out.add(s);
        }
        return out;
    }

    public static JSONObject slot(Context ctx, int number) {
        for (JSONObject s : configuredSlots(ctx))
            if (s.optInt("number") == number) return s;
        return defaultSlot(number);
    }

    public static JSONObject defaultSlot(int number) {
        JSONObject s = new JSONObject();
        try {
            s.put("number", number);
            s.put("label", "");
            s.put("mode", "open");
            s.put("key", "");
            s.put("members", new JSONArray());
        } catch (Exception ignored) { }
        return s;
    }

    public static void saveSlot(Context ctx, JSONObject slot) {
        try {
            JSONArray a = channels(ctx);
            JSONArray b = new JSONArray();
            int n = slot.optInt("number");
            boolean replaced = false;
            for (int i = 0; i < a.length(); i++) {
                JSONObject s = a.getJSONObject(i);
                // Every stored entry with this number is replaced by the given slot, keeping its
                // place. A number that is new is appended at the end.
                if (s.optInt("number") == n) {
                    b.put(slot);
                    replaced = true;
                } else {
                    b.put(s);
                }
            }
            if (!replaced) b.put(slot);
            load(ctx).put("channels", b);
            save(ctx);
        } catch (Exception ignored) { }
    }

    /** Back to defaults by dropping the slot's stored entry. */
    public static void resetSlot(Context ctx, int number) {
        try {
            JSONArray a = channels(ctx);
            JSONArray b = new JSONArray();
            for (int i = 0; i < a.length(); i++) {
                JSONObject s = a.getJSONObject(i);
                // This removes every entry with the number, so slot() falls back to defaultSlot().
                if (s.optInt("number") != number) b.put(s);
            }
            load(ctx).put("channels", b);
            save(ctx);
        } catch (Exception ignored) { }
    }

    public static boolean isPrivate(JSONObject slot) {
        return "private".equals(slot.optString("mode"));
    }

    /**
     * Stable id for a slot: a stored wireId if present, otherwise
     * "open:n" or "priv:n:" plus a short hash of the key.
     */
    public static String slotIdentity(JSONObject slot) {
        String legacy = slot.optString("wireId", "");
        // A stored wireId takes precedence over both derived forms.
        if (!legacy.isEmpty()) return legacy;
        int n = slot.optInt("number");
        // An open slot's id depends only on its number, for example "open:5".
        if (!isPrivate(slot)) return "open:" + n;
        String key = slot.optString("key", "");
        String hash = "";
        try {
            byte[] d = MessageDigest.getInstance("SHA-256")
                    .digest(key.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            // Only the first 4 digest bytes are used, giving 8 hex characters. Slot 3 in private
            // mode becomes "priv:3:" followed by 8 hex digits, so changing the key changes the
            // identity.
            for (int i = 0; i < 4; i++) sb.append(String.format("%02x", d[i]));
            hash = sb.toString();
        } catch (Exception ignored) { }
        return "priv:" + n + ":" + hash;
    }

    /** What encrypts this slot: the shared open passphrase, or its own key. */
    public static String slotPassphrase(JSONObject slot) {
        if (!isPrivate(slot))
            return "control-open-" + slot.optInt("number");
        return slot.optString("key", "");
    }

    /** The name a slot shows itself as. */
    public static String slotDisplayName(JSONObject slot) {
        int n = slot.optInt("number");
        String label = slot.optString("label", "");
        // This gives "Channel 4" with no label, or "4 — Lobby" with one.
        return (label.isEmpty() ? "Channel " + n : n + " — " + label);
    }

    /** Fresh random 32-byte key, standard base64. */
    public static String newChannelKey() {
        byte[] k = new byte[32];
        new SecureRandom().nextBytes(k);
        // 32 bytes encode to 44 base64 characters.
        return Base64.getEncoder().encodeToString(k);
    }


    /** Parsed contacts, skipping malformed entries. */
    public static List<JSONObject> contactList(Context ctx) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray a = contacts(ctx);
        for (int i = 0; i < a.length(); i++) {
            JSONObject c = a.optJSONObject(i);
            if (c != null) out.add(c);
        }
        return out;
    }
}
