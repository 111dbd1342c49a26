/*
 * Builds an export screen with two routes for writing out an encrypted snapshot of the profile.
 * The passphrase route checks two fields, encrypts on a worker thread, keeps the bytes in
 * pendingFileBytes and opens the system create-document picker; onActivityResult then writes those
 * bytes to the chosen location. The QR route encrypts with a random key and shows either a payload
 * carrying the whole envelope or a key-plus-fingerprint payload as a QR. It also reveals buttons
 * to save the envelope or to write the key payload to an NFC tag. Tag writing arms foreground
 * dispatch, and onNewIntent writes one NDEF text record and then disarms. The fields carry results
 * from worker threads to later UI callbacks.
 */
package app.control.launcher;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Profile transfer, no accounts: to sign in on a new phone you export the
 * profile encrypted (passphrase file, and/or a QR + NFC tag carrying the full
 * file when it fits a QR, otherwise a key that checks the file's fingerprint).
 */
public class TransferActivity extends Activity {
    /**
     * Both save flows end in the same write in onActivityResult, so these codes only have to
     * differ from any other request this activity makes.
     */
    private static final int REQ_SAVE_PASSPHRASE = 7201;
    private static final int REQ_SAVE_ENVELOPE = 7202;

    /**
     * Held across the picker round trip because the chosen location arrives later in
     * onActivityResult; whichever save flow ran last overwrites it, so the next picker result
     * writes the latest bytes.
     */
    private byte[] pendingFileBytes;
    private byte[] keyBytes;
    /**
     * Only this key-plus-fingerprint text is ever written to a tag, even when the QR shows the
     * full payload.
     */
    private String keyPayloadText;
    private JSONObject keyEnvelope;
    /**
     * Set by armTagWrite and cleared after any write attempt, so each arming allows at most one
     * tag write.
     */
    private boolean tagWriteArmed;

    private TextView status;
    private ImageView qrView;
    private Button saveEnvelopeBtn;
    private Button writeTagBtn;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Ui.BG);
        LinearLayout root = Ui.column(this);
        int pad = Ui.dp(this, 20);
        root.setPadding(pad, Ui.dp(this, 20), pad, Ui.dp(this, 24));
        scroll.addView(root);
        setContentView(scroll);

        root.addView(Ui.screenTitle(this, "Export profile"));
        root.addView(Ui.body(this,
                "Your profile is only ever exported encrypted. Your identity key travels only inside the "
                        + "encrypted profile file; anyone holding it is you — there is no password and no "
                        + "sign-in, because the key IS the account. Guard exports like a key: whoever decrypts "
                        + "one becomes you on chat and walkie."));
        status = Ui.text(this, "", 14, Ui.ACCENT);
        root.addView(status, Ui.wrap(0, 10, 0, 0, this));

        // Passphrase file.
        root.addView(Ui.section(this, "Passphrase file"));
        root.addView(Ui.body(this, "One file, protected by a passphrase you choose. Import asks for the same passphrase."));
        EditText pass = passwordField("Passphrase");
        EditText pass2 = passwordField("Repeat passphrase");
        root.addView(pass, Ui.wrap(0, 8, 0, 0, this));
        root.addView(pass2, Ui.wrap(0, 8, 0, 0, this));
        Button save = Ui.button(this, "Save encrypted file", true);
        save.setOnClickListener(v -> {
            String passphrase = pass.getText().toString();
            String repeated = pass2.getText().toString();
            // Length is checked before equality, so a 5-character passphrase such as "abc12"
            // reports the length message even if both fields match.
            if (passphrase.length() < 6) { status.setText("Use at least 6 characters."); return; }
            if (!passphrase.equals(repeated)) { status.setText("The passphrases don't match."); return; }
            status.setText("Encrypting…");
            // Encryption runs off the UI thread, and every status update goes back through
            // runOnUiThread because views may only be touched there.
            new Thread(() -> {
                try {
                    JSONObject envelope = ProfileCrypto.encryptWithPassphrase(
                            Profile.snapshot(this).toString(), passphrase.toCharArray());
                    // Stored before the picker opens, since onActivityResult writes whatever is
                    // pending when the user picks a location.
                    pendingFileBytes = envelope.toString().getBytes(StandardCharsets.UTF_8);
                    runOnUiThread(() -> createDocument(REQ_SAVE_PASSPHRASE));
                } catch (Exception e) {
                    runOnUiThread(() -> status.setText("Failed: " + e.getMessage()));
                }
            }).start();
        });
        root.addView(save, Ui.wrap(0, 10, 0, 0, this));

        // QR / NFC transfer.
        root.addView(Ui.section(this, "QR / NFC transfer"));
        root.addView(Ui.body(this,
                "Creates a file protected by a random key. The new phone scans the QR (or reads an "
                        + "NFC tag) to get the key, then opens the file — the key checks the file's "
                        + "fingerprint before decrypting, so a swapped file fails."));
        Button qrBtn = Ui.button(this, "Create transfer QR", true);
        qrBtn.setOnClickListener(v -> createQrTransfer());
        root.addView(qrBtn, Ui.wrap(0, 10, 0, 0, this));

        qrView = new ImageView(this);
        qrView.setBackgroundColor(Color.WHITE);
        int qrSize = Ui.dp(this, 260);
        LinearLayout.LayoutParams qp = new LinearLayout.LayoutParams(qrSize, qrSize);
        qp.gravity = Gravity.CENTER_HORIZONTAL;
        qp.setMargins(0, Ui.dp(this, 12), 0, Ui.dp(this, 4));
        qrView.setLayoutParams(qp);
        qrView.setVisibility(View.GONE);
        root.addView(qrView);

        saveEnvelopeBtn = Ui.button(this, "Save the encrypted file", false);
        saveEnvelopeBtn.setVisibility(View.GONE);
        saveEnvelopeBtn.setOnClickListener(v -> {
            // The button stays hidden until createQrTransfer has finished; the guard covers a tap
            // before any envelope exists.
            if (keyEnvelope == null) return;
            pendingFileBytes = keyEnvelope.toString().getBytes(StandardCharsets.UTF_8);
            createDocument(REQ_SAVE_ENVELOPE);
        });
        root.addView(saveEnvelopeBtn, Ui.wrap(0, 8, 0, 0, this));

        writeTagBtn = Ui.button(this, "Write the key to an NFC tag", false);
        writeTagBtn.setVisibility(View.GONE);
        writeTagBtn.setOnClickListener(v -> armTagWrite());
        root.addView(writeTagBtn, Ui.wrap(0, 8, 0, 0, this));
    }

    private EditText passwordField(String hint) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setTextColor(Ui.TEXT);
        e.setHintTextColor(Ui.DIM);
        e.setTextSize(16);
        e.setSingleLine(true);
        e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        e.setBackgroundColor(Ui.SURFACE);
        e.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
        return e;
    }

    private void createQrTransfer() {
        status.setText("Encrypting…");
        new Thread(() -> {
            try {
                // The result is an array holding the envelope at index 0 and the raw key bytes at
                // index 1, cast accordingly below.
                Object[] encrypted = ProfileCrypto.encryptWithRandomKey(Profile.snapshot(this).toString());
                keyEnvelope = (JSONObject) encrypted[0];
                keyBytes = (byte[]) encrypted[1];
                // The ciphertext fingerprint goes into the key payload so the importing phone can
                // reject a file other than this envelope.
                String fingerprint = ProfileCrypto.ciphertextHash(keyEnvelope);
                keyPayloadText = ProfileCrypto.keyPayload(keyBytes, fingerprint);
                // Small profiles travel whole inside the QR — the new phone needs
                // no file transfer at all.
                String fullPayload = ProfileCrypto.qrFullPayload(keyEnvelope, keyBytes);
                // A null full payload means the envelope does not fit in a QR, so the smaller key
                // payload is shown instead.
                String qrText = fullPayload != null ? fullPayload : keyPayloadText;
                // In full mode the save button stays hidden because the file already rides inside
                // the QR; the tag button is shown in both modes.
                boolean full = fullPayload != null;
                runOnUiThread(() -> {
                    // Rendered at the same 260 dp as the view's layout size.
                    qrView.setImageBitmap(QrRender.render(qrText, Ui.dp(this, 260)));
                    qrView.setVisibility(View.VISIBLE);
                    saveEnvelopeBtn.setVisibility(full ? View.GONE : View.VISIBLE);
                    writeTagBtn.setVisibility(View.VISIBLE);
                    status.setText(full
                            ? "This profile is small — the QR carries everything. Scan it on the new phone and you're done."
                            : "Show this QR to the new phone, and send it the encrypted file too (save it below).");
                });
            } catch (Exception e) {
                runOnUiThread(() -> status.setText("Failed: " + e.getMessage()));
            }
        }).start();
    }

    /**
     * Suggests a file name and JSON type; the result comes back to onActivityResult tagged with
     * this request code.
     */
    private void createDocument(int requestCode) {
        Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("application/json");
        i.putExtra(Intent.EXTRA_TITLE, "control-profile.json");
        startActivityForResult(i, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returns early on another request, a cancelled picker, a missing location or nothing
        // pending to write.
        if ((requestCode != REQ_SAVE_PASSPHRASE && requestCode != REQ_SAVE_ENVELOPE)
                || resultCode != RESULT_OK || data == null || data.getData() == null
                || pendingFileBytes == null) return;
        Uri uri = data.getData();
        new Thread(() -> {
            // try-with-resources closes the stream whether the write succeeds or throws.
            try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                out.write(pendingFileBytes);
                runOnUiThread(() -> status.setText("Encrypted file saved."));
            } catch (Exception e) {
                runOnUiThread(() -> status.setText("Save failed: " + e.getMessage()));
            }
        }).start();
    }

    // -- NFC write ---------------------------------------------------------------

    private void armTagWrite() {
        // A null adapter means the device has no NFC hardware.
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(this);
        if (nfc == null) { status.setText("This phone has no NFC."); return; }
        if (!nfc.isEnabled()) { status.setText("NFC is off — turn it on in system settings."); return; }
        // Set before dispatch is enabled so the first tag intent reaching onNewIntent is accepted.
        tagWriteArmed = true;
        // SINGLE_TOP delivers the tag intent to this running instance through onNewIntent instead
        // of starting a new activity.
        Intent intent = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The intent must be mutable because the system adds the tag extras to it when
        // dispatching.
        PendingIntent pi = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Each inner array lists tech that must all be present and the outer array ORs them, so
        // tags exposing either Ndef or NdefFormatable are delivered.
        nfc.enableForegroundDispatch(this, pi,
                new IntentFilter[]{new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED)},
                new String[][]{{Ndef.class.getName()}, {NdefFormatable.class.getName()}});
        status.setText("Now hold an NFC tag against the back of the phone…");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Tags seen while not armed, or before a QR transfer created a key payload, are ignored.
        if (!tagWriteArmed || keyPayloadText == null) return;
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag == null) return;
        new Thread(() -> {
            String message;
            try {
                NdefMessage msg = new NdefMessage(new NdefRecord[]{
                        NdefRecord.createTextRecord("en", keyPayloadText)});
                Ndef ndef = Ndef.get(tag);
                // A tag already holding NDEF is checked for writability and capacity before
                // writing, and closed in finally even when a check throws.
                if (ndef != null) {
                    ndef.connect();
                    try {
                        if (!ndef.isWritable()) throw new Exception("tag is read-only");
                        if (ndef.getMaxSize() < msg.getByteArrayLength())
                            throw new Exception("tag too small for the key");
                        ndef.writeNdefMessage(msg);
                    } finally {
                        ndef.close();
                    }
                    message = "Key written. On the new phone: Import → pick the file → read this tag.";
                } else {
                    // A tag that is only formattable gets formatted and the message written in one
                    // step.
                    NdefFormatable format = NdefFormatable.get(tag);
                    if (format == null) throw new Exception("tag is not NDEF-capable");
                    format.connect();
                    try { format.format(msg); } finally { format.close(); }
                    message = "Tag formatted and key written.";
                }
            } catch (Exception e) {
                message = "Tag write failed: " + e.getMessage();
            }
            // Copied into an effectively final local so the UI lambda can capture it.
            String finalMessage = message;
            runOnUiThread(() -> {
                status.setText(finalMessage);
                // Disarming and disabling dispatch happen on the UI thread after success or
                // failure alike, so a new tag needs a fresh arming.
                tagWriteArmed = false;
                NfcAdapter nfc = NfcAdapter.getDefaultAdapter(this);
                if (nfc != null) nfc.disableForegroundDispatch(this);
            });
        }).start();
    }
}
