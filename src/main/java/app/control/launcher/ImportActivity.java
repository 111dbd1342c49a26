/*
 * Imports a profile into this phone by several routes. A picked file is read and parsed on a
 * worker thread, and the envelope's "mode" field then reveals either the passphrase box or the key
 * box. Scanned QR text is tried in turn as a channel invite, a contact card, a chat key and then
 * as JSON: a full single-QR profile, a key payload or an envelope. Key payloads from a scan, an
 * NFC tag or paste are kept and matched by fingerprint to the loaded envelope, whichever of the
 * two arrives first. Every decryption runs off the UI thread and hands its plaintext to install,
 * which writes the profile, updates preferences and closes the screen.
 */
package app.control.launcher;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.text.InputType;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Import a profile from another phone: pick the encrypted file and unlock it
 * with its passphrase or its key (scanned, read from NFC or pasted), or scan a
 * profile QR. Importing replaces this phone's current profile — including its
 * identity key: after import, this phone IS the imported identity.
 */
public class ImportActivity extends Activity {

    /**
     * Request codes tell the scanner's result apart from the document picker's in
     * onActivityResult. Both scan buttons share REQ_SCAN, so every scan goes through onScanned.
     */
    private static final int REQ_SCAN = 7302;
    private static final int REQ_PICK_FILE = 7301;

