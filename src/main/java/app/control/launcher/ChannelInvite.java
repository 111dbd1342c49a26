package app.control.launcher;

import android.content.Context;

import org.json.JSONObject;

/**
 * Channel invite, version 1. One QR → one channel on another phone: like
 * handing over a contact card, except the card tunes a radio. A private invite
 * CARRIES the channel key, so one scan is enough to join the group.
 *
 *   {"app":"control-channel","v":1,"number":12,"label":"Worksite",
 *    "mode":"private","id":"<wire id>","key":"<channel key>"}
 *
 * The QR of a private channel is a key: share it with the people you mean to
 * share the group with. Open channels carry no key — they are public by design.
 */
public final class ChannelInvite {

    /**
     * parse accepts only JSON whose "app" field equals this marker.
     */
    public static final String MARKER = "control-channel";

    private ChannelInvite() {
    }

    /** Build the one-line JSON payload for this slot. Open slot → no key;
     * private slot → the key travels. */
    public static String payload(JSONObject slot) {
        try {
            JSONObject o = new JSONObject();
            o.put("app", MARKER);
            o.put("v", 1);
            o.put("number", slot.optInt("number"));
            o.put("label", slot.optString("label", ""));
            boolean priv = Profile.isPrivate(slot);
            o.put("mode", priv ? "private" : "open");
            o.put("id", Profile.slotIdentity(slot));
            // "key" is always written, and it is empty for open slots, so an open invite never
            // carries the key.
            o.put("key", priv ? slot.optString("key", "") : "");
            return o.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /** True if `text` is a channel invite. */
    public static boolean isInvite(String text) {
        return parse(text) != null;
    }

    /**
     * Returns null for null text, text that is not JSON, or JSON with a different "app" value.
     */
    private static JSONObject parse(String text) {
        if (text == null) return null;
        try {
            JSONObject o = new JSONObject(text);
            if (!MARKER.equals(o.optString("app"))) return null;
            return o;
        } catch (Exception ignored) {
            return null;
        }
    }

    public static final class JoinResult {
        public boolean joined;        // a slot now holds this channel and it is tuned
        public boolean alreadyHad;    // the group was already in the bank (tuned to it)
        public boolean moved;         // held a different channel on the number → own slot
        public int placedNumber = -1; // the slot the channel landed in
        public String message = "";   // human summary for a toast
    }

    /**
     * Join: file the invite into a slot and tune it. Idempotent by group
     * identity — scanning a code for a channel you already hold tunes you to
     * your own slot instead of planting a duplicate. On a slot COLLISION (your
     * slot N holds a different channel) the invite gets its own slot.
     * Returns null if `text` is not a channel invite.
     */
    public static JoinResult join(Context context, String text) {
        // null means "not an invite". Every other outcome returns a JoinResult with a message;
        // rejections leave joined false.
        JSONObject inv = parse(text);
        if (inv == null) return null;
        JoinResult r = new JoinResult();
        int number = inv.optInt("number", 0);
        // A missing or non-numeric number arrives as 0, so the same range check rejects it.
        if (number < 1 || number > Profile.BANK_SIZE) {
            r.message = "That invite names channel " + number
                    + ", outside this radio's 1–50 bank.";
            return r;
        }
        // Any mode other than exactly "private" is treated as open, including a missing mode.
        boolean priv = "private".equals(inv.optString("mode", "open"));
        String key = inv.optString("key", "");
        if (priv && key.isEmpty()) {
            r.message = "That private-channel invite is missing its key — ask for a "
                    + "fresh invite QR.";
            return r;
        }
        JSONObject s;
        try {
            s = Profile.defaultSlot(number);
            s.put("label", inv.optString("label", ""));
            s.put("mode", priv ? "private" : "open");
            s.put("key", priv ? key : "");
            // A private invite from a moved slot names its group by the wire id it carries, which
            // the number here would not give back.
            String id = inv.optString("id", "");
            if (priv && !id.isEmpty() && !id.equals(Profile.slotIdentity(s))) s.put("wireId", id);
            // Identity is taken while the candidate still sits at the invite's own number, before
            // any move.
            String identity = Profile.slotIdentity(s);

            // 1. Already holding this exact group? Tune to your own slot.
            for (JSONObject existing : Profile.configuredSlots(context)) {
                if (identity.equals(Profile.slotIdentity(existing))) {
                    r.joined = true;
                    r.alreadyHad = true;
                    r.placedNumber = existing.optInt("number");
                    tune(context, r.placedNumber);
                    r.message = "You already have this channel — tuned to "
                            + Profile.slotDisplayName(existing) + ".";
                    return r;
                }
            }

            // 2. Choose the landing slot: the invite's number, or the nearest
            //    free neighbour if it is taken by a different channel.
            int target = number;
            // The invite's number is taken by a slot whose identity differs, because step 1
            // already returned for an identical one.
            if (isConfigured(context, number)) {
                target = nextFree(context, number);
                if (target < 0) {
                    r.message = "All 50 slots are configured "
                            + "— reset one in Channels before joining a new channel.";
                    return r;
                }
                s.put("number", target);
                // A moved private channel keeps the invite's wire id, so it stays
                // the same group as on the inviting phone.
                if (priv) s.put("wireId", identity);
                r.moved = true;
            }
            Profile.saveSlot(context, s);
            tune(context, target);
            r.joined = true;
            r.placedNumber = target;
            r.message = r.moved
                    ? "Channel joined at slot " + target + " — slot " + number
                            + " already holds a different channel on this phone. "
                            + "Same key, same group; you're tuned and ready to talk."
                    : "Channel " + number + " added from invite — tuned and ready to talk.";
            return r;
        } catch (Exception e) {
            r.message = "That invite couldn't be read.";
            return r;
        }
    }

    private static boolean isConfigured(Context context, int number) {
        for (JSONObject s : Profile.configuredSlots(context)) {
            if (s.optInt("number") == number) return true;
        }
        return false;
    }

    /** Nearest free number scanning forward from `from`, wrapping the bank. */
    private static int nextFree(Context context, int from) {
        // Scans forward and wraps around. From 12 it tries 13…50, then 1…12; from 50 the first try
        // is ((49+1)%50)+1 = 1. Step 50 lands back on from, which is configured here, so -1 means
        // all 50 slots are configured.
        for (int step = 1; step <= Profile.BANK_SIZE; step++) {
            int n = ((from - 1 + step) % Profile.BANK_SIZE) + 1;
            if (!isConfigured(context, n)) return n;
        }
        return -1;
    }

    /**
     * Tuning here only stores the last-channel preference, under the same key ChannelsActivity
     * writes when a cell is tapped.
     */
    private static void tune(Context context, int number) {
        Prefs.get(context).edit()
                .putInt(ChannelsActivity.PREF_LAST_CHANNEL, number).apply();
    }
}
