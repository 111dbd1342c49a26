/*
 * Runs a push-to-talk radio page. The tuner picks a channel slot, and bindChannel derives that
 * slot's identity, relay channel id and optional key, then reloads its stored thread. Speech
 * recorded while the button is held streams live to an open mesh/LAN or Bluetooth session. On
 * release it becomes one ADPCM burst, which is stored in the thread and posted to the relay. A
 * text goes by the first live local road, or is queued and posted to the relay, and queued texts
 * are flushed whenever a road comes up or a relay pull succeeds. A main-thread loop pulls the
 * bound relay channel every few seconds, while record, playback and road callbacks run on other
 * threads and hand view work back through the ui handler.
 */
package app.control.launcher;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.ToneGenerator;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Walkie-talkie page: a tuner over 50 channels, push-to-talk and a per-channel
 * thread. Voice and text travel over a local session (Wi-Fi Direct mesh or LAN),
 * Bluetooth, or the Control relay; private channels are sealed with the channel key.
 */
public class WalkiePage extends LinearLayout implements PagerLayout.PagerPage {
    /**
     * Host activity, used as the Context for views, preferences, stores and system services, and
     * used to start other activities and request permissions.
     */
    private final Activity act;
    private LinearLayout qrBlock;
    private ImageView qrImage;
    private TextView qrCaption;
    /**
     * Signature (slot identity and label) of the QR now drawn. Empty means none is drawn, so the
     * next refresh of a private channel renders it again.
     */
    private String qrForIdentity = "";

    private TunerView tuner;
    private TextView bigNumber, modeLine, readoutFreq, readoutLabel;
    private Button channelActionBtn;
    private TextView statusText, membersText, talkerText;
    private Button pttButton;
    /**
     * The record thread reads this as its loop condition while the UI thread writes it, hence
     * volatile; clearing it ends the loop.
     */
    private volatile boolean recording;
    private AudioRecord recorder;
    private Thread recordThread;
    /**
     * Raw little-endian 16-bit PCM of the current spurt. The record thread appends to it and
     * stopSpurt copies it, each while holding a lock on the stream itself.
     */
    private final ByteArrayOutputStream spurtPcm = new ByteArrayOutputStream();
    private ListView threadList;
    private ThreadAdapter threadAdapter;
    /**
     * In-memory copy of the bound channel's stored thread, in list order. appendEntry keeps it and
     * WalkieStore in step, and the relay callbacks change these same JSONObjects in place.
     */
    private final List<JSONObject> threadEntries = new ArrayList<>();
    private ToneGenerator tones;

    /**
     * Bound channel. Only bindChannel sets it, along with slot and identity; identity keys the
     * thread, the outbox and the mesh session.
     */
    private int channelNumber;
    private JSONObject slot;
    private String identity;
    private final Handler ui = new Handler(Looper.getMainLooper());

    // Channel scan.
    private boolean scanning;
    /**
     * Channel the scan has put the dial on. It can differ from channelNumber until activity makes
     * the scan bind it.
     */
    private int scanChannel;
    private Button scanButton;
    /**
     * True while the scan is moving the dial. The tuner's onSettled then only updates the readout,
     * instead of stopping the scan and binding the channel.
     */
    private boolean suppressRetune;
    private final Runnable scanStep = new Runnable() {
        @Override public void run() {
            if (!scanning) return;
            // Advances and wraps within 1..BANK_SIZE: channel 7 gives 8, and channel BANK_SIZE
            // gives 0 + 1 = 1.
            scanChannel = scanChannel % Profile.BANK_SIZE + 1;
            suppressRetune = true;
            tuner.tuneTo(scanChannel, true);
            updateReadout(scanChannel);
            if (channelHasRecentActivity(scanChannel)) {
                suppressRetune = false;
                // bindChannel does not stop the scan, so scanning continues from here after the
                // pause. It resets the status line, so the pause is said after it.
                if (scanChannel != channelNumber) bindChannel(scanChannel);
                statusText.setText("Scan paused — activity on channel " + scanChannel + ".");
                // A channel with activity holds the dial for 5 s; a quiet one moves on after 1.1
                // s.
                ui.postDelayed(this, 5000);
            } else {
                ui.postDelayed(this, 1100);
            }
        }
    };

    // Live road.
    private MeshNet mesh; private boolean meshHost, meshLive;
    /**
     * Road name of the current mesh session ("Nearby mesh" or "LAN"). newMeshSession sets it, and
     * it is written into thread entries and the saved state.
     */
    private String sessionRoad = "Nearby mesh";
    /**
     * btLive becomes true only when btListener reports a peer. btDecoder is replaced at each
     * incoming burst start, so decoder state does not carry from one burst to the next.
     */
    private BtWalkie bt; private boolean btLive; private Adpcm btDecoder;
    /**
     * Streaming track for live incoming speech. It opens on a talker or burst start and closes on
     * its end, on a session stop, or when a new one starts.
     */
    private AudioTrack playTrack;
    // Relay road. relayKeyBytes non-null = private channel: the burst blob is
    // sealed before it leaves the phone.
    private String relayChannelId = "";
    private byte[] relayKeyBytes;
    private final Map<Long, byte[]> voiceCache = new HashMap<>(); // entry ts -> ADPCM burst
    /**
     * Client message ids already in the thread or posted from this phone. ingestRelay skips any
     * pulled message whose id is in the set, and each bind rebuilds it from the stored thread.
     */
    private final Set<String> seenCmids = new HashSet<>();
    private volatile boolean relayRunning;
    /**
     * Generation of the relay pull loop. Each tick carries the value it started with and stops
     * once that no longer matches, so bumping this cancels all pending ticks.
     */
    private int relayGen;

    // Nearby discovery.
    private LanDiscovery lan;
    /**
     * Last LAN session announcement heard, written from the discovery callback (hence volatile).
     * hostLan joins it while lanFoundTs is under 15 s old.
     */
    private volatile String lanFoundName;
    private volatile InetAddress lanFoundAddr;
    private volatile long lanFoundTs;
    private WifiP2pManager p2p;
    private WifiP2pManager.Channel p2pChannel;
    /**
     * Wi-Fi Direct peers from the latest peer-list callback. The join dialog lists whatever this
     * holds when it opens.
     */
    private final List<WifiP2pDevice> peers = new ArrayList<>();
    private BroadcastReceiver p2pReceiver;

    /**
     * Audio is 16-bit mono at this rate throughout, so one second is 16000 samples or 32000 bytes.
     */
    private static final int SAMPLE_RATE = 16000;

    public WalkiePage(Activity a) {
        super(a);
        this.act = a;
        setOrientation(VERTICAL);
        setBackgroundColor(Color.TRANSPARENT);
        // Beep generator on the music stream at volume 60 on ToneGenerator's 0–100 scale;
        // onPageDestroy releases it.
        tones = new ToneGenerator(AudioManager.STREAM_MUSIC, 60);
        // Starts on the last channel bindChannel saved, or on 1 when none is saved.
        channelNumber = Prefs.get(act).getInt(ChannelsActivity.PREF_LAST_CHANNEL, 1);
        // The views must exist before retune, because bindChannel writes the readout, status and
        // thread views.
        buildUi();
        retune(channelNumber);
        tuner.tuneTo(channelNumber, false);
        // The relay pull loop runs for the page's whole life, not only while the page is shown;
        // onPageDestroy ends it.
        startRelayLoop();
    }

    // ---------- lifecycle ----------
    @Override public void onPageShown() {
        // The saved channel may have changed while the page was away. If it did, both the dial and
        // the binding follow it.
        int saved = Prefs.get(act).getInt(ChannelsActivity.PREF_LAST_CHANNEL, channelNumber);
        if (saved != channelNumber) {
            tuner.tuneTo(saved, false);
            retune(saved);
        } else if (!Profile.slotIdentity(Profile.slot(act, channelNumber)).equals(identity)) {
            bindChannel(channelNumber);
        } else {
            updateReadout(channelNumber);
            refreshChannelAction();
            refreshQrBlock();
        }
        // Registers the Wi-Fi Direct receiver, which also starts LAN listening. It stays
        // registered until onPageHidden.
        registerP2pReceiver();
    }
    @Override public void onPageHidden() {
        // Clearing p2pReceiver also stops stopLocalSessions from restarting LAN listening while
        // the page is hidden.
        if (p2pReceiver != null) {
            try { act.unregisterReceiver(p2pReceiver); } catch (Exception ignored) {}
            p2pReceiver = null;
        }
    }
    @Override public void onPageDestroy() {
        stopScan();
        // Clearing relayRunning and bumping relayGen each make any pending relayTick return
        // without rescheduling.
        relayRunning = false;
        relayGen++;
        stopLocalSessions();
        if (lan != null) lan.stop();
        if (tones != null) tones.release();
    }