    private TextView status;
    /**
     * Set only by onEnvelope, after the envelope check passes. Both decrypt paths read it, and a
     * later file replaces it.
     */
    private JSONObject pendingEnvelope;
    /**
     * Raw key text, kept once it parses as a key payload. A file picked afterwards can then be
     * unlocked without scanning the key again.
     */
    private String pendingKeyPayload;
    private LinearLayout passphraseBox;
    private LinearLayout keyBox;
    private EditText passphraseField;
    private EditText pasteField;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Ui.BG);
        LinearLayout root = Ui.column(this);
        int pad = Ui.dp(this, 20);
        root.setPadding(pad, Ui.dp(this, 20), pad, Ui.dp(this, 24));
        scroll.addView(root);
        setContentView(scroll);

        root.addView(Ui.screenTitle(this, "Import profile"));
        root.addView(Ui.body(this, "Bring a profile from another phone. Importing "
                + "replaces this phone's current profile — including its identity key: "
                + "after import, this phone IS the imported identity, and its chat and "
                + "walkie memberships come with it. There is no sign-in to redo, because "
                + "there is no account."));

        status = Ui.text(this, "", 14, Ui.ACCENT);
        root.addView(status, Ui.wrap(0, 10, 0, 0, this));

        Button pickFile = Ui.button(this, "Pick the encrypted profile file", true);
        pickFile.setOnClickListener(v -> {
            Intent open = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            open.addCategory(Intent.CATEGORY_OPENABLE);
            open.setType("*/*");
            startActivityForResult(open, REQ_PICK_FILE);
        });
        root.addView(pickFile, Ui.wrap(0, 14, 0, 0, this));

        // Alternative path: scan a QR code.
        Button scanQr = Ui.button(this, "Scan a QR code", false);
        scanQr.setOnClickListener(v -> startActivityForResult(
                new Intent(this, ScanActivity.class), REQ_SCAN));
        root.addView(scanQr, Ui.wrap(0, 8, 0, 0, this));

        // NFC path: the key can arrive by tap instead of by QR.
        Button nfcRead = Ui.button(this, "Read the key from an NFC tag", false);
        nfcRead.setOnClickListener(v -> armNfcRead());
        root.addView(nfcRead, Ui.wrap(0, 8, 0, 0, this));

        // Passphrase box (shown when the envelope used passphrase mode).
        passphraseBox = Ui.column(this);
        passphraseBox.setVisibility(View.GONE);
        passphraseBox.addView(Ui.section(this, "Passphrase"));
        passphraseField = new EditText(this);
        passphraseField.setHint("Passphrase for this file");
        passphraseField.setTextColor(Ui.TEXT);
        passphraseField.setHintTextColor(Ui.DIM);
        passphraseField.setTextSize(16);
        passphraseField.setSingleLine(true);
        passphraseField.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passphraseField.setBackgroundColor(Ui.SURFACE);
        passphraseField.setPadding(Ui.dp(this, 12), Ui.dp(this, 10),
                Ui.dp(this, 12), Ui.dp(this, 10));
        passphraseBox.addView(passphraseField);
        Button decrypt = Ui.button(this, "Decrypt and import", true);
        decrypt.setOnClickListener(v -> {
            char[] pass = passphraseField.getText().toString().toCharArray();
            // An empty passphrase or no loaded envelope makes the click do nothing, with no status
            // change.
            if (pass.length == 0 || pendingEnvelope == null) return;
            status.setText("Decrypting…");
            // Decryption runs on a worker thread, and its results come back through runOnUiThread
            // because views are only touched on the UI thread. Any exception is reported as a
            // wrong passphrase.
            new Thread(() -> {
                try {
                    String plain = ProfileCrypto.decryptWithPassphrase(pendingEnvelope, pass);
                    runOnUiThread(() -> install(plain));
                } catch (Exception e) {
                    runOnUiThread(() -> status.setText(
                            "That passphrase didn't work for this file."));
                }
            }).start();
        });
        passphraseBox.addView(decrypt, Ui.wrap(0, 8, 0, 0, this));
        root.addView(passphraseBox);

        // Key box (shown when the envelope used key mode).
        keyBox = Ui.column(this);
        keyBox.setVisibility(View.GONE);
        keyBox.addView(Ui.section(this, "Unlock with the key"));
        keyBox.addView(Ui.body(this, "Scan the transfer QR, read the NFC tag, "
                + "or paste the key payload here. The key checks the file's "
                + "fingerprint before anything is decrypted."));
        pasteField = new EditText(this);
        pasteField.setHint("Paste key payload");
        pasteField.setTextColor(Ui.TEXT);
        pasteField.setHintTextColor(Ui.DIM);
        pasteField.setTextSize(14);
        pasteField.setBackgroundColor(Ui.SURFACE);
        pasteField.setPadding(Ui.dp(this, 12), Ui.dp(this, 10),
                Ui.dp(this, 12), Ui.dp(this, 10));
        keyBox.addView(pasteField, Ui.wrap(0, 8, 0, 0, this));
        Button usePaste = Ui.button(this, "Use pasted key", true);
        usePaste.setOnClickListener(v -> onKeyPayload(pasteField.getText().toString().trim()));
        keyBox.addView(usePaste, Ui.wrap(0, 8, 0, 0, this));
        Button scanKey = Ui.button(this, "Scan the key QR", false);
        scanKey.setOnClickListener(v -> startActivityForResult(
                new Intent(this, ScanActivity.class), REQ_SCAN));
        keyBox.addView(scanKey, Ui.wrap(0, 8, 0, 0, this));
        Button nfcKeyRead = Ui.button(this, "Read the key from an NFC tag", false);
        nfcKeyRead.setOnClickListener(v -> armNfcRead());
        keyBox.addView(nfcKeyRead, Ui.wrap(0, 8, 0, 0, this));
        root.addView(keyBox);
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // A cancelled picker or scanner, or a missing result intent, is ignored without changing
        // the status.
        if (res != RESULT_OK || data == null) return;
        if (req == REQ_SCAN) {
            // ScanActivity returns the decoded text under its RESULT_TEXT extra.
            String payload = data.getStringExtra(ScanActivity.RESULT_TEXT);
            if (payload != null) onScanned(payload);
        } else if (req == REQ_PICK_FILE && data.getData() != null) {
            readPickedFile(data.getData());
        }
    }

    private void readPickedFile(Uri uri) {
        // Reads the whole document in 8192-char chunks on a worker thread until read reports the
        // end, then parses it as a JSON object. A failure to open, read or parse shows the same
        // "not an export" message.
        new Thread(() -> {
            try {
                String text;
                try (InputStream in = getContentResolver().openInputStream(uri);
                     BufferedReader r = new BufferedReader(
                             new InputStreamReader(in, StandardCharsets.UTF_8))) {
                    StringBuilder sb = new StringBuilder();
                    char[] buf = new char[8192];
                    int n;
                    while ((n = r.read(buf)) > 0) sb.append(buf, 0, n);
                    text = sb.toString();
                }
                JSONObject envelope = new JSONObject(text);
                // onEnvelope repeats the envelope check on the UI thread. Valid JSON that is not
                // an envelope therefore gets a different message from unparseable text.
                runOnUiThread(() -> onEnvelope(envelope));
            } catch (Exception e) {
                runOnUiThread(() -> status.setText("That file isn't a Control profile export."));
            }
        }).start();
    }

    private void onScanned(String text) {
        // Channel invite?
        if (ChannelInvite.isInvite(text)) {
            ChannelInvite.JoinResult jr = ChannelInvite.join(this, text);
            status.setText(jr != null ? jr.message : "That invite couldn't be read.");
            return;
        }
        // Contact card?
        JSONObject card = ContactCard.parse(text);
        if (card != null) {
            status.setText(ContactCard.apply(this, card));
            return;
        }
        // Chat key? Save the channel locally.
        JSONObject chatKey = ChatActivity.parseChatKey(text);
        if (chatKey != null) {
            // A chat key without "name" is saved as "Chat", and one without "key" is saved with an
            // empty key.
            Profile.addChatChannel(this, chatKey.optString("name", "Chat"),
                    chatKey.optString("key", ""));
            status.setText("Chat key saved — find the chat in Chat. If it says "
                    + "you're not a member, the person who shared the key must "
                    + "add your profile key.");
            return;
        }
        // A key QR, a full (single-QR) profile payload, or an envelope?
        try {
            JSONObject obj = new JSONObject(text);
            // The first match wins in this order: full single-QR payload, then key payload, then
            // envelope.
            if (ProfileCrypto.isQrFullPayload(obj)) {
                status.setText("Decrypting…");
                new Thread(() -> {
                    try {
                        String plaintext = ProfileCrypto.decryptQrPayload(obj);
                        runOnUiThread(() -> install(plaintext));
                    } catch (Exception e) {
                        runOnUiThread(() -> status.setText(
                                "That QR didn't decrypt — is it a Control profile QR?"));
                    }
                }).start();
            } else if (ProfileCrypto.isKeyPayload(obj)) {
                onKeyPayload(text);
            } else if (ProfileCrypto.isEnvelope(obj)) {
                onEnvelope(obj);
            } else {
                status.setText("That QR isn't a Control profile code.");
            }
        } catch (Exception e) {
            status.setText("That QR isn't a Control profile code.");
        }
    }

    private void onEnvelope(JSONObject envelope) {
        // Checked here because readPickedFile passes along any JSON object.
        if (!ProfileCrypto.isEnvelope(envelope)) {
            status.setText("That file isn't an encrypted Control export.");
            return;
        }
        pendingEnvelope = envelope;
        // A missing mode reads as "", which hides both boxes and reports an unknown mode. Loading
        // a new envelope replaces the previous pendingEnvelope.
        String mode = envelope.optString("mode", "");
        passphraseBox.setVisibility("passphrase".equals(mode) ? View.VISIBLE : View.GONE);
        keyBox.setVisibility("key".equals(mode) ? View.VISIBLE : View.GONE);
        if ("passphrase".equals(mode)) {
            status.setText("File loaded. Enter its passphrase.");
        } else if ("key".equals(mode)) {
            status.setText("File loaded. It needs its key — scan, tap, or paste it.");
            // The key may have arrived before the file.
            if (pendingKeyPayload != null) onKeyPayload(pendingKeyPayload);
        } else {
            status.setText("Unknown export mode in that file.");
        }
    }

    /** A key payload arrived (scan, NFC or pasted text): match it to the envelope. */
    private void onKeyPayload(String payload) {
        // A missing "h" or "k" field (getString throws) or bad Base64 in "k" falls to the outer
        // catch. It gets the same "not a key" message as a non-key payload.
        try {
            JSONObject obj = new JSONObject(payload);
            if (!ProfileCrypto.isKeyPayload(obj)) {
                status.setText("That isn't a Control key.");
                return;
            }
            // Stored before any envelope or fingerprint check, so either arrival order works. A
            // payload that later fails the fingerprint check stays stored too.
            pendingKeyPayload = payload;
            if (pendingEnvelope == null) {
                // The key arrived before the file.
                keyBox.setVisibility(View.VISIBLE);
                status.setText("Key received. Now pick the encrypted profile file.");
                return;
            }
            // Check the fingerprint before decrypting.
            if (!obj.getString("h").equals(ProfileCrypto.ciphertextHash(pendingEnvelope))) {
                status.setText("This key doesn't match the file (fingerprint mismatch) "
                        + "— nothing was imported.");
                return;
            }
            byte[] key = Base64.decode(obj.getString("k"), Base64.DEFAULT);
            status.setText("Fingerprint matches. Decrypting…");
            new Thread(() -> {
                try {
                    // The worker reads the pendingEnvelope field when it runs; it does not capture
                    // it at click time.
                    String plaintext = ProfileCrypto.decryptWithKey(pendingEnvelope, key);
                    runOnUiThread(() -> install(plaintext));
                } catch (Exception e) {
                    runOnUiThread(() -> status.setText("Decryption failed."));
                }
            }).start();
        } catch (Exception e) {
            status.setText("That isn't a Control key.");
        }
    }

    /** NFC path: read the next tag under the phone as a key payload. */
    private void armNfcRead() {
        // getDefaultAdapter returns null on hardware without NFC.
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
        if (adapter == null) {
            status.setText("This phone has no NFC.");
            return;
        }
        if (!adapter.isEnabled()) {
            status.setText("NFC is off — turn it on in system settings.");
            return;
        }
        status.setText("Hold the tag against the back of the phone…");
        // The reader callback runs off the UI thread, so its result is handed to runOnUiThread.
        // NFC-A and NFC-B tags are polled.
        adapter.enableReaderMode(this, tag -> {
            String payload = null;
            try {
                Ndef ndef = Ndef.get(tag);
                if (ndef != null) {
                    ndef.connect();
                    NdefMessage msg;
                    // The finally closes the connection even when reading the message throws.
                    try { msg = ndef.getNdefMessage(); } finally { ndef.close(); }
                    if (msg != null && msg.getRecords().length > 0) {
                        // Only the first record of the message is used.
                        payload = textFromRecord(msg.getRecords()[0]);
                    }
                }
            } catch (Exception ignored) {}
            final String text = payload;
            runOnUiThread(() -> {
                // One key per arming: reader mode ends once a key was read.
                if (text != null) { adapter.disableReaderMode(this); onKeyPayload(text); }
                else status.setText("Couldn't read a key from that tag.");
            });
        }, NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B, null);
    }

    /**
     * Reads an NFC Forum Text record payload. Bit 7 of the status byte selects UTF-16 over UTF-8,
     * and its low 6 bits give the language-code length; the text follows the status byte and the
     * code. For example, status 0x02 with code "en" means the text starts at offset 3. The record
     * type is not checked, so any first record is parsed this way.
     */
    private static String textFromRecord(NdefRecord rec) {
        byte[] payload = rec.getPayload();
        if (payload.length == 0) return null;
        int langLen = payload[0] & 0x3F;
        boolean utf16 = (payload[0] & 0x80) != 0;
        try {
            // When the language length runs past the payload, the String constructor throws and
            // null is returned.
            return new String(payload, 1 + langLen,
                    payload.length - 1 - langLen,
                    utf16 ? StandardCharsets.UTF_16
                            : StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Runs on the UI thread. When Profile.install returns a warning, the screen stays open showing
     * it, and preferences are left untouched.
     */
    private void install(String plaintext) {
        try {
            String warn = Profile.install(this, new JSONObject(plaintext));
            if (warn != null) {
                status.setText(warn);
                return;
            }
            // Clear the relay registration state and mark first-run setup as done.
            Prefs.get(this).edit()
                    .remove(Prefs.KEY_RELAY_REGISTERED)
                    .remove(Prefs.KEY_RELAY_REG_ATTEMPT)
                    .putBoolean(Prefs.KEY_FIRSTRUN_DONE, true)
                    .apply();
            Toast.makeText(this, "Profile imported — this phone now carries "
                    + "that profile's identity key.", Toast.LENGTH_LONG).show();
            // The screen closes only after the preference edits have been queued by apply.
            finish();
        } catch (Exception e) {
            // This catch also covers plaintext that is not a JSON object and any exception thrown
            // by Profile.install.
            status.setText("The decrypted file wasn't a valid profile.");
        }
    }
}
