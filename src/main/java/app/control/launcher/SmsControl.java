package app.control.launcher;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.VpnService;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SMS remote control and the one audit log that it shares with the bridge controls and the
 * admin lock. A text is obeyed only while SMS control is on, only from a contact marked
 * Controller, and only when its first word is the command secret; every attempt from a
 * Controller is audited (without the secret) and answered by SMS.
 */
public final class SmsControl {
    private static final String FILE_NAME = "command-log.json";
    private static final int MAX = 300;
    /** How long a WIPE waits for its CONFIRM. */
    static final long CONFIRM_WINDOW_MS = 5 * 60_000L;

    private SmsControl() {}

    public static final class Entry {
        public final long time;
        public final String origin, sender, command, target, parameters, result;

        Entry(long time, String origin, String sender, String command, String target,
              String parameters, String result) {
            this.time = time;
            this.origin = origin;
            this.sender = sender;
            this.command = command;
            this.target = target;
            this.parameters = parameters;
            this.result = result;
        }
    }

    /** Receives SMS_RECEIVED; the command runs off the main thread. */
    public static class Receiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            if (!Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())) return;
            SmsMessage[] parts = Telephony.Sms.Intents.getMessagesFromIntent(intent);
            if (parts == null || parts.length == 0 || parts[0] == null) return;
            StringBuilder body = new StringBuilder();
            for (SmsMessage m : parts) if (m != null && m.getMessageBody() != null) body.append(m.getMessageBody());
            String sender = parts[0].getOriginatingAddress();
            Context app = context.getApplicationContext();
            PendingResult pending = goAsync();
            new Thread(() -> {
                try { handle(app, sender, body.toString()); } finally { pending.finish(); }
            }, "sms-control").start();
        }
    }

    /** Obeys one text, or ignores it; returns the reply sent, or null when ignored. */
    static String handle(Context ctx, String sender, String body) {
        if (!Profile.smsControlEnabled(ctx) || !Profile.isController(ctx, sender) || body == null) return null;
        String[] words = body.trim().split("\\s+", 2);
        String command = words.length > 1 ? words[1].trim().toUpperCase(Locale.US).replaceAll("\\s+", " ") : "";
        String reply;
        if (!Profile.smsSecretMatches(ctx, words[0])) {
            reply = "Control: refused — the secret doesn't match.";
            logDetailed(ctx, BridgeControl.ORIGIN_SMS, sender, command.isEmpty() ? "(none)" : command,
                    "This phone", "", "Rejected: wrong secret");
        } else {
            reply = "Control: " + run(ctx, sender, command);
            logDetailed(ctx, BridgeControl.ORIGIN_SMS, sender, command, "This phone", "", reply);
        }
        OwnLog.log(ctx, "Text control", "Command from " + sender + ": " + reply);
        send(ctx, sender, reply);
        if (reply.equals("Control: " + WIPING_DEVICE)) AdminControl.wipeDevice(ctx);
        return reply;
    }

    private static final String WIPING_DEVICE = "erasing this phone now.";

    private static String run(Context ctx, String sender, String command) {
        SharedPreferences p = Prefs.get(ctx);
        long now = System.currentTimeMillis();
        String from = Profile.phoneKey(sender);
        switch (command) {
            case "STATUS":
                return "filter " + (p.getBoolean(Prefs.KEY_FILTER_ON, false) ? "on" : "off")
                        + " (" + p.getLong(Prefs.KEY_BLOCKED_COUNT, 0) + " blocked), "
                        + (p.getBoolean(Prefs.KEY_QUIET_ALL, false) ? "quiet" : "loud")
                        + ", channel " + p.getInt(ChannelsActivity.PREF_LAST_CHANNEL, 1)
                        + ", device admin " + (AdminControl.isActive(ctx) ? "on" : "off")
                        + (p.getBoolean(Prefs.KEY_APP_LOCKED, false) ? ", Control locked" : "") + ".";
            case "QUIET":
                p.edit().putBoolean(Prefs.KEY_QUIET_ALL, true).apply();
                return "quiet: notifications are held.";
            case "LOUD":
                p.edit().putBoolean(Prefs.KEY_QUIET_ALL, false).apply();
                return "loud: notifications show again.";
            case "FILTER ON": {
                if (VpnService.prepare(ctx) != null)
                    return "the filter needs consent on the phone once; open Control's filter settings.";
                ctx.startForegroundService(new Intent(ctx, DnsVpnService.class).setAction(DnsVpnService.ACTION_START));
                return "filter on; " + BridgeControl.trySetFilterDns(ctx, BridgeControl.ORIGIN_SMS) + ".";
            }
            case "FILTER OFF":
                ctx.startService(new Intent(ctx, DnsVpnService.class).setAction(DnsVpnService.ACTION_STOP));
                p.edit().putBoolean(Prefs.KEY_FILTER_ON, false).apply();
                return "filter off.";
            case "LOCATE":
                return locate(ctx);
            case "LOCK":
                if (AdminControl.isActive(ctx)) {
                    AdminControl.lockNow(ctx, BridgeControl.ORIGIN_SMS, sender);
                    return "phone locked.";
                }
                p.edit().putBoolean(Prefs.KEY_APP_LOCKED, true).apply();
                return "device admin is off; Control's screens are locked.";
            case "WIPE PROFILE":
                p.edit().putString(Prefs.KEY_WIPE_ARMED_FROM, from)
                        .putLong(Prefs.KEY_WIPE_ARMED_UNTIL, now + CONFIRM_WINDOW_MS).apply();
                return "send <secret> CONFIRM WIPE within 5 minutes to erase Control's profile.";
            case "CONFIRM WIPE":
                if (!armed(p, Prefs.KEY_WIPE_ARMED_FROM, Prefs.KEY_WIPE_ARMED_UNTIL, from, now))
                    return "nothing to confirm; send WIPE PROFILE first.";
                disarm(p, Prefs.KEY_WIPE_ARMED_FROM, Prefs.KEY_WIPE_ARMED_UNTIL);
                Profile.wipe(ctx);
                NotificationFeedStore.wipe(ctx);
                OwnLog.wipe(ctx);
                return "profile erased.";
            case "WIPE DEVICE":
                if (!AdminControl.isActive(ctx)) return "device admin is off; the phone can't be erased.";
                p.edit().putString(Prefs.KEY_WIPE_DEVICE_ARMED_FROM, from)
                        .putLong(Prefs.KEY_WIPE_DEVICE_ARMED_UNTIL, now + CONFIRM_WINDOW_MS).apply();
                return "send <secret> CONFIRM WIPE DEVICE within 5 minutes to erase the whole phone.";
            case "CONFIRM WIPE DEVICE":
                if (!armed(p, Prefs.KEY_WIPE_DEVICE_ARMED_FROM, Prefs.KEY_WIPE_DEVICE_ARMED_UNTIL, from, now))
                    return "nothing to confirm; send WIPE DEVICE first.";
                disarm(p, Prefs.KEY_WIPE_DEVICE_ARMED_FROM, Prefs.KEY_WIPE_DEVICE_ARMED_UNTIL);
                if (!AdminControl.isActive(ctx)) return "device admin is off; the phone can't be erased.";
                return WIPING_DEVICE;
            default:
                if (command.startsWith("TUNE ")) {
                    try {
                        int n = Integer.parseInt(command.substring(5).trim());
                        if (n >= 1 && n <= Profile.BANK_SIZE) {
                            p.edit().putInt(ChannelsActivity.PREF_LAST_CHANNEL, n).apply();
                            return "walkie tuned to channel " + n + ".";
                        }
                    } catch (NumberFormatException ignored) { }
                    return "TUNE takes a channel from 1 to 50.";
                }
                return "unknown command. Try STATUS, QUIET, LOUD, FILTER ON, FILTER OFF, TUNE <1-50>, LOCATE, LOCK, WIPE PROFILE or WIPE DEVICE.";
        }
    }

    private static boolean armed(SharedPreferences p, String fromKey, String untilKey,
                                 String from, long now) {
        return !from.isEmpty() && from.equals(p.getString(fromKey, "")) && now <= p.getLong(untilKey, 0);
    }

    private static void disarm(SharedPreferences p, String fromKey, String untilKey) {
        p.edit().remove(fromKey).remove(untilKey).apply();
    }

    private static String locate(Context ctx) {
        if (ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ctx.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return "location permission is not granted.";
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : lm.getProviders(true)) {
            Location l = lm.getLastKnownLocation(provider);
            if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
        }
        if (best == null) return "no last known location.";
        return String.format(Locale.US, "last known location %.5f,%.5f (±%.0f m).",
                best.getLatitude(), best.getLongitude(), best.getAccuracy());
    }

    @SuppressWarnings("deprecation")
    private static void send(Context ctx, String to, String text) {
        try {
            SmsManager sms = SmsManager.getDefault();
            if (text.length() <= 160) {
                sms.sendTextMessage(to, null, text, null, null);
                return;
            }
            // A longer reply goes as one multipart text of 153-character parts.
            ArrayList<String> parts = new ArrayList<>();
            for (int i = 0; i < text.length(); i += 153) parts.add(text.substring(i, Math.min(text.length(), i + 153)));
            sms.sendMultipartTextMessage(to, null, parts, null, null);
        } catch (Exception e) {
            OwnLog.log(ctx, "Text control", "Reply not sent: " + e.getMessage());
        }
    }

    // ---- the audit log ----

    public static synchronized void logDetailed(Context ctx, String origin, String sender, String command,
                                                String target, String parameters, String result) {
        try {
            JSONArray old = raw(ctx);
            JSONArray next = new JSONArray();
            JSONObject item = new JSONObject();
            item.put("time", System.currentTimeMillis());
            item.put("origin", origin == null ? "" : origin);
            item.put("sender", sender == null ? "" : sender);
            item.put("command", command == null ? "" : command);
            item.put("target", target == null ? "" : target);
            item.put("parameters", parameters == null ? "" : parameters);
            item.put("result", result == null ? "" : result);
            next.put(item);
            for (int i = 0; i < old.length() && next.length() < MAX; i++) next.put(old.get(i));
            write(ctx, next);
        } catch (Exception ignored) {}
    }

    /** Newest first. */
    public static synchronized List<Entry> entries(Context ctx) {
        List<Entry> out = new ArrayList<>();
        try {
            JSONArray arr = raw(ctx);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                out.add(new Entry(o.optLong("time"), o.optString("origin"), o.optString("sender"),
                        o.optString("command"), o.optString("target"), o.optString("parameters"),
                        o.optString("result")));
            }
        } catch (Exception ignored) {}
        return out;
    }

    public static synchronized void clearLog(Context ctx) {
        try { write(ctx, new JSONArray()); } catch (Exception ignored) {}
    }

    private static JSONArray raw(Context ctx) throws Exception {
        return OwnLog.readArray(ctx, FILE_NAME);
    }

    private static void write(Context ctx, JSONArray arr) throws Exception {
        OwnLog.writeArray(ctx, FILE_NAME, arr);
    }
}
