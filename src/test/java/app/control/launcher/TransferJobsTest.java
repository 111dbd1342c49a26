/*
 * Robolectric tests for moving a profile to another phone through TransferActivity and
 * ImportActivity: a passphrase-encrypted file, a transfer QR that carries either the whole
 * encrypted profile or only a key for a separate file, an NFC tag write, and scans of invites,
 * contact cards and chat keys. The second phone is the same process after Phones.fresh gives it a
 * new identity, and each import is judged by whether Profile.relayPub returns the exported key
 * again. The tests act as the system document picker: savePicked and importFile take the pending
 * picker request, register a stream for a new content Uri on the shadowed ContentResolver, and
 * deliver that Uri as the result. Relay.until then runs the main looper until the screen shows the
 * text that marks the background work done.
 */
package app.control.launcher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

@RunWith(RobolectricTestRunner.class)
public class TransferJobsTest {
    private Context ctx;
    /**
     * Bumped before each fake document Uri is built, so every save or load in a test gets its own
     * Uri and never meets a stream registered earlier.
     */
    private int docs;

    /**
     * Runs before each test: a wiped profile with a new relay identity, empty prefs and no walkie
     * threads, so no test sees another's data.
     */
    @Before public void fresh() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        Phones.fresh(ctx);
    }

    /**
     * The decor view holds everything the activity's window draws, so Views searches see the whole
     * screen; dialogs have their own windows and are not included.
     */
    private static View root(Activity a) { return a.getWindow().getDecorView(); }

    /** Saves through the document picker; returns the bytes written to the picked Uri. */
    private byte[] savePicked(Activity a) throws Exception {
        // Takes, and so removes, the pending request; if the activity opened no picker this is
        // null and the helper fails on the next line.
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.intent.getAction());
        // The first fake document of a test ends in 1, the next in 2, and so on.
        Uri uri = Uri.parse("content://docs/" + (++docs));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // When the activity opens this Uri for writing, the shadow resolver hands out this stream,
        // so the file's bytes collect in out.
        shadowOf(ctx.getContentResolver()).registerOutputStream(uri, out);
        // The save completes asynchronously, so out is read only after the confirmation text
        // appears.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        Relay.until(() -> Views.shows(root(a), "Encrypted file saved."));
        return out.toByteArray();
    }

    /**
     * Fills the passphrase and its repeat with the same text, starts the save and parses the
     * written file as a JSON envelope.
     */
    private JSONObject exportWithPassphrase(String pass) throws Exception {
        Activity t = Robolectric.buildActivity(TransferActivity.class).setup().get();
        Views.input(root(t), 0).setText(pass);
        Views.input(root(t), 1).setText(pass);
        Views.click(root(t), "Save encrypted file");
        // peek leaves the request pending for savePicked to take; get here would consume it.
        Relay.until(() -> shadowOf(t).peekNextStartedActivityForResult() != null);
        return new JSONObject(new String(savePicked(t), StandardCharsets.UTF_8));
    }

    /**
     * The caller gets the activity only once it shows that the file was read, ready for a
     * passphrase or a key.
     */
    private Activity importFile(JSONObject envelope) throws Exception {
        Activity i = Robolectric.buildActivity(ImportActivity.class).setup().get();
        Views.click(root(i), "Pick the encrypted profile file");
        Intent pick = shadowOf(i).getNextStartedActivityForResult().intent;
        // The in prefix keeps input Uris apart from those savePicked registers for output.
        Uri uri = Uri.parse("content://docs/in" + (++docs));
        shadowOf(ctx.getContentResolver()).registerInputStream(uri,
                new ByteArrayInputStream(envelope.toString().getBytes(StandardCharsets.UTF_8)));
        shadowOf(i).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        Relay.until(() -> Views.shows(root(i), "File loaded."));
        return i;
    }

    /**
     * Weak or differing passphrases are refused on the spot, before any picker opens; a valid one
     * yields a passphrase-mode envelope.
     */
    @Test public void exportToAPassphraseFileRefusesWeakOrUnequalPassphrases() throws Exception {
        Activity t = Robolectric.buildActivity(TransferActivity.class).setup().get();
        // Three characters, under the six-character minimum the message states.
        Views.input(root(t), 0).setText("abc");
        Views.input(root(t), 1).setText("abc");
        Views.click(root(t), "Save encrypted file");
        assertTrue(Views.shows(root(t), "Use at least 6 characters."));
        Views.input(root(t), 0).setText("abcdef");
        // Equal length and one character apart, so the length rule passes and the mismatch rule
        // must refuse it.
        Views.input(root(t), 1).setText("abcdeg");
        Views.click(root(t), "Save encrypted file");
        assertTrue(Views.shows(root(t), "The passphrases don't match."));
        // Neither refusal may have started the save picker.
        assertNull(shadowOf(t).getNextStartedActivityForResult());

        JSONObject envelope = exportWithPassphrase("correct horse");
        assertTrue(ProfileCrypto.isEnvelope(envelope));
        assertEquals("passphrase", envelope.getString("mode"));
        // The profile's relay public key does not appear in the file as plain text.
        assertFalse(envelope.toString().contains(Profile.relayPub(ctx)));
    }

    /**
     * A wrong passphrase leaves the import screen open with an error; the right one finishes it
     * and brings back the exported identity.
     */
    @Test public void importAPassphraseFileBecomesThatIdentity() throws Exception {
        String exportedPub = Profile.relayPub(ctx);
        JSONObject envelope = exportWithPassphrase("correct horse");
        // Becomes the receiving phone; the next assert proves its key differs, so the final
        // equality can only come from the import.
        Phones.fresh(ctx);
        assertNotEquals(exportedPub, Profile.relayPub(ctx));

        Activity i = importFile(envelope);
        EditText pass = Views.input(root(i), 0);
        pass.setText("wrong horse");
        Views.click(root(i), "Decrypt and import");
        Relay.until(() -> Views.shows(root(i), "That passphrase didn't work for this file."));
        pass.setText("correct horse");
        Views.click(root(i), "Decrypt and import");
        // Finishing the activity is the sign the import went through.
        Relay.until(i::isFinishing);
        assertEquals(exportedPub, Profile.relayPub(ctx));
        // The import also sets firstrun_done.
        assertTrue(Prefs.get(ctx).getBoolean("firstrun_done", false));
    }

    /**
     * Adds 120 bookmarks whose paths end in 24 random bytes, 32 characters once base64url-encoded,
     * so the snapshot becomes large enough that the transfer screen makes a key QR instead of a
     * full one.
     */
    private static void bloat() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        SecureRandom r = new SecureRandom();
        for (int n = 0; n < 120; n++) {
            byte[] b = new byte[24];
            r.nextBytes(b);
            Profile.addBookmark(ctx, "page", "https://example.org/" + RelayKeys.b64Url(b));
        }
    }

    /** Creates a transfer QR; returns what it decodes to. */
    private String transferQr(Activity t) throws Exception {
        // Either caption marks the QR as drawn, whichever payload kind was made.
        Views.click(root(t), "Create transfer QR");
        Relay.until(() -> Views.shows(root(t), "Scan it on the new phone") || Views.shows(root(t), "Show this QR"));
        return Qr.decodeShown(root(t));
    }

    /**
     * A fresh profile fits in one QR that holds the encrypted profile itself; after bloat the QR
     * holds only a key, and the file saved alongside is the one that key belongs to.
     */
    @Test public void transferQrCarriesASmallProfileOrAKeyForALargeOne() throws Exception {
        String pub = Profile.relayPub(ctx);
        Activity small = Robolectric.buildActivity(TransferActivity.class).setup().get();
        JSONObject full = new JSONObject(transferQr(small));
        assertTrue(ProfileCrypto.isQrFullPayload(full));
        assertEquals(View.GONE, Views.find(root(small), "Save the encrypted file").getVisibility());
        // Decrypting the full payload needs only the payload and yields a profile containing this
        // identity's key.
        assertTrue(ProfileCrypto.decryptQrPayload(full).contains(pub));

        bloat();
        Activity large = Robolectric.buildActivity(TransferActivity.class).setup().get();
        JSONObject key = new JSONObject(transferQr(large));
        assertTrue(ProfileCrypto.isKeyPayload(key));
        // The save-file button is shown in key mode and was gone in full mode.
        assertEquals(View.VISIBLE, Views.find(root(large), "Save the encrypted file").getVisibility());
        Views.click(root(large), "Save the encrypted file");
        JSONObject envelope = new JSONObject(new String(savePicked(large), StandardCharsets.UTF_8));
        // The key payload's h field equals the hash of the saved file's ciphertext, which ties the
        // key to this file.
        assertEquals(key.getString("h"), ProfileCrypto.ciphertextHash(envelope));
    }

    /**
     * With NFC on and a key QR made, tapping the NFC button arms a tag write, and a tag that can't
     * take the write is reported on screen.
     */
    @Test public void nfcTagWriteIsArmedAndATagItCantWriteIsReported() throws Exception {
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        // The profile is bloated first so the screen makes a key QR, as in the large case above.
        bloat();
        ActivityController<TransferActivity> c = Robolectric.buildActivity(TransferActivity.class).setup();
        Activity t = c.get();
        transferQr(t);
        shadowOf(NfcAdapter.getDefaultAdapter(ctx)).setEnabled(true);
        Views.click(root(t), "Write the key to an NFC tag");
        assertTrue(Views.shows(root(t), "Now hold an NFC tag against the back of the phone…"));
        // A mock tag with one technology entry and an empty extras bundle; as the awaited message
        // shows, the app finds no NDEF support on it.
        Tag plain = Tag.createMockTag(new byte[]{1, 2, 3, 4}, new int[]{1}, new Bundle[]{new Bundle()}, 0L);
        // newIntent delivers the discovery to the running activity, the way foreground dispatch
        // hands over a tag.
        c.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, plain));
        Relay.until(() -> Views.shows(root(t), "Tag write failed: tag is not NDEF-capable"));
    }

    /**
     * A key file can be imported with the key pasted after loading the file, or scanned before
     * picking it; a key made for another file is refused.
     */
    @Test public void importAKeyFileWithItsKeyInEitherOrder() throws Exception {
        bloat();
        String pub = Profile.relayPub(ctx);
        // Element 0 of the result is the envelope and element 1 the raw key bytes; the key payload
        // pairs those bytes with the envelope's ciphertext hash.
        Object[] made = ProfileCrypto.encryptWithRandomKey(Profile.snapshot(ctx).toString());
        JSONObject envelope = (JSONObject) made[0];
        String key = ProfileCrypto.keyPayload((byte[]) made[1], ProfileCrypto.ciphertextHash(envelope));
        // A second key, valid in form but made for a different ciphertext, to exercise the
        // refusal.
        Object[] other = ProfileCrypto.encryptWithRandomKey("{}");
        String otherKey = ProfileCrypto.keyPayload((byte[]) other[1], ProfileCrypto.ciphertextHash((JSONObject) other[0]));
        Phones.fresh(ctx);

        Activity i = importFile(envelope);
        EditText paste = Views.input(root(i), 1);
        paste.setText(otherKey);
        Views.click(root(i), "Use pasted key");
        // The refusal shows straight from the click, with no looper run needed.
        assertTrue(Views.shows(root(i), "fingerprint mismatch"));
        paste.setText(key);
        Views.click(root(i), "Use pasted key");
        Relay.until(i::isFinishing);
        assertEquals(pub, Profile.relayPub(ctx));

        // Second half: a new phone that receives the key first.
        Phones.fresh(ctx);
        Activity keyFirst = Robolectric.buildActivity(ImportActivity.class).setup().get();
        Views.click(root(keyFirst), "Scan a QR code");
        Intent scan = shadowOf(keyFirst).getNextStartedActivityForResult().intent;
        // The scanner's answer travels as the qr_text extra.
        shadowOf(keyFirst).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("qr_text", key));
        // With no file yet, the key is kept and the screen asks for the file.
        assertTrue(Views.shows(root(keyFirst), "Key received. Now pick the encrypted profile file."));
        Views.click(root(keyFirst), "Pick the encrypted profile file");
        Intent pick = shadowOf(keyFirst).getNextStartedActivityForResult().intent;
        Uri uri = Uri.parse("content://docs/late");
        shadowOf(ctx.getContentResolver()).registerInputStream(uri,
                new ByteArrayInputStream(envelope.toString().getBytes(StandardCharsets.UTF_8)));
        shadowOf(keyFirst).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        // Loading the file while a key is already held finishes the import without a further tap.
        Relay.until(keyFirst::isFinishing);
        assertEquals(pub, Profile.relayPub(ctx));
    }

    /**
     * A small profile moves by one scanned QR alone, with no file.
     */
    @Test public void importFromASingleTransferQr() throws Exception {
        String pub = Profile.relayPub(ctx);
        Activity t = Robolectric.buildActivity(TransferActivity.class).setup().get();
        String full = transferQr(t);
        Phones.fresh(ctx);
        Activity i = Robolectric.buildActivity(ImportActivity.class).setup().get();
        Views.click(root(i), "Scan a QR code");
        Intent scan = shadowOf(i).getNextStartedActivityForResult().intent;
        shadowOf(i).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("qr_text", full));
        Relay.until(i::isFinishing);
        assertEquals(pub, Profile.relayPub(ctx));
    }

    /**
     * Invites, contact cards and chat keys all go through the import screen's one scan button,
     * each landing in its own part of the profile.
     */
    @Test public void importScanFilesInvitesCardsAndChatKeys() throws Exception {
        JSONObject slot = Profile.defaultSlot(9);
        // Channel 9 made private with a new key and a label, then turned into an invite payload.
        slot.put("mode", "private").put("key", Profile.newChannelKey()).put("label", "Crew");
        String invite = ChannelInvite.payload(slot);
        Profile.setDisplayName(ctx, "Ola");
        String card = ContactCard.myPayload(ctx);
        String chat = ChatActivity.chatKeyPayload("Team", Profile.newChannelKey());
        // The payloads are made under one identity and imported under a fresh one.
        Phones.fresh(ctx);

        Activity i = Robolectric.buildActivity(ImportActivity.class).setup().get();
        for (String qr : new String[]{invite, card, chat}) {
            // Each scan needs a new click, because getNextStartedActivityForResult takes the
            // pending request away.
            Views.click(root(i), "Scan a QR code");
            Intent scan = shadowOf(i).getNextStartedActivityForResult().intent;
            shadowOf(i).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("qr_text", qr));
        }
        assertEquals("Crew", Profile.slot(ctx, 9).getString("label"));
        assertTrue(Profile.isPrivate(Profile.slot(ctx, 9)));
        assertEquals("Ola", Profile.contactList(ctx).get(0).getString("name"));
        assertEquals("Team", Profile.chatChannels(ctx).getJSONObject(0).getString("name"));
    }
}