    /**
     * A swipe that starts on the PTT button, the thread list or the composer belongs to the page
     * rather than to the pager.
     */
    @Override public boolean ownsHorizontalGesture(float x, float y) {
        return inside(tunerAnchor, x, y) || inside(pttAnchor, x, y)
            || inside(threadAnchor, x, y) || inside(composerAnchor, x, y);
    }
    /**
     * x and y are taken as relative to this page, so the view's offset is its screen position
     * minus the page's. Example: page at screen (0, 200) and a 100×50 view at (40, 500) give left
     * 40 and top 300, so (60, 320) is inside and (60, 360) is not. A view not yet set is never
     * inside.
     */
    private boolean inside(View v, float x, float y) {
        if (v == null) return false;
        int[] mine = new int[2]; int[] theirs = new int[2];
        getLocationOnScreen(mine); v.getLocationOnScreen(theirs);
        float left = theirs[0] - mine[0], top = theirs[1] - mine[1];
        return x >= left && x < left + v.getWidth() && y >= top && y < top + v.getHeight();
    }
    /**
     * Views whose bounds claim horizontal gestures; buildUi assigns them.
     */
    private View tunerAnchor, pttAnchor, threadAnchor, composerAnchor;

    // ---------- UI ----------
    private void buildUi() {
        // The scroll view takes the page's remaining height (weight 1). The QR block is then added
        // to the page itself below it, so the block stays in view outside the scroll.
        LinearLayout col = Ui.column(act);
        int pad = Ui.dp(act, 16);
        col.setPadding(pad, Ui.dp(act, 12), pad, pad);
        ScrollView scroller = new ScrollView(act);
        scroller.setBackgroundColor(Color.TRANSPARENT);
        scroller.addView(col);
        scrollRoot = scroller;
        addView(scroller, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        // QR block for private channels (full-screen on tap).
        // Shown/hidden per channel in refreshQrBlock.
        qrBlock = Ui.column(act);
        qrBlock.setGravity(Gravity.CENTER_HORIZONTAL);
        qrBlock.setBackgroundColor(Ui.SURFACE);
        qrBlock.setPadding(pad, Ui.dp(act, 10), pad, Ui.dp(act, 10));
        qrImage = new ImageView(act);
        qrImage.setBackgroundColor(Color.WHITE);
        qrBlock.addView(qrImage);
        qrCaption = Ui.text(act, "", 11, Ui.DIM);
        qrCaption.setGravity(Gravity.CENTER);
        qrBlock.addView(qrCaption, Ui.wrap(0, 6, 0, 0, act));
        // Both the block and the image open the full-screen invite, since the image takes its own
        // clicks.
        qrBlock.setOnClickListener(v -> openFullInvite());
        qrImage.setOnClickListener(v -> openFullInvite());
        qrBlock.setVisibility(GONE);
        addView(qrBlock, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Header: label + channel manager + configure.
        LinearLayout head = Ui.row(act);
        head.addView(Ui.text(act, "WALKIE-TALKIE", 13, Ui.DIM),
            new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        Button manager = Ui.smallButton(act, "All channels");
        manager.setOnClickListener(v -> act.startActivity(new Intent(act, ChannelsActivity.class)));
        head.addView(manager);
        Button configure = Ui.smallButton(act, "Configure");
        configure.setOnClickListener(v -> {
            Intent intent = new Intent(act, ChannelEditActivity.class);
            // The editor gets the bound channel number, and onPageShown rereads the slot when the
            // page returns.
            intent.putExtra("number", channelNumber);
            act.startActivity(intent);
        });
        head.addView(configure);
        col.addView(head);

        // Big readout panel; tap it to tune directly.
        LinearLayout vfo = Ui.column(act);
        vfo.setBackground(Ui.roundedStroke(act, Ui.PANEL, 14, Ui.LINE));
        vfo.setPadding(pad, Ui.dp(act, 10), pad, Ui.dp(act, 12));

        LinearLayout numberRow = Ui.row(act);
        bigNumber = Ui.text(act, "1", 64, Ui.TEXT); Ui.display(bigNumber);
        numberRow.addView(bigNumber);
        LinearLayout readout = Ui.column(act);
        readout.setBackgroundColor(Color.TRANSPARENT);
        readout.setPadding(Ui.dp(act, 14), Ui.dp(act, 10), 0, 0);
        readoutFreq = Ui.text(act, "", 18, Ui.ACCENT);
        readoutFreq.setTypeface(Typeface.MONOSPACE);
        readout.addView(readoutFreq);
        readoutLabel = Ui.text(act, "", 16, Ui.TEXT);
        readout.addView(readoutLabel);
        numberRow.addView(readout);
        vfo.addView(numberRow);
        modeLine = Ui.text(act, "", 13, Ui.DIM);
        vfo.addView(modeLine);
        // Tapping the readout opens a numeric dialog, as an alternative to dragging the band.
        vfo.setOnClickListener(v -> directTuneDialog());
        col.addView(vfo, Ui.wrap(0, 10, 0, 0, act));

        // Tuner.
        tuner = new TunerView(act);
        tuner.setOnTuneListener(new TunerView.OnTuneListener() {
            // While dragging, only the readout changes; binding waits for onSettled.
            @Override public void onPreview(int n) { updateReadout(n); }
            @Override public void onSettled(int n) {
                // During a scan step the dial move belongs to the scan, and binding here would
                // stop and override it.
                if (suppressRetune) { updateReadout(n); return; }
                // A dial move settled by the user ends any scan. Binding is skipped when the dial
                // settles back on the bound channel.
                stopScan();
                if (n != channelNumber) bindChannel(n);
            }
        });
        col.addView(tuner, new LayoutParams(LayoutParams.MATCH_PARENT, Ui.dp(act, 84)));
        TextView tuneHint = Ui.text(act,
            "Drag the band to tune. The frequency is the channel's radio identity — your voice "
                + "itself travels over the data roads below.", 11, Ui.DIM);
        tuneHint.setGravity(Gravity.CENTER);
        col.addView(tuneHint);

        LinearLayout nav = Ui.row(act);
        Button down = Ui.smallButton(act, "CH −");
        down.setOnClickListener(v -> step(-1));
        Button up = Ui.smallButton(act, "CH +");
        up.setOnClickListener(v -> step(1));
        scanButton = Ui.smallButton(act, "Scan");
        // Stopping a scan puts the dial back on the bound channel.
        scanButton.setOnClickListener(v -> {
            if (scanning) { stopScan(); tuner.tuneTo(channelNumber, true); } else startScan();
        });
        nav.addView(down);
        nav.addView(up);
        nav.addView(scanButton);
        col.addView(nav);

        LinearLayout actions = Ui.row(act);
        channelActionBtn = Ui.smallButton(act, "Make this channel private");
        channelActionBtn.setOnClickListener(v -> onChannelAction());
        actions.addView(channelActionBtn);
        Button scanInvite = Ui.smallButton(act, "Scan invite");
        // The scanner is started for a result only from MainActivity, which holds the request
        // code; any other host opens the channel list instead.
        scanInvite.setOnClickListener(v -> {
            if (act instanceof MainActivity) {
                act.startActivityForResult(new Intent(act, ScanActivity.class), MainActivity.REQ_WALKIE_SCAN);
            } else {
                act.startActivity(new Intent(act, ChannelsActivity.class));
            }
        });
        actions.addView(scanInvite);
        col.addView(actions, Ui.wrap(0, 8, 0, 0, act));

        statusText = Ui.body(act, "");
        col.addView(statusText, Ui.wrap(0, 10, 0, 0, act));
        talkerText = Ui.text(act, "", 15, Ui.ACCENT);
        col.addView(talkerText);
        membersText = Ui.body(act, "");
        col.addView(membersText);

        // PTT.
        LinearLayout pttRow = new LinearLayout(act);
        pttRow.setGravity(Gravity.CENTER);
        pttButton = new Button(act);
        pttAnchor = pttButton;
        pttButton.setText("HOLD TO\nTALK");
        pttButton.setTextSize(15);
        pttButton.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        pttButton.setLetterSpacing(0.12f);
        pttButton.setTextColor(Ui.ACCENT);
        pttButton.setBackground(pttDrawable(false));
        int size = Ui.dp(act, 148);
        pttRow.addView(pttButton, new LayoutParams(size, size));
        // ACTION_DOWN starts the spurt, and UP or CANCEL stops it. Returning true keeps the
        // gesture with the button so the UP arrives here. startSpurt and stopSpurt each ignore
        // repeat calls through the recording flag.
        pttButton.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) startSpurt();
            if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) stopSpurt();
            return true;
        });
        col.addView(pttRow, Ui.wrap(0, 10, 0, 0, act));

