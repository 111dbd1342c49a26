package app.control.launcher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.control.launcher.stubs.RelayStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class WalkieJobsTest {
    private Context ctx;
    /**
     * Null when Relay.standIn found the port held by another sandbox; tests that read ciphertexts
     * from it need the in-process one.
     */
    private RelayStandIn relay;
    /**
     * Activities still open; close finishes them and stops their pages, and putAway removes a
     * phone whose page it already stopped.
     */
    private final List<MainActivity> opened = new ArrayList<>();
    /** PCM bytes the (shadowed) speaker received. */
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    /**
     * Appends every buffer written to any shadowed AudioTrack; played's monitor guards it against
     * playedSamples reading from the test thread.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener speaker =
            (track, data, format) -> { synchronized (played) { played.writeBytes(data); } };

    @Before public void fresh() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        relay = Relay.standIn();
        Phones.fresh(ctx);
        // The first run is marked done before any MainActivity is built.
        Prefs.get(ctx).edit().putBoolean("firstrun_done", true).apply();
        // Granted up front so the recording, Wi-Fi Direct and Bluetooth code paths get past their
        // permission checks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.NEARBY_WIFI_DEVICES, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN);
        // ShadowAudioTrack listeners are static, so this one is removed again in close.
        ShadowAudioTrack.addAudioDataListener(speaker);
    }

    /** The phone is put away: its page stops (its relay loop among it). */
    private void putAway(MainActivity m) throws Exception {
        // The page is stopped directly rather than through the activity's lifecycle, and dropped
        // from opened so close does not stop it a second time.
        page(m).onPageDestroy();
        opened.remove(m);
        // Ten rounds of 100 ms real time with a looper idle each, about one second for posted
        // results to run before another profile takes over the shared prefs and store.
        for (int i = 0; i < 10; i++) {          // relay calls already under way land first
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    /**
     * Runs after each test, also a failed one; clearing the record source keeps a later test from
     * reading this test's tone.
     */
    @After public void close() {
        ShadowAudioTrack.removeAudioDataListener(speaker);
        ShadowAudioRecord.clearSource();
        // Finishes every activity left in opened, then stops each one's walkie page directly.
        for (MainActivity m : opened) m.finish();
        for (MainActivity m : opened) Views.first(m.getWindow().getDecorView(), WalkiePage.class).onPageDestroy();
    }

    // ---- helpers ----

    /** A phone showing the walkie page, as MainActivity shows it (control.page 2). */
    private MainActivity phone(boolean shown) {
        // control.page 2 opens MainActivity on the walkie page; without it the page is built but
        // not shown, which the LAN test uses for a phone that starts out not listening.
        Intent i = new Intent(ctx, MainActivity.class);
        if (shown) i.putExtra("control.page", 2);
        MainActivity m = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        opened.add(m);
        return m;
    }

    /**
     * The first WalkiePage in depth-first order under the decor view.
     */
    private static WalkiePage page(Activity a) { return Views.first(a.getWindow().getDecorView(), WalkiePage.class); }

    /** Lets the phone's clock run (the relay loop pulls every few seconds) until done holds. */
    private static void until(BooleanSupplier done) throws Exception {
        // Each round moves the looper clock 500 ms, so delayed work such as the relay pull fires,
        // then sleeps 25 ms real time for background threads; 20 s of wall time is the limit.
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            if (done.getAsBoolean()) return;
            Thread.sleep(25);
        }
        throw new AssertionError("timed out waiting");
    }

    /** Lets the tuner's glide (it runs on the wall clock) finish. */
    private static void settle() throws Exception {
        // The real sleep lets the wall-clock glide run out; the looper idle then runs its frame
        // callbacks and any delayed posts.
        Thread.sleep(400);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    private void registered() throws Exception {
        // Waits for the page to record relay_registered in the shared prefs before any relay
        // traffic is checked.
        until(() -> Prefs.get(ctx).getBoolean("relay_registered", false));
    }

    private static String number(Activity a) {
        TextView big = null;
        // The channel number is taken to be the first text larger than 60 px; a page with no such
        // text makes the next line throw a NullPointerException.
        for (TextView t : Views.texts(page(a))) if (t.getTextSize() > 60) { big = t; break; }
        return big.getText().toString();
    }

    /** The thread's entries as the list shows them. */
    private static String thread(Activity a) {
        // Each row is built fresh through getView with no recycled view, so rows off screen count
        // too, and each TextView in a row adds one line to the result.
        ListView list = Views.first(page(a), ListView.class);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            for (TextView t : Views.texts(list.getAdapter().getView(i, null, list))) sb.append(t.getText()).append('\n');
        return sb.toString();
    }

    private static void send(Activity a, String text) {
        Views.input(page(a), 0).setText(text);
        Views.click(page(a), "Send");
    }

    /** A microphone that, once open, hears a tone for this many samples, then silence. */
    private static void microphone(int samples, AtomicBoolean open) {
        // Budget of samples still to deliver, counted down across reads.
        AtomicInteger left = new AtomicInteger(samples);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] buf, int off, int len, boolean blocking) {
                // While closed it hands back nothing but still sleeps 5 ms per read, so the
                // recording loop is paced rather than spinning.
                int n = open.get() ? Math.min(len, left.get()) : 0;
                try {
                    // A full read of 320 samples sleeps 20 ms; an empty read still sleeps 5 ms.
                    Thread.sleep(Math.max(5, n / 16));   // 16 samples a millisecond, as a microphone delivers
                } catch (InterruptedException e) {
                    // An interrupt ends the read with no samples, so stopping the recorder is not
                    // held up by the sleep.
                    return 0;
                }
                if (n <= 0) return 0;
                left.addAndGet(-n);
                // An amplitude-8000 sine with a period of about 31 samples; its phase restarts
                // with every read.
                for (int i = 0; i < n; i++) buf[off + i] = (short) (8000 * Math.sin(i / 5.0));
                return n;
            }
        });
    }

    private static void talk(Activity a, int samples) throws Exception {
        // Heard at once: no wait for a listener before the microphone opens.
        talk(a, samples, () -> true);
    }

    /**
     * Holds to talk; the speaker starts once heard holds. A phone plays only what arrives after it
     * has shown the talker, so a live listener is waited for first, however slow the machine.
     */
    private static void talk(Activity a, int samples, BooleanSupplier heard) throws Exception {
        // The button is pressed first, then up to 500 rounds of 20 ms, about 10 s, wait for heard,
        // and only then does the microphone open, so no tone goes out before the listener is
        // ready.
        AtomicBoolean open = new AtomicBoolean();
        microphone(samples, open);
        View ptt = Views.find(page(a), "HOLD TO\nTALK");
        long t = SystemClock.uptimeMillis();
        ptt.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        for (int i = 0; i < 500 && !heard.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        open.set(true);
        // Held for samples/320 + 5 rounds of 20 ms: 8000 samples give 30 rounds, about 600 ms,
        // against 500 ms of tone at 16 samples a millisecond, leaving time for the last reads.
        for (int i = 0; i < samples / 320 + 5; i++) {   // held while it speaks, the UI thread running meanwhile
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The release keeps the press's down time with an event time 300 ms later, at coordinates
        // inside the button.
        ptt.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    /** Runs one of the page's own steps, as its loop or a tap would. */
    private static void step(WalkiePage p, String name, Object... args) throws Exception {
        // Calls the first declared method with that name, overloads not told apart; args must
        // match its parameter list, and an exception thrown inside comes back wrapped in
        // InvocationTargetException.
        for (java.lang.reflect.Method m : WalkiePage.class.getDeclaredMethods())
            if (m.getName().equals(name)) { m.setAccessible(true); m.invoke(p, args); return; }
    }

    private static void frame(DataOutputStream out, char kind, JSONObject body) throws Exception {
        // Frame layout: one kind byte, a two-byte big-endian length and the UTF-8 JSON body, the
        // same layout read back from the host below; bodies must stay under 65 536 bytes.
        byte[] b = body.toString().getBytes(StandardCharsets.UTF_8);
        out.writeByte(kind); out.writeShort(b.length); out.write(b); out.flush();
    }

    private int playedSamples() {
        // 16-bit PCM, so two bytes make one sample.
        synchronized (played) { return played.size() / 2; }
    }

    // ---- jobs ----

    @Test public void tuneByButtonsDragAndTypedChannel() throws Exception {
        // An entry is stored on channel 17's thread before the page opens, to be found again after
        // tuning there by typing.
        JSONObject seventeen = Profile.slot(ctx, 17);
        WalkieStore.append(ctx, Profile.slotIdentity(seventeen),
                WalkieStore.entry("text", "Kai", "on seventeen", "", 0, "Internet", false, "sent"));
        MainActivity m = phone(true);
        // A fresh profile starts on channel 1.
        assertEquals("1", number(m));
        Views.click(page(m), "CH +");
        assertEquals("2", number(m));
        assertTrue(Views.shows(page(m), TunerView.frequencyText(2)));
        // Each tune is saved as last_channel_number.
        assertEquals(2, Prefs.get(ctx).getInt("last_channel_number", 0));
        Views.click(page(m), "CH −");
        Views.click(page(m), "CH −");
        // Down from 2 goes to 1 and then wraps to 50, the top channel.
        assertEquals("50", number(m));
        // Lets the glide started by the button taps finish before the drag.
        settle();

        TunerView tuner = Views.first(page(m), TunerView.class);
        // Ui.dp(ctx, 26) is used as the tuner's distance between channels: a drag of three such
        // steps to the right moves 50 to 47, one channel down per step.
        int spacing = Ui.dp(ctx, 26);
        long t = SystemClock.uptimeMillis();
        tuner.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 10, 0));
        tuner.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 200 + 3 * spacing, 10, 0));
        tuner.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 200 + 3 * spacing, 10, 0));
        assertEquals("47", number(m));

        ((View) Views.find(page(m), "47").getParent().getParent()).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        Views.input(d.getWindow().getDecorView(), 0).setText("77");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // 77 lies outside channels 1 to 50, so the typed value is refused and the tuner stays on
        // 47.
        assertEquals("47", number(m));
        ((View) Views.find(page(m), "47").getParent().getParent()).performClick();
        d = (AlertDialog) ShadowDialog.getLatestDialog();
        Views.input(d.getWindow().getDecorView(), 0).setText("17");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("17", number(m));
        assertTrue(Views.shows(page(m), TunerView.frequencyText(17)));
        assertEquals(17, Prefs.get(ctx).getInt("last_channel_number", 0));
        // The thread switches with the channel and shows what was stored for 17.
        assertTrue(thread(m).contains("on seventeen"));
    }

    /**
     * An entry on channel 3's thread counts as recent activity; the scan from channel 1 must stop
     * there, move on after its pause, and return to 3 when stopped.
     */
    @Test public void scanStopsOnAChannelWithRecentActivity() throws Exception {
        WalkieStore.append(ctx, Profile.slotIdentity(Profile.slot(ctx, 3)),
                WalkieStore.entry("text", "Kai", "anyone?", "", 0, "Internet", false, "sent"));
        MainActivity m = phone(true);
        Views.click(page(m), "Scan");
        // 1.8 s of looper time brings the scan from channel 1 onto channel 3 and pauses it there.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600 + 1100 + 100));
        assertTrue(Views.shows(page(m), "Scan paused — activity on channel 3."));
        assertEquals("3", number(m));
        assertTrue(thread(m).contains("anyone?"));
        // A further 6.2 s of looper time ends the pause and carries the scan past channel 4 to 5.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000 + 1100 + 100));
        assertEquals("5", number(m));              // passing quiet channels
        Views.click(page(m), "Stop scan");
        // Stopping goes back to the channel where activity was found.
        assertEquals("3", number(m));
        assertTrue(Views.shows(page(m), "Open channel — anyone nearby on channel 3 can listen. Not encrypted."));
        assertFalse(Views.shows(page(m), "Scan paused"));
        assertEquals(3, Views.first(page(m), TunerView.class).getChannel());
        Views.click(page(m), "Scan");
        putAway(m);                                 // the page goes away mid-scan: the scan ends
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        // With the page stopped, 5 s of looper time moves nothing.
        assertEquals("3", number(m));
    }

    /**
     * Making channel 1 private with a label gives it a new key and starts the invite screen, whose
     * QR decodes to that channel's invite payload.
     */
    @Test public void makingAChannelPrivateShowsItsJoinQr() throws Exception {
        MainActivity m = phone(true);
        Views.click(page(m), "Make this channel private");
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        Views.input(d.getWindow().getDecorView(), 0).setText("Crew");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the dialog's button left on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject slot = Profile.slot(ctx, 1);
        assertTrue(Profile.isPrivate(slot));
        assertNotNull(RelayIds.decodeKey(slot.getString("key")));
        // getNextStartedActivity takes the invite intent; building the activity from it shows the
        // QR the user would see.
        Intent invite = shadowOf(m).getNextStartedActivity();
        assertEquals(ChannelInviteActivity.class.getName(), invite.getComponent().getClassName());
        Activity shown = Robolectric.buildActivity(ChannelInviteActivity.class, invite).setup().get();
        assertEquals(ChannelInvite.payload(slot), Qr.decodeShown(shown.getWindow().getDecorView()));
        // Once private, the page offers to show the join code again.
        assertTrue(Views.shows(page(m), "Show join code"));
    }

    /**
     * Invites are joined from the page's scan button and from the channels screen; text that is
     * not an invite is refused with a toast, and joining the same invite twice is reported.
     */
    @Test public void scannedInviteJoinsAndTunesAndOtherQrsAreRefused() throws Exception {
        // Channel 12's invite is made without saving the slot on this phone.
        JSONObject slot = Profile.defaultSlot(12).put("mode", "private").put("key", Profile.newChannelKey()).put("label", "Trail");
        String invite = ChannelInvite.payload(slot);
        MainActivity m = phone(true);
        Views.click(page(m), "Scan invite");
        org.robolectric.shadows.ShadowActivity.IntentForResult scan = shadowOf(m).getNextStartedActivityForResult();
        assertEquals(ScanActivity.class.getName(), scan.intent.getComponent().getClassName());
        // The same request is answered twice: first with plain text, then with the invite.
        shadowOf(m).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("qr_text", "just text"));
        assertEquals("That QR isn't a channel invite.", ShadowToast.getTextOfLatestToast());
        shadowOf(m).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("qr_text", invite));
        // The join chooses where the channel lands; the number is read back from the saved last
        // channel.
        int placed = Prefs.get(ctx).getInt("last_channel_number", 0);
        assertEquals(String.valueOf(placed), number(m));
        assertEquals(slot.getString("key"), Profile.slot(ctx, placed).getString("key"));

        Phones.fresh(ctx);
        Activity channels = Robolectric.buildActivity(ChannelsActivity.class).setup().get();
        Views.click(channels.getWindow().getDecorView(), "Scan a channel invite QR");
        Intent s2 = shadowOf(channels).getNextStartedActivityForResult().intent;
        shadowOf(channels).receiveResult(s2, Activity.RESULT_OK, new Intent().putExtra("qr_text", "{}"));
        assertEquals("That QR isn't a channel invite.", ShadowToast.getTextOfLatestToast());
        shadowOf(channels).receiveResult(s2, Activity.RESULT_OK, new Intent().putExtra("qr_text", invite));
        // A successful join closes the channels screen.
        assertTrue(channels.isFinishing());
        assertTrue(Profile.isPrivate(Profile.slot(ctx, Prefs.get(ctx).getInt("last_channel_number", 0))));

        String key = Profile.newChannelKey();           // the inviting phone's slot was itself moved
        // The moved slot sits at 14 but carries as wireId the identity a private slot 9 with the
        // same key would have.
        JSONObject moved = Profile.defaultSlot(14).put("mode", "private").put("key", key)
                .put("wireId", Profile.slotIdentity(Profile.defaultSlot(9).put("mode", "private").put("key", key)));
        Phones.fresh(ctx);
        ChannelInvite.JoinResult joined = ChannelInvite.join(ctx, ChannelInvite.payload(moved));
        // The joined slot has the moved slot's identity, wherever it was placed.
        assertEquals(Profile.slotIdentity(moved), Profile.slotIdentity(Profile.slot(ctx, joined.placedNumber)));
        // A second join of the same payload is flagged alreadyHad.
        assertTrue(ChannelInvite.join(ctx, ChannelInvite.payload(moved)).alreadyHad);
    }

    /**
     * Texts on an open channel reach the relay readable after base64 decoding, texts on a private
     * channel reach it sealed with the channel key, and a second phone reads both; a pull answer
     * that lands after the user tuned away still ends up in its channel's thread.
     */
    @Test public void textsRideTheRelayOpenAndSealed() throws Exception {
        // The first profile is made and named, then snapshotted again so the saved copy carries
        // the name.
        JSONObject bea = Phones.fresh(ctx);
        Profile.setDisplayName(ctx, "Bea");
        bea = Profile.snapshot(ctx);
        String beaPub = Profile.relayPub(ctx);
        String key = Profile.newChannelKey();
        JSONObject ari = Phones.fresh(ctx);
        Profile.setDisplayName(ctx, "Ari");
        // The second profile holds private channel 6 under the shared key, listing the first
        // profile's relay key as a member.
        Profile.saveSlot(ctx, Profile.defaultSlot(6).put("mode", "private").put("key", key)
                .put("members", new JSONArray().put(beaPub)));
        ari = Profile.snapshot(ctx);
        // Set after the profile is ready, so the page opens on channel 5, an open channel.
        Prefs.get(ctx).edit().putBoolean("firstrun_done", true).putInt("last_channel_number", 5).apply();

        MainActivity a = phone(true);
        registered();
        send(a, "open hello");
        step(page(a), "tryFlushOutbox");                // a flush while the first post is under way
        // Waits for the relay to hold the text and for the row to stop showing queued.
        until(() -> !relay.ciphertexts("open:5").isEmpty() && !thread(a).contains("queued"));
        // Half a second more lets any duplicate post arrive before counting.
        Thread.sleep(500);
        // Exactly one copy: the extra flush did not post the text again.
        assertEquals(1, relay.ciphertexts("open:5").size());
        assertTrue(new String(RelayKeys.b64StdDecode(relay.ciphertexts("open:5").get(0)), StandardCharsets.UTF_8)
                .contains("open hello"));
        Views.click(page(a), "CH +");
        send(a, "sealed hello");
        // The relay channel id for private channel 6 under this key.
        String priv = RelayIds.walkieChannelId(6, true, key);
        until(() -> !relay.ciphertexts(priv).isEmpty());
        // The relay copy does not contain the plaintext word, and opening it with the channel key
        // gives the text back.
        assertFalse(relay.ciphertexts(priv).get(0).contains("sealed"));
        assertTrue(new String(RelayCrypto.open(RelayIds.decodeKey(key), relay.ciphertexts(priv).get(0)),
                StandardCharsets.UTF_8).contains("sealed hello"));

        // The sending phone's page is stopped before the receiving profile is installed in the
        // same Context.
        putAway(a);
        Phones.use(ctx, bea);
        // The receiving profile gets channel 6 with the same key, without a member list.
        Profile.saveSlot(ctx, Profile.defaultSlot(6).put("mode", "private").put("key", key));
        Prefs.get(ctx).edit().putBoolean("firstrun_done", true).putInt("last_channel_number", 5).apply();
        MainActivity b = phone(true);
        until(() -> thread(b).contains("open hello"));
        Views.click(page(b), "CH +");
        until(() -> thread(b).contains("sealed hello"));
        // Each channel has its own thread: channel 6 does not show channel 5's text.
        assertFalse(thread(b).contains("open hello"));

        Views.click(page(b), "CH \u2212");
        // Posted straight through RelayClient under id late-1, outside the page, so the page has
        // to pull it; the callbacks are left empty.
        RelayClient.post(ctx, "open:5", "late-1", RelayKeys.b64Std(new JSONObject().put("t", "text")
                .put("text", "late word").toString().getBytes(StandardCharsets.UTF_8)),
                new RelayClient.Cb<RelayCore.PostResult>() {
                    public void ok(RelayCore.PostResult r) { }
                    public void err(String code, String detail) { }
                });
        for (int i = 0; i < 100 && relay.ciphertexts("open:5").size() < 2; i++) Thread.sleep(50);
        // relayGen is read so the tick call carries the page's current generation value, as its
        // own loop would.
        java.lang.reflect.Field gen = WalkiePage.class.getDeclaredField("relayGen");
        gen.setAccessible(true);
        step(page(b), "relayTick", gen.get(page(b)));    // a pull for channel 5 goes out…
        Thread.sleep(1000);
        Views.click(page(b), "CH +");                   // …and lands after the user moved on
        // Only now does the main looper run, so the pull's result is handled while channel 6 is
        // current.
        shadowOf(Looper.getMainLooper()).idle();
        Views.click(page(b), "CH \u2212");
        // Back on 5 the late text shows, so the late answer was kept for channel 5.
        until(() -> thread(b).contains("late word"));
    }

    /**
     * A hold of 1000 samples is refused as too short; 8000 samples become one ADPCM burst on the
     * relay, logged on the sender as a voice entry and played in full by a second phone on tap.
     */
    @Test public void holdToTalkSendsAnAdpcmBurstThatAnotherPhonePlays() throws Exception {
        // The listening profile is made first, then a new one becomes the talker.
        JSONObject other = Phones.fresh(ctx);
        Phones.fresh(ctx);
        Prefs.get(ctx).edit().putBoolean("firstrun_done", true).putInt("last_channel_number", 9).apply();
        MainActivity a = phone(true);
        registered();
        talk(a, 1000);
        // 1000 samples at 16 a millisecond is about 62 ms of speech.
        assertEquals("Too short — hold a moment longer.", ShadowToast.getTextOfLatestToast());
        talk(a, 8000);
        // Waits for the relay to hold one burst for open channel 9.
        until(() -> relay.ciphertexts("open:9").size() == 1);
        byte[] adpcm = RelayKeys.b64StdDecode(relay.ciphertexts("open:9").get(0));
        // The decoded relay payload holds all 8000 samples.
        assertEquals(8000, Adpcm.samplesIn(adpcm));
        JSONObject mine = WalkieStore.thread(ctx, Profile.slotIdentity(Profile.slot(ctx, 9))).get(0);
        assertEquals("voice", mine.getString("kind"));
        assertEquals(8000, mine.getInt("samples"));

        putAway(a);
        Phones.use(ctx, other);
        Prefs.get(ctx).edit().putBoolean("firstrun_done", true).putInt("last_channel_number", 9).apply();
        MainActivity b = phone(true);
        // The receiving page pulls the burst into its own store for channel 9.
        until(() -> WalkieStore.thread(ctx, Profile.slotIdentity(Profile.slot(ctx, 9))).size() == 1);
        ListView list = Views.first(page(b), ListView.class);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // 8000 samples of 16-bit PCM are 16 000 bytes in played.
        until(() -> playedSamples() >= 8000);
        synchronized (played) {
            byte[] pcm = played.toByteArray();
            short[] expected = Adpcm.decodeBurst(adpcm, 8000);
            // Sample 100 sits at bytes 200 and 201, low byte first; masking the low byte with 0xff
            // stops it sign-extending, and the high byte carries the sign.
            assertEquals(expected[100], (short) ((pcm[200] & 0xff) | (pcm[201] << 8)));
        }
    }

    /**
     * A stored voice entry plays its samples on tap, and a long press shows in a toast who sent
     * it, over which link and its state.
     */
    @Test public void entriesPlayOnTapAndTellTheirDetailsOnLongPress() throws Exception {
        short[] tone = new short[4000];
        // 4000 samples of an amplitude-6000 sine with a period of about 44 samples.
        for (int i = 0; i < tone.length; i++) tone[i] = (short) (6000 * Math.sin(i / 7.0));
        JSONObject voice = WalkieStore.entry("voice", "Kai", "", "", 4000, "LAN", false, "sent");
        voice.put("blob", RelayKeys.b64Std(Adpcm.encodeBurst(tone)));
        WalkieStore.append(ctx, Profile.slotIdentity(Profile.slot(ctx, 1)), voice);
        MainActivity m = phone(true);
        ListView list = Views.first(page(m), ListView.class);
        // The long-press listener is called directly with no row view, at position 0.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        // Starts with the sender's name and a separator; the part after it up to the link is not
        // checked.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Kai · "));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("via LAN · sent"));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // All 4000 stored samples reach the speaker.
        until(() -> playedSamples() >= 4000);
    }

    /** Two phones in a Wi-Fi Direct group, the host on loopback as the group owner. */
    @Test public void meshSessionCarriesTextAndTalkAndRefusesAWrongKey() throws Exception {
        // Both phones run in this process and share one Context, so prefs such as walkie_state
        // hold whatever the last page wrote.
        MainActivity host = phone(true);
        MainActivity guest = phone(true);
        WifiP2pManager p2p = (WifiP2pManager) ctx.getSystemService(Context.WIFI_P2P_SERVICE);
        WifiP2pInfo owner = new WifiP2pInfo();
        owner.groupFormed = true;
        owner.isGroupOwner = true;
        owner.groupOwnerAddress = InetAddress.getLoopbackAddress();
        // The shadowed P2P manager will report this phone's channel as group owner at loopback.
        setConnectionInfo(p2p, host, owner);
        Views.click(page(host), "Host mesh group");
        // The host's page reports hosting through walkie_state in the shared prefs.
        until(() -> "hosting live via Nearby mesh".equals(Prefs.get(ctx).getString("walkie_state", "")));

        WifiP2pInfo member = new WifiP2pInfo();
        member.groupFormed = true;
        member.isGroupOwner = false;
        member.groupOwnerAddress = InetAddress.getLoopbackAddress();
        setConnectionInfo(p2p, guest, member);
        // The connection-changed broadcast leads the guest's page to read its member info and join
        // the owner at loopback.
        ctx.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION));
        // The host lists the guest among nearby members.
        until(() -> Views.shows(page(host), "On this channel nearby:"));

        send(guest, "from the guest");
        until(() -> thread(host).contains("from the guest"));
        send(host, "from the host");
        until(() -> thread(guest).contains("from the host"));
        // Each talk waits until the other phone shows a talker, then sends 6400 samples, of which
        // at least 3000 must be heard.
        talk(host, 6400, () -> Views.shows(page(guest), "is talking"));
        until(() -> playedSamples() >= 3000);
        // played collects both phones' output, so the second burst is measured from this count.
        int heard = playedSamples();
        talk(guest, 6400, () -> Views.shows(page(host), "is talking"));
        until(() -> playedSamples() >= heard + 3000);
    }

    /**
     * ensureP2p makes the page create its Wi-Fi Direct channel; the private p2pChannel is then
     * read so the shadow reports info for exactly that channel.
     */
    private static void setConnectionInfo(WifiP2pManager p2p, Activity a, WifiP2pInfo info) throws Exception {
        step(page(a), "ensureP2p");
        java.lang.reflect.Field ch = WalkiePage.class.getDeclaredField("p2pChannel");
        ch.setAccessible(true);
        shadowOf(p2p).setConnectionInfo((WifiP2pManager.Channel) ch.get(page(a)), info);
    }

    /**
     * A mesh host on private channel 4 refuses a client with a different key and ignores its later
     * text; a raw client with the right key check gets listed, receives the host's text without
     * the plaintext in it, and its disconnect while talking clears the talker.
     */
    @Test public void meshHostRefusesAWrongChannelKey() throws Exception {
        Profile.saveSlot(ctx, Profile.defaultSlot(4).put("mode", "private").put("key", Profile.newChannelKey()));
        Prefs.get(ctx).edit().putInt("last_channel_number", 4).apply();
        MainActivity host = phone(true);
        AtomicReference<String> said = new AtomicReference<>();
        // The intruder claims channel 4's identity and name but holds a new random key; its
        // listener keeps only the last state message.
        MeshNet intruder = new MeshNet("Mallory", Profile.newChannelKey(), Profile.slotIdentity(Profile.slot(ctx, 4)),
                "Channel 4", new MeshNet.Listener() {
                    public void onMembers(List<String> names) { }
                    public void onTalker(String name) { }
                    public void onVoice(byte[] payload) { }
                    public void onSpurtEnd() { }
                    public void onText(String from, String text) { }
                    public void onChannel(String id, String name) { }
                    public void onState(String state) { said.set(state); }
                });
        WifiP2pManager p2p = (WifiP2pManager) ctx.getSystemService(Context.WIFI_P2P_SERVICE);
        WifiP2pInfo owner = new WifiP2pInfo();
        owner.groupFormed = true;
        owner.isGroupOwner = true;
        // No owner address is set for this host; the intruder is pointed at loopback directly.
        setConnectionInfo(p2p, host, owner);
        Views.click(page(host), "Host mesh group");
        until(() -> "hosting live via Nearby mesh".equals(Prefs.get(ctx).getString("walkie_state", "")));
        intruder.connectToHost(InetAddress.getLoopbackAddress());
        // The host's refusal reaches the intruder as a state message.
        until(() -> "Host refused: Wrong channel key".equals(said.get()));
        intruder.sendText("let me in");
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("Host refused: Wrong channel key", said.get());   // the refusal is the last word
        assertFalse(thread(host).contains("let me in"));
        assertFalse(Views.shows(page(host), "Mallory"));
        intruder.shutdown();

        // A member with the key: texts travel sealed, and its leaving mid-talk frees the floor.
        java.security.MessageDigest sha = java.security.MessageDigest.getInstance("SHA-256");
        // The key check is SHA-256 over SHA-256 of the key text followed by the 12 bytes of
        // control-mesh; digest resets the MessageDigest, so the same instance serves for the
        // second hash.
        byte[] k = sha.digest(Profile.slot(ctx, 4).getString("key").getBytes(StandardCharsets.UTF_8));
        byte[] check = sha.digest(java.nio.ByteBuffer.allocate(k.length + 12).put(k)
                .put("control-mesh".getBytes(StandardCharsets.UTF_8)).array());
        // A bare socket plays the member, using the layout that frame writes; reads give up after
        // 10 s.
        try (java.net.Socket member = new java.net.Socket(InetAddress.getLoopbackAddress(), MeshNet.PORT)) {
            member.setSoTimeout(10_000);
            DataOutputStream toHost = new DataOutputStream(member.getOutputStream());
            DataInputStream fromHost = new DataInputStream(member.getInputStream());
            // The hello frame carries the member's name and the base64 key check.
            frame(toHost, 'H', new JSONObject().put("name", "Ana").put("keycheck", java.util.Base64.getEncoder().encodeToString(check)));
            until(() -> Views.shows(page(host), "Ana"));
            send(host, "meet at the gate");
            char kind;
            byte[] text;
            // Frames of other kinds are read and skipped until the first text frame.
            do {
                kind = (char) fromHost.readByte();
                text = new byte[fromHost.readUnsignedShort()];
                fromHost.readFully(text);
            } while (kind != 'T');
            // Read as ISO-8859-1, every byte maps to one character, so the plaintext would be
            // found if it had been sent as is.
            assertFalse(new String(text, StandardCharsets.ISO_8859_1).contains("meet at the gate"));
            // An S frame starts this member's talk spurt without any voice.
            frame(toHost, 'S', new JSONObject().put("name", "Ana"));
            until(() -> Views.shows(page(host), "Ana is talking"));
        }
        // Leaving the try block closes the socket while the member still holds the floor; the host
        // then stops showing it as talking.
        until(() -> !Views.shows(page(host), "Ana is talking"));
    }

    /** A LAN session, in this test run's own network namespace (the broadcast stays on loopback). */
    @Test public void lanSessionIsFoundAndJoinedAlsoAfterAChannelChange() throws Exception {
        // Both pages share prefs, so walkie_state reflects whichever page wrote it last.
        MainActivity guest = phone(true);          // shown: listens for announcements
        MainActivity host = phone(false);
        // Two rounds, the second on the next channel up, since both phones tap CH + at the end of
        // the first.
        for (int round = 0; round < 2; round++) {
            Views.click(page(host), "Start LAN session");
            until(() -> "hosting live via LAN".equals(Prefs.get(ctx).getString("walkie_state", "")));
            Thread.sleep(2500);                     // an announcement goes out every 2 s
            if (round == 0) {                       // the guest first heard the host 20 s ago
                heardAgo(guest, 20_000);
                // Slightly over one 2 s announcement period, so a fresh announcement arrives after
                // the sighting was aged.
                Thread.sleep(2100);
            }
            Views.click(page(guest), "Start LAN session");
            // The guest joined the host and lists it.
            until(() -> Views.shows(page(guest), "On this channel nearby:"));
            String text = "round " + round, reply = "reply " + round;
            send(guest, text);
            until(() -> thread(host).contains(text));
            send(host, reply);
            until(() -> thread(guest).contains(reply));
            Views.click(page(guest), "CH +");
            Thread.sleep(300);                      // the guest listens again before the host re-hosts
            Views.click(page(host), "CH +");
        }

        // The shown phone hosts, hears its own announcements, changes channel and hosts again.
        heardAgo(guest, 20_000);
        // The guest hosts on its channel and, being the listening page, hears its own
        // announcements for 2.5 s.
        Views.click(page(guest), "Start LAN session");
        Thread.sleep(2500);
        // After the channel change, starting again opens a session on the new channel, as the
        // assert checks.
        Views.click(page(guest), "CH +");
        Views.click(page(guest), "Start LAN session");
        assertTrue(Views.shows(page(guest), "LAN session open on channel"));
        // Two phones here share one UDP port: the second listens once the first stops listening.
        java.lang.reflect.Field lan = WalkiePage.class.getDeclaredField("lan");
        lan.setAccessible(true);
        java.lang.reflect.Field listening = LanDiscovery.class.getDeclaredField("recvSock");
        listening.setAccessible(true);
        // Waits, with the shorter Relay.until loop, until the guest's LanDiscovery has opened its
        // receive socket.
        Relay.until(() -> {
            try { return listening.get(lan.get(page(guest))) != null; } catch (Exception e) { return false; }
        });
        ((java.net.DatagramSocket) listening.get(lan.get(page(guest)))).close();
        // The host's pager moves to the walkie page without relaunching; as a shown page it now
        // listens.
        Views.first(host.getWindow().getDecorView(), PagerLayout.class).goToPage(MainActivity.PAGE_WALKIE, false);
        // 2.5 s covers at least one of the guest's 2 s announcements.
        Thread.sleep(2500);
        Views.click(page(host), "Start LAN session");
        // The host found and joined the guest's reopened session.
        until(() -> Views.shows(page(host), "On this channel nearby:"));
        send(host, "joined the re-host");
        until(() -> thread(guest).contains("joined the re-host"));
    }

    /** Moves the time the page last heard a LAN host back by ms. */
    private static void heardAgo(Activity a, long ms) throws Exception {
        // lanFoundTs is the page's record of when it last heard a LAN host; with ms at 20 000 a
        // sighting 2 s old reads as 22 s old.
        java.lang.reflect.Field ts = WalkiePage.class.getDeclaredField("lanFoundTs");
        ts.setAccessible(true);
        ts.setLong(page(a), ts.getLong(page(a)) - ms);
    }

    /**
     * A listening phone greets a connecting peer, takes its text and voice burst, sends its own
     * burst and text in order, and drops the first peer when a second connects.
     */
    @Test public void bluetoothListenExchangesHelloTextAndABurst() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        MainActivity m = phone(true);
        // The server socket appears later, so the wait polls the page's bt field and its server
        // field by reflection.
        Views.click(page(m), "Listen for a phone");
        java.lang.reflect.Field btField = WalkiePage.class.getDeclaredField("bt");
        btField.setAccessible(true);
        java.lang.reflect.Field serverField = BtWalkie.class.getDeclaredField("server");
        serverField.setAccessible(true);
        until(() -> {
            try { return btField.get(page(m)) != null && serverField.get(btField.get(page(m))) != null; }
            catch (Exception e) { return false; }
        });
        BluetoothServerSocket server = (BluetoothServerSocket) serverField.get(btField.get(page(m)));
        android.bluetooth.BluetoothDevice peer = adapter.getRemoteDevice("00:11:22:33:44:66");
        shadowOf(peer).setName("Ridge phone");
        // deviceConnected returns the phone's side of a new link to this peer.
        BluetoothSocket link = shadowOf(server).deviceConnected(peer);
        // The sink yields what the phone writes and the feeder supplies what it reads, so the test
        // stands where the peer would.
        DataInputStream fromPhone = new DataInputStream(shadowOf(link).getOutputStreamSink());
        DataOutputStream toPhone = new DataOutputStream(shadowOf(link).getInputStreamFeeder());

        // The phone speaks first: an H frame whose JSON names channel 1's identity.
        assertEquals('H', (char) fromPhone.readByte());
        byte[] hello = new byte[fromPhone.readUnsignedShort()];
        fromPhone.readFully(hello);
        assertEquals(Profile.slotIdentity(Profile.slot(ctx, 1)), new JSONObject(new String(hello, StandardCharsets.UTF_8)).getString("channel"));
        until(() -> Views.shows(page(m), "Bluetooth: paired with Ridge phone."));

        // Peer text carries the channel identity along with sender and text.
        byte[] text = new JSONObject().put("from", "Ridge").put("text", "over the ridge")
                .put("channel", Profile.slotIdentity(Profile.slot(ctx, 1))).toString().getBytes(StandardCharsets.UTF_8);
        toPhone.writeByte('T'); toPhone.writeShort(text.length); toPhone.write(text); toPhone.flush();
        until(() -> thread(m).contains("over the ridge"));

        short[] tone = new short[1600];
        for (int i = 0; i < tone.length; i++) tone[i] = (short) (7000 * Math.sin(i / 6.0));
        // One ADPCM frame of 1600 samples, about 100 ms at 16 samples a millisecond.
        byte[] frame = new Adpcm().encode(tone);
        // S with an empty body starts the peer's burst; the voice frame is sent only once the page
        // shows the talker.
        toPhone.writeByte('S'); toPhone.writeShort(0);
        toPhone.flush();
        until(() -> Views.shows(page(m), "is talking (Bluetooth burst)"));
        toPhone.writeByte('V'); toPhone.writeShort(frame.length); toPhone.write(frame); toPhone.flush();
        until(() -> playedSamples() >= 1600);
        // E with an empty body ends the burst.
        toPhone.writeByte('E'); toPhone.writeShort(0); toPhone.flush();

        // The peer keeps reading while the phone talks and texts (the shadowed link is a small pipe
        // whose writes fail once its reader has gone).
        List<Character> kinds = new ArrayList<>();
        // Filled by the reader thread and read after join, which makes everything the thread added
        // visible to the test thread.
        List<byte[]> payloads = new ArrayList<>();
        // Reads frames until the first T, keeping kinds and bodies in order; a read failure just
        // ends the thread.
        Thread peerReads = new Thread(() -> {
            try {
                char kind;
                do {
                    kind = (char) fromPhone.readByte();
                    byte[] payload = new byte[fromPhone.readUnsignedShort()];
                    fromPhone.readFully(payload);
                    kinds.add(kind);
                    payloads.add(payload);
                } while (kind != 'T');
            } catch (Exception ignored) { }
        });
        peerReads.start();
        // 3200 samples of tone, then the text, both while the reader runs.
        talk(m, 3200);
        send(m, "copy that");
        // Waits at most 5 s; a reader still blocked after that leaves the lists short and the
        // asserts below fail.
        peerReads.join(5000);
        assertEquals(Character.valueOf('S'), kinds.get(0));
        assertEquals(Character.valueOf('V'), kinds.get(1));
        // The first voice frame holds 1600 samples.
        assertEquals(1600, Adpcm.samplesIn(payloads.get(1)));
        // E comes just before the text, so the burst ended before the text was sent.
        assertEquals(Character.valueOf('E'), kinds.get(kinds.size() - 2));
        assertEquals("copy that", new JSONObject(new String(payloads.get(payloads.size() - 1),
                StandardCharsets.UTF_8)).getString("text"));

        // A second device connects to the same server socket.
        shadowOf(server).deviceConnected(adapter.getRemoteDevice("00:11:22:33:44:77"));
        until(() -> !link.isConnected());              // the first peer is let go, not mixed in
    }

    /**
     * Tapping a channel tunes to it and closes the screen; long-pressing opens the editor for that
     * channel.
     */
    @Test public void channelsScreenTunesOnTapAndEditsOnLongPress() throws Exception {
        Activity c = Robolectric.buildActivity(ChannelsActivity.class).setup().get();
        android.widget.GridView grid = Views.first(c.getWindow().getDecorView(), android.widget.GridView.class);
        // Position 22 with id 23 leads to channel 23.
        grid.performItemClick(grid.getAdapter().getView(22, null, grid), 22, 23);
        assertEquals(23, Prefs.get(ctx).getInt("last_channel_number", 0));
        assertTrue(c.isFinishing());
        Activity c2 = Robolectric.buildActivity(ChannelsActivity.class).setup().get();
        grid = Views.first(c2.getWindow().getDecorView(), android.widget.GridView.class);
        // Position 7 with id 8 opens the editor with number 8.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 7, 8);
        Intent edit = shadowOf(c2).getNextStartedActivity();
        assertEquals(ChannelEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(8, edit.getIntExtra("number", 0));
    }

    /**
     * The editor saves label, privacy, a new key and members picked from the contact list;
     * generating a key again replaces it, and reset returns the slot to an open, unlabeled
     * default.
     */
    @Test public void channelEditChangesTheSlot() throws Exception {
        // Element 1 of RelayKeys.generate(), base64url-encoded, becomes the contact's relay key.
        String danPub = RelayKeys.b64Url(RelayKeys.generate()[1]);
        Profile.saveContacts(ctx, new JSONArray().put(new JSONObject().put("name", "Dan").put("relayKey", danPub)));
        Activity e = Robolectric.buildActivity(ChannelEditActivity.class,
                new Intent(ctx, ChannelEditActivity.class).putExtra("number", 8)).setup().get();
        View root = e.getWindow().getDecorView();
        // Input 0 is the label; the privacy switch and the member checkbox are then found by their
        // text, the checkbox by the contact's name.
        Views.input(root, 0).setText("Ridge");
        ((android.widget.Switch) Views.find(root, "Private — only members with this channel's key")).setChecked(true);
        ((android.widget.CheckBox) Views.find(root, "Dan")).setChecked(true);
        Views.click(root, "Save channel");
        JSONObject slot = Profile.slot(ctx, 8);
        assertEquals("Ridge", slot.getString("label"));
        assertTrue(Profile.isPrivate(slot));
        String first = slot.getString("key");
        assertNotNull(RelayIds.decodeKey(first));
        // Members are stored by relay key, not by name.
        assertEquals(danPub, slot.getJSONArray("members").getString(0));

        Activity again = Robolectric.buildActivity(ChannelEditActivity.class,
                new Intent(ctx, ChannelEditActivity.class).putExtra("number", 8)).setup().get();
        // A new editor on the saved slot: Generate a new key and Save give a different key.
        Views.click(again.getWindow().getDecorView(), "Generate a new key");
        Views.click(again.getWindow().getDecorView(), "Save channel");
        assertNotEquals(first, Profile.slot(ctx, 8).getString("key"));
        // Reset takes effect at once, with no Save.
        Views.click(again.getWindow().getDecorView(), "Reset to open, unlabeled default");
        assertFalse(Profile.isPrivate(Profile.slot(ctx, 8)));
        assertEquals("", Profile.slot(ctx, 8).getString("label"));
    }
}
