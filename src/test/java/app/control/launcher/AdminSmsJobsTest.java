/*
 * Robolectric tests for the device-admin screen, the app lock, the SMS control settings, commands
 * texted to the phone and the audit log screen. Incoming texts are sent as SMS_RECEIVED broadcasts
 * whose PDUs pdu() builds by hand, and replies are read from the shadow SmsManager; text() ties
 * the two together and returns null when nothing was sent back. controller() installs two
 * contacts, only Boss as a Controller, together with the secret, and switches SMS control on.
 * Device admin is made active only through the shadow DevicePolicyManager in adminOn(), so
 * commands needing it can be tried with and without it.
 */
package app.control.launcher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.widget.CheckBox;
import android.widget.Switch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdminSmsJobsTest {
    private static final String BOSS = "+1 (555) 010-2000";
    private static final String SECRET = "orchid77";
    private Context ctx;
    private DevicePolicyManager dpm;

    @Before public void fresh() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        Phones.fresh(ctx);
        // Marks first run as done before any screen is built.
        Prefs.get(ctx).edit().putBoolean("firstrun_done", true).apply();
        Relay.standIn();
        dpm = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // This phone has a SIM that takes texts.
        shadowOf(ctx.getPackageManager()).setSystemFeature(
                android.content.pm.PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
        // Clears any reply recorded earlier so text() cannot return a stale message.
        sms().clearLastSentTextMessageParams();
    }

    private static ShadowSmsManager sms() {
        return shadowOf(SmsManager.getDefault());
    }

    /**
     * Activates the app's admin component on the shadow only; no system dialog is involved.
     */
    private void adminOn() {
        shadowOf(dpm).setActiveAdmin(AdminControl.component(ctx));
    }

    /** A GSM SMS-DELIVER PDU (UCS-2 text) from the number. */
    static byte[] pdu(String from, String text) {
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        // Formatting is stripped, so BOSS becomes the 11 digits 15550102000.
        String digits = from.replaceAll("[^0-9]", "");
        p.write(0x00);                       // no SMSC
        p.write(0x04);                       // SMS-DELIVER
        // The address length counts digits, not bytes.
        p.write(digits.length());
        p.write(0x91);                       // international number
        // Digits are packed two per byte, low nibble first: "15" becomes 0x51, and an odd count
        // pads the last high nibble with F, so BOSS ends with 0xF0.
        for (int i = 0; i < digits.length(); i += 2) {
            int lo = digits.charAt(i) - '0';
            int hi = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
            p.write((hi << 4) | lo);
        }
        p.write(0x00);                       // PID
        p.write(0x08);                       // UCS-2
        p.writeBytes(new byte[]{0x62, 0x10, 0x61, 0x21, 0x43, 0x65, 0x00});
        // The body is written as UTF-16BE, and its length is a byte count, so "STATUS" gives 12.
        byte[] ud = text.getBytes(StandardCharsets.UTF_16BE);
        p.write(ud.length);
        p.writeBytes(ud);
        return p.toByteArray();
    }

    /** Delivers a text as the phone does; returns the reply sent, or null when none came. */
    private String text(String from, String body) throws Exception {
        sms().clearLastSentTextMessageParams();
        Intent in = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{pdu(from, body)}).putExtra("format", "3gpp");
        ctx.sendBroadcast(in);
        // Polls for up to 3 seconds, idling the main looper each round so the receiver's queued
        // work runs.
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end && sms().getLastSentTextMessageParams() == null) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowSmsManager.TextSmsParams sent = sms().getLastSentTextMessageParams();
        if (sent == null) return null;
        // The reply must go back to the sender, compared by Profile.phoneKey so that formatting
        // differences do not matter.
        assertEquals(Profile.phoneKey(from), Profile.phoneKey(sent.getDestinationAddress()));
        return sent.getText();
    }

    private void controller() throws Exception {
        // Contact index 0 is Boss, a Controller; index 1 is Pal, who is not, until
        // refusalsAndIgnoredTexts promotes index 1.
        Profile.saveContacts(ctx, new JSONArray().put(new JSONObject().put("name", "Boss")
                .put("phone", BOSS).put("controller", true))
                .put(new JSONObject().put("name", "Pal").put("phone", "+1 555 010 3000")));
        Profile.setSmsSecret(ctx, SECRET);
        Profile.setSmsControlEnabled(ctx, true);
    }

    @Test public void deviceAdminOnOffAndLockNow() throws Exception {
        ActivityController<SettingsAdminActivity> c = Robolectric.buildActivity(SettingsAdminActivity.class).setup();
        Activity a = c.get();
        Views.click(a.getWindow().getDecorView(), "Turn device admin on / off");
        // Turning admin on goes through the system add-admin request; the test activates admin on
        // the shadow and then returns RESULT_OK so the screen refreshes to on.
        org.robolectric.shadows.ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, req.intent.getAction());
        adminOn();
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, null);
        assertTrue(Views.shows(a.getWindow().getDecorView(), "Device admin: on"));

        Views.click(a.getWindow().getDecorView(), "Lock this phone now");
        // With admin on, locking locks the keyguard and is audited as a UI LOCK.
        assertTrue(((KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());
        SmsControl.Entry audit = SmsControl.entries(ctx).get(0);
        assertEquals("UI", audit.origin);
        assertEquals("LOCK", audit.command);

        // Turning admin off takes effect at once with no request intent.
        Views.click(a.getWindow().getDecorView(), "Turn device admin on / off");
        assertFalse(AdminControl.isActive(ctx));
        assertTrue(Views.shows(a.getWindow().getDecorView(), "Device admin: off"));
        // With admin off, locking falls back to setting app_locked and starting LockActivity.
        Views.click(a.getWindow().getDecorView(), "Lock this phone now");
        assertTrue(Prefs.get(ctx).getBoolean("app_locked", false));
        assertEquals(LockActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void lockedAppShowsTheLockOnStartAndEveryResume() throws Exception {
        Prefs.get(ctx).edit().putBoolean("app_locked", true).apply();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(LockActivity.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
        // Drains every queued started activity so the resume checks below see only new starts.
        while (shadowOf(c.get()).getNextStartedActivity() != null) { }
        c.pause().resume();
        assertEquals(LockActivity.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
        Prefs.get(ctx).edit().putBoolean("app_locked", false).apply();
        c.pause().resume();
        assertNull(shadowOf(c.get()).getNextStartedActivity());
    }

    @Test public void smsSettingsSaveSwitchSecretControllersAndOpenTheLog() throws Exception {
        Profile.saveContacts(ctx, new JSONArray().put(new JSONObject().put("name", "Boss").put("phone", BOSS)));
        Activity a = Robolectric.buildActivity(SettingsSmsActivity.class).setup().get();
        ((Switch) Views.find(a.getWindow().getDecorView(), "Enable SMS remote control")).setChecked(true);
        assertTrue(Profile.smsControlEnabled(ctx));
        // Switching SMS control on must request receive, send and fine-location permissions
        // together.
        String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
        assertTrue(java.util.Arrays.asList(asked).containsAll(java.util.Arrays.asList(Manifest.permission.RECEIVE_SMS,
                Manifest.permission.SEND_SMS, Manifest.permission.ACCESS_FINE_LOCATION)));

        // "short" has only 5 characters, so it is refused and no hash is stored.
        Views.input(a.getWindow().getDecorView(), 0).setText("short");
        Views.click(a.getWindow().getDecorView(), "Set / rotate");
        assertEquals("Use one word of at least 6 characters.", ShadowToast.getTextOfLatestToast());
        assertEquals("", Profile.smsSecretHash(ctx));
        Views.input(a.getWindow().getDecorView(), 0).setText(SECRET);
        Views.click(a.getWindow().getDecorView(), "Set / rotate");
        // Only the SHA-256 hex of the secret is stored, and the plain secret appears nowhere in
        // the saved profile.
        assertEquals(Profile.sha256Hex(SECRET), Profile.smsSecretHash(ctx));
        assertFalse(Profile.load(ctx).toString().contains(SECRET));

        ((CheckBox) Views.find(a.getWindow().getDecorView(), "Boss · " + BOSS)).setChecked(true);
        assertTrue(Profile.isController(ctx, "5550102000"));
        Views.click(a.getWindow().getDecorView(), "View command & control log");
        assertEquals(SmsLogActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Sends each command with the secret as its first word and checks both the reply text and the
     * resulting preference, service start or device call.
     */
    @Test public void eachCommandFromAControllerDoesWhatItSays() throws Exception {
        controller();
        adminOn();
        String s = SECRET + " ";
        assertTrue(text(BOSS, s + "STATUS").contains("filter off"));
        assertTrue(text(BOSS, s + "quiet").contains("quiet"));
        assertTrue(Prefs.get(ctx).getBoolean("quiet_all", false));
        assertTrue(text(BOSS, s + "LOUD").contains("loud"));
        assertFalse(Prefs.get(ctx).getBoolean("quiet_all", true));

        // A null prepare result means the VPN needs no user consent, so FILTER ON can start the
        // service straight away.
        ShadowVpnService.setPrepareResult(null);
        assertTrue(text(BOSS, s + "FILTER ON").contains("filter on; bridge off"));
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DnsVpnService.ACTION_START, start.getAction());
        // filter_on is set here by the test so that FILTER OFF has something to clear.
        Prefs.get(ctx).edit().putBoolean("filter_on", true).apply();
        assertTrue(text(BOSS, s + "FILTER OFF").contains("filter off"));
        assertEquals(DnsVpnService.ACTION_STOP, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        assertFalse(Prefs.get(ctx).getBoolean("filter_on", true));

        assertTrue(text(BOSS, s + "TUNE 7").contains("channel 7"));
        assertEquals(7, Prefs.get(ctx).getInt("last_channel_number", 1));
        // 51 is outside 1 to 50, so the reply names the range and the channel stays 7.
        assertTrue(text(BOSS, s + "TUNE 51").contains("1 to 50"));
        assertEquals(7, Prefs.get(ctx).getInt("last_channel_number", 1));

        assertTrue(text(BOSS, s + "LOCATE").contains("not granted"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(51.5);
        here.setLongitude(-0.12);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // Coordinates are replied with five decimals: 51.5 becomes 51.50000 and -0.12 becomes
        // -0.12000.
        assertTrue(text(BOSS, s + "LOCATE").contains("51.50000,-0.12000"));

        assertTrue(text(BOSS, s + "LOCK").contains("phone locked"));
        assertTrue(((KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());

        String oldPub = Profile.relayPub(ctx);
        // Profile wipe takes two steps: CONFIRM WIPE with nothing armed does nothing, WIPE PROFILE
        // arms it, and the next CONFIRM WIPE erases it and gives the profile a new relay key.
        assertTrue(text(BOSS, s + "CONFIRM WIPE").contains("nothing to confirm"));
        assertTrue(text(BOSS, s + "WIPE PROFILE").contains("CONFIRM WIPE"));
        assertTrue(text(BOSS, s + "CONFIRM WIPE").contains("profile erased"));
        assertNotEquals(oldPub, Profile.relayPub(ctx));

        // Sets up the Controller, secret and switch again after the profile wipe before trying the
        // device wipe.
        controller();
        assertTrue(text(BOSS, s + "WIPE DEVICE").contains("CONFIRM WIPE DEVICE"));
        assertTrue(text(BOSS, s + "CONFIRM WIPE DEVICE").contains("erasing"));
        // The device wipe must reach DevicePolicyManager exactly once.
        assertEquals(1, shadowOf(dpm).getWipeCalledTimes());
    }

    @Test public void refusalsAndIgnoredTexts() throws Exception {
        controller();
        // A wrong secret gets a refusal reply, and the log entry records the command without the
        // secret that was sent.
        assertTrue(text(BOSS, "wrongsecret STATUS").contains("refused"));
        SmsControl.Entry e = SmsControl.entries(ctx).get(0);
        assertEquals("Rejected: wrong secret", e.result);
        assertEquals("STATUS", e.command);
        assertFalse(e.toString().contains("wrongsecret") || e.command.contains("wrongsecret"));

        // Texts from a non-Controller, and any text while control is off, get no reply at all, so
        // text() returns null.
        assertNull(text("+1 555 010 3000", SECRET + " STATUS"));       // not a Controller
        Profile.setSmsControlEnabled(ctx, false);
        assertNull(text(BOSS, SECRET + " STATUS"));                    // control is off
        Profile.setSmsControlEnabled(ctx, true);

        assertTrue(text(BOSS, SECRET + " WIPE DEVICE").contains("device admin is off"));
        adminOn();
        // CONFIRM WIPE DEVICE without an earlier WIPE DEVICE has nothing to confirm.
        assertTrue(text(BOSS, SECRET + " CONFIRM WIPE DEVICE").contains("nothing to confirm"));
        // Boss arms a profile wipe and Pal is then made a Controller; Pal's confirm still finds
        // nothing, so an armed wipe can only be confirmed by the one who armed it.
        text(BOSS, SECRET + " WIPE PROFILE");
        Profile.setContactController(ctx, 1, true);
        assertTrue(text("+1 555 010 3000", SECRET + " CONFIRM WIPE").contains("nothing to confirm"));
        // The arm deadline is moved 1 ms into the past, so Boss's confirm must now find nothing,
        // leave the relay key unchanged and never wipe the device.
        Prefs.get(ctx).edit().putLong(Prefs.KEY_WIPE_ARMED_UNTIL, System.currentTimeMillis() - 1).apply();
        String pub = Profile.relayPub(ctx);
        assertTrue(text(BOSS, SECRET + " CONFIRM WIPE").contains("nothing to confirm"));
        assertEquals(pub, Profile.relayPub(ctx));
        assertEquals(0, shadowOf(dpm).getWipeCalledTimes());
    }

    @Test public void smsLogListsWhatWasAudited() throws Exception {
        // Logged in the order QUIET then LOCK; the list shows the newest first, so the LOCK row
        // must come above the QUIET row.
        SmsControl.logDetailed(ctx, "SMS", BOSS, "QUIET", "This phone", "", "Control: quiet");
        SmsControl.logDetailed(ctx, "UI", "", "LOCK", "This phone", "", "Phone locked");
        Activity a = Robolectric.buildActivity(SmsLogActivity.class).setup().get();
        List<android.widget.TextView> rows = Views.texts(a.getWindow().getDecorView());
        int lock = -1, quiet = -1;
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).getText().toString().equals("UI · LOCK")) lock = i;
            if (rows.get(i).getText().toString().equals("SMS · QUIET")) quiet = i;
        }
        assertTrue(lock >= 0 && quiet > lock);
        ((android.view.View) rows.get(quiet).getParent()).performClick();
        android.app.AlertDialog d = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(d).getMessage().toString().contains("Sender: " + BOSS));
    }
}