        // Thread (also owns horizontal swipes).
        threadList = new ListView(act);
        threadAnchor = threadList;
        threadList.setDivider(null);
        threadAdapter = new ThreadAdapter();
        threadList.setAdapter(threadAdapter);
        // Positions match threadEntries because the adapter draws that list directly. Only voice
        // entries play on tap.
        threadList.setOnItemClickListener((parent, v, pos, id) -> {
            JSONObject entry = threadEntries.get(pos);
            if ("voice".equals(entry.optString("kind"))) playEntry(entry);
        });
        threadList.setOnItemLongClickListener((parent, v, pos, id) -> {
            JSONObject entry = threadEntries.get(pos);
            String road = entry.optString("road", "");
            // A long-press shows the sender, short time, road (when known) and delivery state.
            String stamp = DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(entry.optLong("ts")));
            Toast.makeText(act, entry.optString("from") + " · " + stamp
                + (road.isEmpty() ? "" : " · via " + road) + " · " + entry.optString("state", ""),
                Toast.LENGTH_LONG).show();
            return true;
        });
        // Given a fixed height because it sits inside the scrolling column.
        col.addView(threadList, new LayoutParams(LayoutParams.MATCH_PARENT, Ui.dp(act, 220)));

        LinearLayout composerRow = Ui.row(act);
        composer = Ui.input(act, "Text this channel…");
        composerAnchor = composer;
        composerRow.addView(composer, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        Button send = Ui.button(act, "Send", true);
        send.setOnClickListener(v -> {
            // Blank or whitespace-only text is not sent. The field is cleared before the send, so
            // it is empty even if no road takes the text.
            String text = composer.getText().toString().trim();
            if (text.isEmpty()) return;
            composer.setText("");
            sendChannelText(text);
        });
        composerRow.addView(send);
        col.addView(composerRow, Ui.wrap(0, 8, 0, 0, act));

        // Roads.
        col.addView(localSection());
        col.addView(internetSection());
        col.addView(bluetoothSection());
    }
    private EditText composer;
    private ScrollView scrollRoot;

    /**
     * The mesh buttons use Wi-Fi Direct, and the LAN button hosts or joins over the current Wi-Fi.
     * Stop ends mesh, LAN and Bluetooth sessions alike through stopLocalSessions.
     */
    private View localSection() {
        LinearLayout panel = Ui.column(act);
        panel.setBackgroundColor(Color.TRANSPARENT);
        panel.addView(Ui.sectionLabel(act, "Nearby mesh & LAN (no internet)"));
        panel.addView(Ui.body(act, "Start a session to talk to nearby phones on this channel. "
            + "Mesh uses Wi-Fi Direct; LAN uses the Wi-Fi you're both on."));
        LinearLayout meshRow = Ui.row(act);
        Button host = Ui.smallButton(act, "Host mesh group");
        host.setOnClickListener(v -> hostMesh());
        meshRow.addView(host);
        Button join = Ui.smallButton(act, "Join mesh…");
        join.setOnClickListener(v -> joinMesh());
        meshRow.addView(join);
        panel.addView(meshRow);
        LinearLayout lanRow = Ui.row(act);
        Button lanHost = Ui.smallButton(act, "Start LAN session");
        lanHost.setOnClickListener(v -> hostLan());
        lanRow.addView(lanHost);
        Button stop = Ui.smallButton(act, "Stop local session");
        stop.setOnClickListener(v -> { stopLocalSessions(); statusText.setText("Local session stopped."); });
        lanRow.addView(stop);
        panel.addView(lanRow);
        return panel;
    }

    /**
     * Information only: the relay has no button, because the pull loop and the posts run without
     * one.
     */
    private View internetSection() {
        LinearLayout panel = Ui.column(act);
        panel.setBackgroundColor(Color.TRANSPARENT);
        panel.addView(Ui.sectionLabel(act, "Internet (Wi-Fi or mobile data)"));
        panel.addView(Ui.body(act, "Bursts and texts ride this channel on the Control relay "
            + "— no account; your profile key is the identity. Private channels are sealed "
            + "with the channel key before they leave the phone, and the relay stores "
            + "ciphertext only. Open channels are public by design, like a real radio."));
        return panel;
    }

    /**
     * Listen waits for an incoming Bluetooth connection, while Connect picks from phones already
     * paired in system settings.
     */
    private View bluetoothSection() {
        LinearLayout panel = Ui.column(act);
        panel.setBackgroundColor(Color.TRANSPARENT);
        panel.addView(Ui.sectionLabel(act, "Bluetooth (last resort)"));
        panel.addView(Ui.body(act, "Pairs with one nearby phone over Bluetooth Classic. "
            + "On Bluetooth, talk arrives in bursts — not fluid live talk."));
        LinearLayout row = Ui.row(act);
        Button listen = Ui.smallButton(act, "Listen for a phone");
        listen.setOnClickListener(v -> btListen());
        row.addView(listen);
        Button connect = Ui.smallButton(act, "Connect to a paired phone…");
        connect.setOnClickListener(v -> btConnectDialog());
        row.addView(connect);
        panel.addView(row);
        return panel;
    }

    // ---------- tuner / channel ----------
    private void updateReadout(int n) {
        // Shows any channel n, not only the bound one. It serves dial previews and scan steps, so
        // it reads the slot afresh on each call.
        JSONObject s = Profile.slot(act, n);
        bigNumber.setText(String.valueOf(n));
        readoutFreq.setText(TunerView.frequencyText(n));
        String label = s.optString("label", "");
        readoutLabel.setText(label.isEmpty() ? "—" : label);
        modeLine.setText(Profile.isPrivate(s)
            ? "Private — members with the channel key only"
            : "Open — anyone nearby on channel " + n);
    }

    /**
     * Channel change from the user or from an invite. A running scan must end before binding,
     * unlike the scan's own bindChannel call.
     */
    private void retune(int n) {
        stopScan();
        bindChannel(n);
    }

    private void bindChannel(int n) {
        channelNumber = n;
        // Persisting the number lets the constructor and onPageShown restore it.
        Prefs.get(act).edit().putInt(ChannelsActivity.PREF_LAST_CHANNEL, n).apply();
        slot = Profile.slot(act, n);
        // The identity, not the number, keys the stored thread and outbox, so a slot whose
        // identity changes gets a separate thread.
        identity = Profile.slotIdentity(slot);
        // Relay-channel id from the channel's wire number, mode and key.
        relayChannelId = RelayIds.walkieChannelId(
            RelayIds.wireNumber(n, slot.optString("wireId", "")),
            Profile.isPrivate(slot), slot.optString("key", ""));
        // Open channels get null, which selects plain base64 instead of sealing on every relay
        // send and receive.
        relayKeyBytes = Profile.isPrivate(slot)
            ? RelayIds.decodeKey(slot.optString("key", "")) : null;
        // Running sessions were built with the old slot's passphrase and identity, so they are
        // ended rather than carried to the new channel.
        stopLocalSessions();
        updateReadout(n);
        refreshChannelAction();
        refreshQrBlock();
        reloadThread();
        // Rebuilt from the stored entries, so relay messages already in this thread are skipped on
        // the next pull. Entries without a cmid add nothing.
        seenCmids.clear();
        for (JSONObject entry : threadEntries) {
            String cm = entry.optString("cmid", "");
            if (!cm.isEmpty()) seenCmids.add(cm);
        }
        statusText.setText(channelStatusLine());
        talkerText.setText("");
        membersText.setText("");
        // Both helpers run only after slot and relayChannelId are set, since both read them.
        syncRelayMembers();
        tryFlushOutbox();
    }

    // Private channels: add each well-formed card member to the relay channel.
    private void syncRelayMembers() {
        // Open channels have no members to sync. addMemberQuiet is called once for each
        // well-formed key, and every other entry is skipped.
        if (!Profile.isPrivate(slot) || relayChannelId == null) return;
        RelayClient.ensureRegistered(act);
        JSONArray members = slot.optJSONArray("members");
        if (members == null) return;
        for (int i = 0; i < members.length(); i++) {
            String pub = members.optString(i, "");
            if (isRelayPub(pub)) RelayClient.addMemberQuiet(act, relayChannelId, pub);
        }
    }

    // A relay public key: exactly 43 base64url characters, no padding.
    private static boolean isRelayPub(String s) {
        // Example: a 43-character string of letters, digits, '-' and '_' passes. The same string
        // with a '+', a '/' or an '=' in it, or any length other than 43, fails.
        if (s == null || s.length() != 43) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            boolean ok = (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')
                || (c >= '0' && c <= '9') || c == '-' || c == '_';
            if (!ok) return false;
        }
        return true;
    }

    /**
     * Status text for the bound slot. stopScan and bindChannel put it back after temporary
     * messages.
     */
    private String channelStatusLine() {
        if (Profile.isPrivate(slot)) {
            return "Private channel. Voice and text are sealed with the channel key on every "
                + "road — the local sessions and the relay alike; the relay only ever stores sealed blobs.";
        }
        return "Open channel — anyone nearby on channel " + channelNumber
            + " can listen. Not encrypted.";
    }

    private void refreshChannelAction() {
        // Null until buildUi has created the button.
        if (channelActionBtn == null) return;
        JSONObject s = Profile.slot(act, channelNumber);
        channelActionBtn.setText(Profile.isPrivate(s) ? "Show join code" : "Make this channel private");
    }

    /** Open channels: make the channel private (the key is generated on this
     *  phone), then show the join code. Private channels: show the join code. */
    private void onChannelAction() {
        JSONObject s = Profile.slot(act, channelNumber);
        if (Profile.isPrivate(s)) { openFullInvite(); return; }
        EditText labelInput = Ui.input(act, "Label (optional), e.g. Worksite");
        labelInput.setText(s.optString("label", ""));
        new AlertDialog.Builder(act).setTitle("Make channel " + channelNumber + " private")
            .setMessage("A channel key is generated on this phone. Only devices with the key can "
                + "join — and the join code appears right here at the bottom of the radio, "
                + "ready to share.")
            .setView(labelInput)
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Make private", (d, w) -> {
                try {
                    // The slot is reloaded inside the callback, so the copy read when the dialog
                    // opened is not saved over newer changes. A key already in the slot is kept,
                    // and only a missing one is generated.
                    JSONObject slot = Profile.slot(act, channelNumber);
                    slot.put("label", labelInput.getText().toString().trim());
                    slot.put("mode", "private");
                    if (slot.optString("key", "").isEmpty()) slot.put("key", Profile.newChannelKey());
                    Profile.saveSlot(act, slot);
                } catch (Exception ignored) {}
                // Rebinding derives the private relay id and key bytes and shows the QR. It runs
                // even when the save threw.
                bindChannel(channelNumber);
                openFullInvite();
            })
            .show();
    }

    private void openFullInvite() {
        Intent intent = new Intent(act, ChannelInviteActivity.class);
        intent.putExtra(ChannelInviteActivity.EXTRA_NUMBER, channelNumber);
        act.startActivity(intent);
    }

    /** Inline QR block for the current private channel (open channels hide it).
     *  The image regenerates only when the channel/label changes. */
    private void refreshQrBlock() {
        // Null until buildUi has created the block.
        if (qrBlock == null) return;
        JSONObject s = Profile.slot(act, channelNumber);
        if (!Profile.isPrivate(s)) {
            qrBlock.setVisibility(GONE);
            qrForIdentity = "";
            return;
        }
        // Example: identity X with label Worksite gives "X|Worksite". Renaming the label changes
        // the signature and redraws the code; an unchanged signature reuses the current bitmap.
        String signature = Profile.slotIdentity(s) + "|" + s.optString("label", "");
        if (!signature.equals(qrForIdentity)) {
            // The square edge is 30% of the screen height: a display 2400 px tall gives 720 px.
            int size = (int) (act.getResources().getDisplayMetrics().heightPixels * 0.30f);
            Bitmap bmp = QrRender.render(ChannelInvite.payload(s), size);
            // A failed render hides the block but leaves qrForIdentity as it was, so the next
            // refresh tries again.
            if (bmp == null) { qrBlock.setVisibility(GONE); return; }
            qrImage.setImageBitmap(bmp);
            qrImage.setLayoutParams(new LayoutParams(size, size));
            qrCaption.setText("Channel " + channelNumber + " join code — tap for full screen.\n"
                + "This code IS the key: anyone who has it can join this channel.");
            qrForIdentity = signature;
        }
        qrBlock.setVisibility(VISIBLE);
    }

    /** Text decoded by the invite scan — channel invites only. */
    public void handleScannedText(String raw) {
        // A null join result means the text was not a channel invite. Otherwise its message is
        // shown, and on a join both the dial and the binding move to the slot it was placed in.
        if (raw == null) return;
        ChannelInvite.JoinResult result = ChannelInvite.join(act, raw);
        if (result == null) {
            Toast.makeText(act, "That QR isn't a channel invite.", Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(act, result.message, Toast.LENGTH_LONG).show();
        if (result.joined) {
            tuner.tuneTo(result.placedNumber, false);
            retune(result.placedNumber);
        }
    }

    /**
     * Wraps at both ends: CH − on 1 gives BANK_SIZE, and CH + on BANK_SIZE gives 1. Only the dial
     * moves here; bindChannel is not called directly.
     */
    private void step(int delta) {
        int next = channelNumber + delta;
        if (next < 1) next = Profile.BANK_SIZE;
        if (next > Profile.BANK_SIZE) next = 1;
        tuner.tuneTo(next, true);
    }

    private void directTuneDialog() {
        EditText input = new EditText(act);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setHint("Channel 1–50");
        input.setTextColor(Ui.TEXT);
        new AlertDialog.Builder(act).setTitle("Tune to channel")
            .setView(input)
            .setPositiveButton("Tune", (d, w) -> {
                try {
                    // Non-numeric text throws and is ignored, and numbers outside 1..BANK_SIZE are
                    // dropped without a message.
                    int n = Integer.parseInt(input.getText().toString().trim());
                    if (n >= 1 && n <= Profile.BANK_SIZE) tuner.tuneTo(n, true);
                } catch (Exception ignored) {}
            })
            .setNegativeButton("Cancel", null)
            .show();
    }

    // ---------- scanning: pause on a channel with recent activity ----------
    private void startScan() {
        scanning = true;
        // The scan starts from the bound channel, so its first step, 600 ms later, lands on the
        // next channel.
        scanChannel = channelNumber;
        scanButton.setText("Stop scan");
        statusText.setText("Scanning…");
        ui.postDelayed(scanStep, 600);
    }
    private void stopScan() {
        // Does nothing when idle, so retune and onSettled can call it unconditionally.
        if (!scanning) return;
        scanning = false;
        // suppressRetune is cleared so later dial moves bind again.
        suppressRetune = false;
        ui.removeCallbacks(scanStep);
        if (scanButton != null) scanButton.setText("Scan");
        statusText.setText(channelStatusLine());
    }
    private boolean channelHasRecentActivity(int n) {
        // Takes the last stored entry of channel n's thread as its newest, and counts anything
        // within 300 000 ms (5 minutes) as activity. Example: with the newest entry at 12:00:00,
        // the channel is active at 12:04:59 and quiet at 12:05:00. An empty thread is quiet.
        JSONObject s = Profile.slot(act, n);
        List<JSONObject> thread = WalkieStore.thread(act, Profile.slotIdentity(s));
        if (thread.isEmpty()) return false;
        long newest = thread.get(thread.size() - 1).optLong("ts");
        return System.currentTimeMillis() - newest < 300_000;
    }

    // ---------- the thread ----------
    private void reloadThread() {
        // Replaces the in-memory list wholesale with WalkieStore's thread for the bound identity.
        threadEntries.clear();
        threadEntries.addAll(WalkieStore.thread(act, identity));
        threadAdapter.notifyDataSetChanged();
    }
    private void appendEntry(JSONObject entry) {
        // Stores first, then shows. Each new thread item goes through here, which keeps the store
        // and the list in step.
        WalkieStore.append(act, identity, entry);
        threadEntries.add(entry);
        threadAdapter.notifyDataSetChanged();
    }
    private String myName() { return Profile.displayName(act); }
    /**
     * True once bindChannel has derived a non-empty relay id; it says nothing about network
     * reachability.
     */
    private boolean relayOnline() { return relayChannelId != null && !relayChannelId.isEmpty(); }

    // ---------- live sessions ----------
    private void saveWalkieState(String state) {
        // Records the local session state in preferences, and in the own log together with the
        // bound channel.
        Prefs.get(act).edit().putString(Prefs.KEY_WALKIE_STATE, state).apply();
        OwnLog.log(act, "Walkie-talkie", state + " on channel " + channelNumber);
    }

    /**
     * sessionRoad is set before building, so this session's callbacks label entries with its road.
     * The session uses the slot's passphrase and identity.
     */
    private MeshNet newMeshSession(String road) {
        sessionRoad = road;
        return new MeshNet(myName(), Profile.slotPassphrase(slot), identity,
            Profile.slotDisplayName(slot), meshListener);
    }

    private void hostMesh() {
        // Either check may ask for something and return false, and the user then taps again.
        if (!ensureP2p()) return;
        if (!ensureNearbyPermissions()) return;
        p2p.createGroup(p2pChannel, new WifiP2pManager.ActionListener() {
            @Override public void onSuccess() {
                p2p.requestConnectionInfo(p2pChannel, info -> {
                    // Only the group owner hosts. A formed group where this phone is a client is
                    // left to the broadcast receiver.
                    if (info.groupFormed && info.isGroupOwner) startMeshHost("Nearby mesh");
                    else statusText.setText("Mesh group formed — waiting to host…");
                });
            }
            @Override public void onFailure(int reason) {
                p2p.requestConnectionInfo(p2pChannel, info -> {
                    // Even when creation fails, a formed group that this phone owns is still used
                    // for hosting.
                    if (info.groupFormed && info.isGroupOwner) startMeshHost("Nearby mesh");
                    else statusText.setText("Couldn't start a mesh group (reason " + reason
                        + "). Check Wi-Fi is on.");
                });
            }
        });
    }

    private void startMeshHost(String road) {
        // Any existing local session ends first, so only one local road is active at a time.
        stopLocalSessions();
        mesh = newMeshSession(road);
        meshHost = true;
        mesh.startHost();
        // A host counts as live at once, so spurts and texts use the mesh even before anyone
        // joins.
        meshLive = true;
        saveWalkieState("hosting live via " + road);
        statusText.setText(road + " session open on channel " + channelNumber + " — others can join.");
        // Queued texts go out on the new road straight away.
        tryFlushOutbox();
    }

    private void joinMesh() {
        if (!ensureP2p()) return;
        if (!ensureNearbyPermissions()) return;
        p2p.discoverPeers(p2pChannel, new WifiP2pManager.ActionListener() {
            // Success only means discovery started. The dialog lists whatever peers the receiver
            // has collected so far.
            @Override public void onSuccess() { showPeerDialog(); }
            @Override public void onFailure(int reason) {
                statusText.setText("Peer discovery failed (reason " + reason + ").");
            }
        });
    }

    private void showPeerDialog() {
        // Empty before the first peer broadcast has arrived.
        if (peers.isEmpty()) {
            Toast.makeText(act, "Searching… no nearby devices yet — try Join again in a few seconds.",
                Toast.LENGTH_LONG).show();
            return;
        }
        String[] labels = new String[peers.size()];
        for (int i = 0; i < peers.size(); i++) {
            labels[i] = peers.get(i).deviceName + " (" + peers.get(i).status + ")";
        }
        new AlertDialog.Builder(act).setTitle("Join which device's group?")
            .setItems(labels, (d, which) -> connectToPeer(peers.get(which)))
            .setNegativeButton("Cancel", null)
            .show();
    }

    private void connectToPeer(WifiP2pDevice device) {
        WifiP2pConfig config = new WifiP2pConfig();
        config.deviceAddress = device.deviceAddress;
        // Push-button WPS setup. Success only means the request went out; the mesh session is
        // started by the receiver's connection-changed branch once the group forms.
        config.wps.setup = WpsInfo.PBC;
        p2p.connect(p2pChannel, config, new WifiP2pManager.ActionListener() {
            @Override public void onSuccess() {
                statusText.setText("Connecting to " + device.deviceName + "…");
            }
            @Override public void onFailure(int reason) {
                statusText.setText("Connect failed (reason " + reason + ").");
            }
        });
    }

    private void hostLan() {
        // An announcement heard within the last 15 s means a LAN session already exists, so this
        // phone joins it as a client rather than hosting a second one.
        if (lanFoundAddr != null && System.currentTimeMillis() - lanFoundTs < 15_000) {
            stopLocalSessions();
            mesh = newMeshSession("LAN");
            // A client session is not live until the mesh reports members through onMembers.
            meshHost = false;
            mesh.connectToHost(lanFoundAddr);
            statusText.setText("Joining the LAN session hosted by " + lanFoundName + "…");
            return;
        }
        stopLocalSessions();
        mesh = newMeshSession("LAN");
        meshHost = true;
        mesh.startHost();
        meshLive = true;
        saveWalkieState("hosting live via LAN");
        // stopLocalSessions may already have created a listening instance, which announcing then
        // reuses.
        if (lan == null) lan = new LanDiscovery();
        lan.startAnnouncing(myName());
        statusText.setText("LAN session open on channel " + channelNumber + " — phones on this Wi-Fi can join.");
        tryFlushOutbox();
    }

    private void stopLocalSessions() {
        // Ends mesh, Bluetooth and LAN discovery and closes the live playback track. The relay
        // loop and any queued texts are untouched.
        if (mesh != null) { mesh.shutdown(); mesh = null; }
        meshLive = false; meshHost = false;
        if (bt != null) { bt.shutdown(); bt = null; }
        btLive = false;
        // Stopping ends the listener too; a shown, live page listens again for the next session.
        if (lan != null) { lan.stop(); lan = null; if (relayRunning && p2pReceiver != null) listenLan(); }
        saveWalkieState("no live local session reported");
        stopPlayTrack();
    }

    // ---------- Wi-Fi Direct ----------
    private boolean ensureP2p() {
        // Initialised once, with later calls reusing the manager and channel. The channel delivers
        // callbacks on the main looper, so the listeners here touch views directly.
        if (p2p != null) return true;
        p2p = (WifiP2pManager) act.getSystemService(Context.WIFI_P2P_SERVICE);
        if (p2p == null) {
            statusText.setText("This phone has no Wi-Fi Direct.");
            return false;
        }
        p2pChannel = p2p.initialize(act, act.getMainLooper(), null);
        return true;
    }

    private boolean ensureNearbyPermissions() {
        List<String> missing = new ArrayList<>();
        // Android 13 and later need NEARBY_WIFI_DEVICES for Wi-Fi Direct, and earlier versions
        // need fine location. The microphone permission is requested here as well.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (act.checkSelfPermission(Manifest.permission.NEARBY_WIFI_DEVICES)
                != PackageManager.PERMISSION_GRANTED) missing.add(Manifest.permission.NEARBY_WIFI_DEVICES);
        } else if (act.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (act.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED) missing.add(Manifest.permission.RECORD_AUDIO);
        if (!missing.isEmpty()) {
            // 7701 is the request code. The method does not wait for the answer and reports false.
            act.requestPermissions(missing.toArray(new String[0]), 7701);
            Toast.makeText(act, "Grant the permissions, then tap again.", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    private void registerP2pReceiver() {
        if (!ensureP2p()) return;
        // Only one receiver is registered at a time. onPageHidden clears it, so the next show
        // registers again.
        if (p2pReceiver != null) return;
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        p2pReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context ctx, Intent intent) {
                String action = intent.getAction();
                if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
                    p2p.requestPeers(p2pChannel, peerList -> {
                        // The peer list is replaced wholesale on each change.
                        peers.clear();
                        peers.addAll(peerList.getDeviceList());
                    });
                } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
                    p2p.requestConnectionInfo(p2pChannel, info -> {
                        // Client side of a Wi-Fi Direct group: once a group forms with another
                        // owner and no session exists yet, a mesh session connects to the owner's
                        // address. The mesh == null check keeps repeated connection broadcasts
                        // from restarting it.
                        if (info.groupFormed && !info.isGroupOwner && mesh == null) {
                            stopLocalSessions();
                            mesh = newMeshSession("Nearby mesh");
                            meshHost = false;
                            mesh.connectToHost(info.groupOwnerAddress);
                            statusText.setText("Joined the mesh group on channel " + channelNumber + ".");
                        }
                    });
                }
            }
        };
        act.registerReceiver(p2pReceiver, filter);
        // LAN announcements are listened for while the page is shown, which lets hostLan join
        // rather than host.
        listenLan();
    }

    private void listenLan() {
        // Starts at most one listener. Its callback records the announcer's name, address and time
        // for hostLan.
        if (lan == null) {
            lan = new LanDiscovery();
            lan.startListening((name, address) -> {
                lanFoundName = name;
                lanFoundAddr = address;
                lanFoundTs = System.currentTimeMillis();
            });
        }
    }

    // ---------- Bluetooth ----------
    private BluetoothAdapter btAdapter() {
        BluetoothManager manager = (BluetoothManager) act.getSystemService(Context.BLUETOOTH_SERVICE);
        // Null when the system has no Bluetooth service.
        return manager != null ? manager.getAdapter() : null;
    }

    private boolean ensureBtPermissions() {
        // Android 12 and later need runtime BLUETOOTH_CONNECT and BLUETOOTH_SCAN; older versions
        // need nothing here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            List<String> missing = new ArrayList<>();
            if (act.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED) missing.add(Manifest.permission.BLUETOOTH_CONNECT);
            if (act.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN)
                != PackageManager.PERMISSION_GRANTED) missing.add(Manifest.permission.BLUETOOTH_SCAN);
            if (!missing.isEmpty()) {
                act.requestPermissions(missing.toArray(new String[0]), 7702);
                Toast.makeText(act, "Grant Bluetooth permission, then tap again.", Toast.LENGTH_LONG).show();
                return false;
            }
        }
        return true;
    }

    private void btListen() {
        BluetoothAdapter adapter = btAdapter();
        // The adapter and permission are checked before the current session stops, so a refused
        // tap leaves it running.
        if (adapter == null || !adapter.isEnabled()) {
            Toast.makeText(act, "Bluetooth is off.", Toast.LENGTH_LONG).show();
            return;
        }
        if (!ensureBtPermissions()) return;
        stopLocalSessions();
        bt = new BtWalkie(myName(), identity, btListener);
        bt.listen(adapter);
        statusText.setText("Bluetooth: listening for a phone on channel " + channelNumber + "…");
    }

    private void btConnectDialog() {
        BluetoothAdapter adapter = btAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            Toast.makeText(act, "Bluetooth is off.", Toast.LENGTH_LONG).show();
            return;
        }
        if (!ensureBtPermissions()) return;
        Set<BluetoothDevice> bonded;
        try {
            // getBondedDevices can throw SecurityException without permission, which is turned
            // into a toast.
            bonded = adapter.getBondedDevices();
        } catch (SecurityException e) {
            Toast.makeText(act, "Bluetooth permission needed.", Toast.LENGTH_LONG).show();
            return;
        }
        if (bonded == null || bonded.isEmpty()) {
            Toast.makeText(act, "No paired phones — pair in system Settings first.", Toast.LENGTH_LONG).show();
            return;
        }
        List<BluetoothDevice> devices = new ArrayList<>(bonded);
        String[] labels = new String[devices.size()];
        for (int i = 0; i < devices.size(); i++) {
            String name = devices.get(i).getName();
            // A device without a name is listed by its hardware address.
            if (name == null) name = devices.get(i).getAddress();
            labels[i] = name;
        }
        new AlertDialog.Builder(act).setTitle("Connect to which paired phone?")
            .setItems(labels, (d, which) -> {
                // The current local session ends only once a device is picked; Cancel leaves it
                // running.
                stopLocalSessions();
                bt = new BtWalkie(myName(), identity, btListener);
                bt.connect(adapter, devices.get(which));
            })
            .setNegativeButton("Cancel", null)
            .show();
    }

    // ---------- listeners for the local roads ----------
    private final MeshNet.Listener meshListener = new MeshNet.Listener() {
        @Override public void onState(String state) {
            // MeshNet callbacks can arrive on its own threads, so view updates are posted to ui.
            ui.post(() -> statusText.setText(state));
        }
        @Override public void onMembers(List<String> names) {
            // A member list means the session carries traffic. A joined client becomes live here,
            // and the state is saved before the UI work is posted.
            meshLive = true;
            saveWalkieState("live via " + sessionRoad + " with " + names.size() + " nearby member(s)");
            ui.post(() -> {
                membersText.setText(names.isEmpty() ? "Session open — nobody else here yet."
                    : "On this channel nearby: " + String.join(", ", names));
                tryFlushOutbox();
            });
        }
        @Override public void onChannel(String id, String name) {}
        @Override public void onTalker(String name) {
            ui.post(() -> {
                // A talker name opens a fresh playback track, and null closes it.
                if (name != null) {
                    talkerText.setText(name + " is talking…");
                    startPlayTrack();
                } else {
                    talkerText.setText("");
                    stopPlayTrack();
                }
            });
        }
        @Override public void onText(String from, String text) {
            // Incoming texts are recorded as delivered and not mine, with the current session's
            // road.
            ui.post(() -> appendEntry(WalkieStore.entry("text", from, text, "", 0,
                sessionRoad, false, "sent")));
        }
        // Called off the UI thread and written straight to the track. Audio arriving while no
        // track is open is dropped. The track is read once: the UI thread may close it meanwhile.
        @Override public void onVoice(byte[] pcm16) {
            AudioTrack track = playTrack;
            if (track != null) track.write(pcm16, 0, pcm16.length);
        }
        @Override public void onSpurtEnd() {
            ui.post(() -> {
                // The beep marks the end of someone else's spurt.
                beep();
                talkerText.setText("");
                stopPlayTrack();
            });
        }
    };

    private final BtWalkie.Listener btListener = new BtWalkie.Listener() {
        @Override public void onState(String state) {
            ui.post(() -> statusText.setText("Bluetooth: " + state));
        }
        @Override public void onPeer(String name) {
            // btLive is set before the UI work is posted, so the record thread and sendChannelText
            // see the road at once.
            btLive = true;
            saveWalkieState("live via Bluetooth with " + name);
            ui.post(() -> {
                membersText.setText("Bluetooth: paired with " + name + ".");
                tryFlushOutbox();
            });
        }
        @Override public void onSpurtStart(String from) {
            // A fresh decoder for each burst, installed before that burst's frames are decoded.
            btDecoder = new Adpcm();
            ui.post(() -> { talkerText.setText(from + " is talking (Bluetooth burst)…"); startPlayTrack(); });
        }
        @Override public void onFrame(byte[] adpcm) {
            Adpcm decoder = btDecoder;
            AudioTrack track = playTrack;
            if (decoder == null || track == null) return;
            // Asks for two samples per ADPCM byte, then writes them to the live track as
            // little-endian 16-bit bytes. Frames are dropped before a burst start or while no
            // track is open.
            short[] pcm = decoder.decode(adpcm, adpcm.length * 2);
            byte[] pcm16 = new byte[pcm.length * 2];
            for (int i = 0; i < pcm.length; i++) {
                pcm16[i * 2] = (byte) (pcm[i] & 0xff);
                pcm16[i * 2 + 1] = (byte) ((pcm[i] >> 8) & 0xff);
            }
            track.write(pcm16, 0, pcm16.length);
        }
        @Override public void onSpurtEnd() {
            ui.post(() -> { beep(); talkerText.setText(""); stopPlayTrack(); });
        }
        @Override public void onText(String from, String text) {
            ui.post(() -> appendEntry(WalkieStore.entry("text", from, text, "", 0,
                "Bluetooth", false, "sent")));
        }
    };

    // ---------- audio ----------
    private GradientDrawable pttDrawable(boolean active) {
        // Filled accent oval while talking, and outlined PTT colours when idle.
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        if (active) {
            d.setColor(Ui.ACCENT);
            d.setStroke(Ui.dp(act, 3), Ui.ACCENT);
        } else {
            d.setColor(Ui.PTT_BG);
            d.setStroke(Ui.dp(act, 3), Ui.PTT_LINE);
        }
        return d;
    }

    private void startPlayTrack() {
        // Any open track is closed first, so at most one live track exists. The buffer is at least
        // SAMPLE_RATE bytes, which is half a second of 16-bit mono.
        stopPlayTrack();
        int min = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT);
        playTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE,
            AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
            Math.max(min, SAMPLE_RATE), AudioTrack.MODE_STREAM);
        playTrack.play();
    }
    private void stopPlayTrack() {
        // Errors from stop and release are ignored, and the field is cleared either way.
        if (playTrack != null) {
            try { playTrack.stop(); playTrack.release(); } catch (Exception ignored) {}
            playTrack = null;
        }
    }
    private void beep() { if (tones != null) tones.startTone(ToneGenerator.TONE_PROP_BEEP, 110); }

    private void startSpurt() {
        // Repeat down events are ignored while recording. Pressing to talk also ends a scan.
        if (recording) return;
        stopScan();
        if (act.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED) {
            // 7703 is the request code. This press is dropped and must be repeated after granting.
            act.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 7703);
            Toast.makeText(act, "Microphone permission needed for push-to-talk.", Toast.LENGTH_LONG).show();
            return;
        }
        recording = true;
        spurtPcm.reset();
        pttButton.setText("TALKING");
        pttButton.setTextColor(Ui.ACCENT_INK);
        pttButton.setBackground(pttDrawable(true));
        // Live roads are told a spurt is starting before any of its audio is sent.
        if (meshLive && mesh != null) mesh.beginSpurt();
        if (btLive && bt != null) bt.sendSpurtStart();
        int min = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT);
        // The recorder buffer is at least SAMPLE_RATE bytes, half a second of 16-bit mono.
        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(min, SAMPLE_RATE));
        recorder.startRecording();
        // The thread keeps its own reference: stopSpurt clears the field while it may still read.
        final AudioRecord rec = recorder;
        Adpcm encoder = new Adpcm();
        recordThread = new Thread(() -> {
            // 640 samples per read is 40 ms at 16 kHz.
            short[] buf = new short[640];
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            while (recording) {
                int read = rec.read(buf, 0, buf.length);
                // A read of zero or an error code is skipped, and the loop checks recording again.
                if (read <= 0) continue;
                byte[] pcm16 = new byte[read * 2];
                // Little-endian conversion: sample 0x1234 becomes bytes 0x34, 0x12.
                for (int i = 0; i < read; i++) {
                    pcm16[i * 2] = (byte) (buf[i] & 0xff);
                    pcm16[i * 2 + 1] = (byte) ((buf[i] >> 8) & 0xff);
                }
                synchronized (spurtPcm) { spurtPcm.write(pcm16, 0, pcm16.length); }
                // Live roads: stream straight out.
                if (meshLive && mesh != null) mesh.sendVoice(pcm16);
                if (btLive && bt != null) {
                    out.write(pcm16, 0, pcm16.length);
                    // Bluetooth gets frames of 1600 samples (3200 bytes, 0.1 s). Example: each
                    // 640-sample read adds 1280 bytes; after the third read out holds 3840, so
                    // 3200 bytes are encoded and 640 are carried over.
                    if (out.size() >= 1600 * 2) {
                        byte[] block = out.toByteArray();
                        out.reset();
                        short[] samples = new short[1600];
                        for (int i = 0; i < samples.length; i++) {
                            // Rebuilds samples from little-endian byte pairs. The high byte is
                            // sign-extended by the shift, which keeps the sample's sign.
                            samples[i] = (short) ((block[i * 2] & 0xff) | (block[i * 2 + 1] << 8));
                        }
                        // Carry the rest over into the next frame.
                        out.write(block, 1600 * 2, block.length - 1600 * 2);
                        // One encoder instance serves every frame of this spurt.
                        bt.sendFrame(encoder.encode(samples));
                    }
                }
            }
        }, "ptt-record");
        recordThread.start();
    }

    private void stopSpurt() {
        if (!recording) return;
        // Clearing recording first ends the record loop at its next check.
        recording = false;
        pttButton.setText("HOLD TO\nTALK");
        pttButton.setTextColor(Ui.ACCENT);
        pttButton.setBackground(pttDrawable(false));
        // The recorder is stopped and released, and then the thread gets up to 400 ms to finish.
        if (recorder != null) {
            try { recorder.stop(); recorder.release(); } catch (Exception ignored) {}
            recorder = null;
        }
        if (recordThread != null) {
            try { recordThread.join(400); } catch (Exception ignored) {}
            recordThread = null;
        }
        // The end of the spurt is sent after the join, so it follows the recorded audio.
        if (meshLive && mesh != null) mesh.endSpurt();
        if (btLive && bt != null) bt.sendSpurtEnd();
        byte[] pcm;
        synchronized (spurtPcm) { pcm = spurtPcm.toByteArray(); }
        // Example: 6000 bytes are 3000 samples and are dropped with a toast. Live roads have
        // already received that audio.
        int samples = pcm.length / 2;
        if (samples < 3200) { // under ~0.2s: a hiccup, not a burst
            Toast.makeText(act, "Too short — hold a moment longer.", Toast.LENGTH_SHORT).show();
            return;
        }
        short[] shorts = new short[samples];
        for (int i = 0; i < samples; i++) {
            shorts[i] = (short) ((pcm[i * 2] & 0xff) | (pcm[i * 2 + 1] << 8));
        }
        // The whole spurt becomes one ADPCM burst, used for both the thread and the relay.
        byte[] adpcm = Adpcm.encodeBurst(shorts);

        // The road list names only where the burst went. A live LAN session with a bound relay id
        // gives road "LAN · Internet" and state "sent"; no road at all gives "on this phone only".
        List<String> roads = new ArrayList<>();
        if (meshLive) roads.add(sessionRoad);
        if (btLive) roads.add("Bluetooth");
        if (relayOnline()) roads.add("Internet");
        JSONObject entry = WalkieStore.entry("voice", myName(), "", "", samples,
            String.join(" · ", roads), true, roads.isEmpty() ? "on this phone only" : "sent");
        long ts = entry.optLong("ts");
        // Keyed by the entry's timestamp so that playEntry finds it. The cache lives only in
        // memory.
        voiceCache.put(ts, adpcm);
        appendEntry(entry);
        beep();
        // More than one road means the relay is not the only carrier, which silences a relay
        // failure.
        if (relayOnline()) postBurstToRelay(entry, adpcm, roads.size() > 1);
    }

    // ---------- relay road ----------

    /** Post one voice burst on the relay channel (sealed on private channels)
     *  and stamp the entry's cmid on success.
     *  @param otherRoadsCarried some other road (mesh / Bluetooth) already
     *         carried this burst: failure here is silent then. Otherwise
     *         the failure is shown on the entry.
     */
    private void postBurstToRelay(JSONObject entry, byte[] adpcm, boolean otherRoadsCarried) {
        // The channel id is captured now, so a later channel change does not redirect this post.
        final String channelId = relayChannelId;
        // A fresh random client message id for each burst.
        final String cmid = UUID.randomUUID().toString();
        final String ciphertextB64;
        try {
            ciphertextB64 = relayKeyBytes != null
                ? RelayCrypto.seal(relayKeyBytes, adpcm)
                : RelayKeys.b64Std(adpcm);
        } catch (Exception e) {
            return; // sealing failed — nothing to post
        }
        RelayClient.post(act, channelId, cmid, ciphertextB64,
            new RelayClient.Cb<RelayCore.PostResult>() {
                @Override public void ok(RelayCore.PostResult r) {
                    try { entry.put("cmid", cmid); } catch (Exception ignored) {}
                    // Adding the id lets ingestRelay skip this burst when the pull loop fetches it
                    // back.
                    seenCmids.add(cmid);
                    WalkieStore.saveNow(act);
                }
                @Override public void err(String errCode, String detail) {
                    // When another road carried the burst, the entry stays as sent.
                    if (otherRoadsCarried) return;
                    try { entry.put("state", "on this phone only"); entry.put("road", ""); }
                    catch (Exception ignored) {}
                    WalkieStore.saveNow(act);
                    threadAdapter.notifyDataSetChanged();
                }
            });
    }

    private void playEntry(JSONObject entry) {
        // Looks for audio in order: the in-memory cache, then the stored base64 blob, which
        // refills the cache. Only after both are missing does it explain why the entry cannot
        // play.
        long ts = entry.optLong("ts");
        byte[] cached = voiceCache.get(ts);
        if (cached != null) { playAdpcm(cached, entry.optInt("samples")); return; }
        String blob = entry.optString("blob", "");
        if (!blob.isEmpty()) {
            try {
                byte[] adpcm = RelayKeys.b64StdDecode(blob);
                voiceCache.put(ts, adpcm);
                playAdpcm(adpcm, entry.optInt("samples"));
            } catch (Exception e) {
                Toast.makeText(act, "That burst's stored copy is unreadable.", Toast.LENGTH_LONG).show();
            }
            return;
        }
        // Entries that only reference an "mxc" upload can't be fetched any more.
        if (!entry.optString("mxc", "").isEmpty()) {
            Toast.makeText(act, "That burst rode the old Matrix internet path — it can't be "
                + "fetched now that Control runs on its own relay.", Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(act, "That burst isn't stored on this phone.", Toast.LENGTH_LONG).show();
    }

    private void playAdpcm(byte[] adpcm, int samples) {
        // Decoding and playback run on a new thread for each tap, each with its own track. A
        // samples count of 0 falls back to two samples per ADPCM byte.
        new Thread(() -> {
            short[] pcm = Adpcm.decodeBurst(adpcm, samples > 0 ? samples : adpcm.length * 2);
            byte[] pcm16 = new byte[pcm.length * 2];
            for (int i = 0; i < pcm.length; i++) {
                pcm16[i * 2] = (byte) (pcm[i] & 0xff);
                pcm16[i * 2 + 1] = (byte) ((pcm[i] >> 8) & 0xff);
            }
            int min = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
            AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                Math.max(min, SAMPLE_RATE), AudioTrack.MODE_STREAM);
            track.play();
            track.write(pcm16, 0, pcm16.length);
            // 32000 bytes are one second. Whole seconds come from integer division, plus 250 ms:
            // 64000 bytes wait 2250 ms before stop and release.
            try { Thread.sleep(pcm16.length / 32000 * 1000L + 250); } catch (Exception ignored) {}
            track.stop();
            track.release();
        }, "ptt-play").start();
    }

    // ---------- composer: send the right way for the situation ----------
    private void sendChannelText(String text) {
        // Each text takes one road, in the order mesh, Bluetooth, relay. A text sent locally is
        // never also posted to the relay.
        if (meshLive && mesh != null) {
            mesh.sendText(text);
            appendEntry(WalkieStore.entry("text", myName(), text, "", 0,
                sessionRoad, true, "sent"));
            return;
        }
        if (btLive && bt != null) {
            bt.sendText(text);
            appendEntry(WalkieStore.entry("text", myName(), text, "", 0,
                "Bluetooth", true, "sent"));
            return;
        }
        // No local road: queue the text and post it on the relay channel when
        // online (sealed with the channel key on private channels).
        JSONObject entry = WalkieStore.entry("text", myName(), text, "", 0, "",
            true, "queued");
        // A queued entry is stored, and put in the outbox under its timestamp, before any post. An
        // offline or failed post is then retried by tryFlushOutbox.
        appendEntry(entry);
        WalkieStore.queueText(act, identity, entry.optLong("ts"), text);
        if (relayOnline()) sendTextViaRelay(entry, text);
    }

    /** Post one relay text. Marks the entry sent over the relay only on
     *  success; failure leaves it queued. */
    private void sendTextViaRelay(JSONObject entry, String text) {
        final String channelId = relayChannelId;
        // A text keeps its cmid across re-posts, so the relay stores it once even when a flush
        // posts it again while the first post is still in flight.
        final String cmid = entry.optString("cmid", "").isEmpty() ? UUID.randomUUID().toString()
            : entry.optString("cmid", "");
        try { entry.put("cmid", cmid); } catch (Exception ignored) {}
        final String ciphertextB64;
        try {
            // Texts are wrapped as {"t":"text","text":...}. ingestRelay tells them from voice
            // bursts, which carry raw ADPCM, by this wrapper.
            JSONObject content = new JSONObject();
            content.put("t", "text");
            content.put("text", text);
            byte[] plain = content.toString().getBytes(StandardCharsets.UTF_8);
            ciphertextB64 = relayKeyBytes != null
                ? RelayCrypto.seal(relayKeyBytes, plain)
                : RelayKeys.b64Std(plain);
        } catch (Exception e) {
            return;
        }
        RelayClient.post(act, channelId, cmid, ciphertextB64,
            new RelayClient.Cb<RelayCore.PostResult>() {
                @Override public void ok(RelayCore.PostResult r) {
                    try {
                        entry.put("state", "sent");
                        entry.put("road", "Internet");
                    } catch (Exception ignored) {}
                    // The id is marked seen so the pulled-back copy is skipped. The outbox item is
                    // removed only at this point.
                    seenCmids.add(cmid);
                    WalkieStore.removeQueued(act, identity, entry.optLong("ts"));
                    WalkieStore.saveNow(act);
                    threadAdapter.notifyDataSetChanged();
                }
                @Override public void err(String errCode, String detail) {
                    // Stays "queued" for the next flush.
                }
            });
    }

    private void tryFlushOutbox() {
        // Each queued text takes the first available road. Local roads send it and mark it at
        // once; the relay path re-posts through the matching thread entry and keeps the outbox
        // item until that post succeeds. With no road, items stay queued. Runs after binding,
        // after a session or peer comes up, and after each successful pull.
        List<JSONObject> queued = WalkieStore.outbox(act, identity);
        if (queued.isEmpty()) return;
        for (JSONObject item : queued) {
            String text = item.optString("text", "");
            long ts = item.optLong("ts");
            if (meshLive && mesh != null) {
                mesh.sendText(text);
                markQueuedSent(ts, sessionRoad);
                WalkieStore.removeQueued(act, identity, ts);
            } else if (btLive && bt != null) {
                bt.sendText(text);
                markQueuedSent(ts, "Bluetooth");
                WalkieStore.removeQueued(act, identity, ts);
            } else if (relayOnline()) {
                // Re-post the queued entry's text over the relay.
                for (JSONObject e : threadEntries) {
                    // The outbox holds only text and timestamp. The thread entry is needed to keep
                    // its cmid and update its state.
                    if (e.optLong("ts") == ts && "text".equals(e.optString("kind"))) {
                        sendTextViaRelay(e, text); // its own success -> saveNow + UI refresh
                        break;
                    }
                }
            }
        }
    }

    private void markQueuedSent(long ts, String road) {
        // Only entries still queued with that timestamp change. The store is then saved and the
        // list redrawn.
        for (JSONObject entry : threadEntries) {
            if (entry.optLong("ts") == ts && "queued".equals(entry.optString("state"))) {
                try { entry.put("state", "sent"); entry.put("road", road); } catch (Exception ignored) {}
            }
        }
        WalkieStore.saveNow(act);
        threadAdapter.notifyDataSetChanged();
    }

    // ---------- always-on relay polling (messages appear live) ----------
    private void startRelayLoop() {
        // Does nothing while the loop is running. Each start takes a new generation, so only the
        // newest chain keeps ticking.
        if (relayRunning) return;
        relayRunning = true;
        final int gen = ++relayGen;
        ui.postDelayed(() -> relayTick(gen), 1200);
    }

    /** Pull-loop tick for the active channel: registers, then pulls forward
     *  from the persisted cursor. unregistered_device triggers a re-register. */
    private void relayTick(int gen) {
        // A stopped loop or a stale generation ends the chain here, without rescheduling.
        if (!relayRunning || gen != relayGen) return;
        RelayClient.ensureRegistered(act);
        final String channelId = relayChannelId;
        // No channel id yet, so it checks again in 4 s.
        if (channelId == null || channelId.isEmpty()) {
            ui.postDelayed(() -> relayTick(gen), 4000);
            return;
        }
        // Pulls at most 200 messages after this channel's stored cursor, then schedules the next
        // tick 4 s after the reply.
        long after = RelayClient.cursor(act, channelId);
        RelayClient.pull(act, channelId, after, 200, new RelayClient.Cb<RelayCore.PullResult>() {
            @Override public void ok(RelayCore.PullResult r) {
                // A pull that lands after a channel change moves no cursor, so the channel's next
                // pull fetches those messages again.
                if (channelId.equals(relayChannelId)) {
                    RelayClient.setCursor(act, channelId, r.nextAfter);
                    ingestRelay(r);
                    tryFlushOutbox();
                }
                ui.postDelayed(() -> relayTick(gen), 4000);
            }
            @Override public void err(String errCode, String detail) {
                // An unregistered_device error starts a registration without waiting for it. After
                // any error, the next tick retries the pull 6 s later.
                if ("unregistered_device".equals(errCode)) {
                    RelayClient.register(act, new RelayClient.Cb<Boolean>() {
                        @Override public void ok(Boolean r) {}
                        @Override public void err(String c, String d) {}
                    });
                }
                ui.postDelayed(() -> relayTick(gen), 6000);
            }
        });
    }

    private void ingestRelay(RelayCore.PullResult result) {
        final String myPub = RelayClient.myPub(act);
        for (RelayCore.Msg msg : result.messages) {
            // Set.add returns false for an id already seen, so that message is skipped. Messages
            // without an id are always taken.
            if (!msg.clientMsgId.isEmpty() && !seenCmids.add(msg.clientMsgId)) continue;
            // A sender key equal to this phone's relay key marks the message as mine.
            boolean mine = myPub.equals(msg.sender);
            byte[] plain;
            String text = null;
            try {
                plain = relayKeyBytes != null
                    ? RelayCrypto.open(relayKeyBytes, msg.ciphertext)
                    : RelayKeys.b64StdDecode(msg.ciphertext);
            } catch (Exception e) {
                // This phone can't read that message: skip it.
                continue;
            }
            // Any plaintext that is not JSON with t = "text" is treated as a voice burst.
            try {
                JSONObject content = new JSONObject(new String(plain, StandardCharsets.UTF_8));
                if ("text".equals(content.optString("t", ""))) {
                    text = content.optString("text", "");
                }
            } catch (Exception ignored) {}
            // Other senders are named from the contact card matching their key.
            String who = mine ? myName() : ContactCard.senderName(act, msg.sender);
            try {
                if (text != null) {
                    JSONObject entry = WalkieStore.entry("text", who, text, "", 0,
                        "Internet", mine, "sent");
                    entry.put("cmid", msg.clientMsgId);
                    appendEntry(entry);
                } else {
                    JSONObject entry = WalkieStore.entry("voice", who, "", "",
                        Adpcm.samplesIn(plain), "Internet", mine, "sent");
                    entry.put("cmid", msg.clientMsgId);
                    // The burst is also stored as base64 in the entry, so playEntry still works
                    // once the in-memory cache is gone.
                    entry.put("blob", RelayKeys.b64Std(plain));
                    voiceCache.put(entry.optLong("ts"), plain);
                    appendEntry(entry);
                }
            } catch (Exception ignored) {}
        }
    }

    /**
     * Draws threadEntries directly and builds a new row on every call. Own entries get the
     * SURFACE2 background, and others PANEL.
     */
    private class ThreadAdapter extends BaseAdapter {
        @Override public int getCount() { return threadEntries.size(); }
        @Override public Object getItem(int pos) { return threadEntries.get(pos); }
        @Override public long getItemId(int pos) { return pos; }
        @Override public View getView(int pos, View convert, ViewGroup parent) {
            JSONObject entry = threadEntries.get(pos);
            boolean mine = entry.optBoolean("mine");
            LinearLayout row = Ui.column(act);
            row.setPadding(Ui.dp(act, 10), Ui.dp(act, 6), Ui.dp(act, 10), Ui.dp(act, 6));
            row.setBackground(Ui.roundedStroke(act, mine ? Ui.SURFACE2 : Ui.PANEL, 12, Ui.LINE));
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, Ui.dp(act, 3), 0, Ui.dp(act, 3));
            row.setLayoutParams(lp);
            String time = DateFormat.getTimeInstance(DateFormat.SHORT)
                .format(new Date(entry.optLong("ts")));
            String head = entry.optString("from") + "  ·  " + time;
            boolean queued = "queued".equals(entry.optString("state"));
            if (queued) head += "  ·  queued";
            row.addView(Ui.text(act, head, 11, Ui.DIM));
            if ("voice".equals(entry.optString("kind"))) {
                // Whole seconds rounded down, with at least 1: 24000 samples show 1s, and 40000
                // show 2s.
                int secs = Math.max(1, entry.optInt("samples") / SAMPLE_RATE);
                row.addView(Ui.text(act, "▶ Voice burst · " + secs + "s (tap to play)", 15, Ui.TEXT));
            } else {
                row.addView(Ui.text(act, entry.optString("text"), 15, Ui.TEXT));
            }
            return row;
        }
    }
}
