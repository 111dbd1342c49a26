/*
 * Robolectric tests for identity and several settings screens: the relay key pair minted in a new
 * profile, recovery of a truncated profile file, the About version line, the channel invite QR, QR
 * rendering limits and the lock screen. Each test starts from a wiped profile, and QR screens are
 * checked by decoding the rendered image back to text.
 */
package app.control.launcher;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.EditText;


import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class BuildJobsTest {
    private Context ctx;

    @Before public void fresh() {
        ctx = RuntimeEnvironment.getApplication();
        Profile.wipe(ctx);
    }

    /**
     * Loading a new profile mints a relay identity: a base64 seed of 32 bytes and a public key of
     * 43 characters, which is 32 bytes in unpadded base64url (32 × 4 / 3 rounds up to 43), and
     * which must equal the key derived from the seed.
     */
    @Test public void newProfileMintsAVerifiableRelayIdentity() throws Exception {
        JSONObject relay = Profile.load(ctx).optJSONObject("relay");
        byte[] seed = Base64.getDecoder().decode(relay.optString("seed"));
        assertEquals(32, seed.length);
        String pub = relay.optString("pub");
        assertEquals(43, pub.length());
        assertEquals(RelayKeys.b64Url(RelayKeys.publicFromSeed(seed)), pub);

        // The signature is checked with BouncyCastle's own Ed25519 verifier rather than RelayKeys,
        // so it must be standard Ed25519 and not merely self-consistent.
        byte[] msg = "GET\n/v1/channels\nx\n1".getBytes();
        byte[] sig = RelayKeys.sign(seed, msg);
        Ed25519Signer v = new Ed25519Signer();
        v.init(false, new Ed25519PublicKeyParameters(RelayKeys.b64UrlDecode(pub), 0));
        v.update(msg, 0, msg.length);
        assertTrue(v.verifySignature(sig));

        // The fingerprint depends only on the key bytes, not on which array holds them, and
        // carries no colon separators.
        byte[] key = RelayKeys.b64UrlDecode(pub);
        assertEquals(RelayKeys.fingerprint(key), RelayKeys.fingerprint(key.clone()));
        assertFalse(RelayKeys.fingerprint(key).contains(":"));
        assertTrue(Profile.exists(ctx));

        Profile.wipe(ctx);                               // a profile file cut short is kept, not overwritten
        java.io.File cut = new java.io.File(ctx.getFilesDir(), "profile.json");
        // The file is valid JSON cut off mid-object; after load, its exact text must be found in
        // profile.json.unreadable.
        java.nio.file.Files.writeString(cut.toPath(), "{\"version\":1,\"contacts\":[{\"name\":\"Ana\"");
        Profile.load(ctx);
        assertEquals("{\"version\":1,\"contacts\":[{\"name\":\"Ana\"", java.nio.file.Files.readString(
                new java.io.File(ctx.getFilesDir(), "profile.json.unreadable").toPath()));
    }

    @Test public void aboutShowsTheInstalledVersion() {
        Activity a = Robolectric.buildActivity(SettingsAboutActivity.class).setup().get();
        assertTrue(Views.shows(a.getWindow().getDecorView(), "Control 1.0 (build 1)"));
    }

    /**
     * Slot 7 is made private with a fresh key and saved; the shown QR must equal the invite
     * payload built from the slot as read back from the profile.
     */
    @Test public void channelInviteShowsAQrOfItsPayload() throws Exception {
        JSONObject slot = Profile.defaultSlot(7);
        slot.put("mode", "private");
        slot.put("key", Profile.newChannelKey());
        slot.put("label", "Worksite");
        Profile.saveSlot(ctx, slot);
        Activity a = Robolectric.buildActivity(ChannelInviteActivity.class,
                new Intent(ctx, ChannelInviteActivity.class).putExtra("number", 7)).setup().get();
        assertEquals(ChannelInvite.payload(Profile.slot(ctx, 7)),
                Qr.decodeShown(a.getWindow().getDecorView()));
    }

    /**
     * Empty and null text both render to null; 2200 characters rendered at 900px must decode back
     * to the identical string.
     */
    @Test public void qrRenderRefusesEmptyTextAndCarriesLongPayloads() throws Exception {
        assertNull(QrRender.render("", 200));
        assertNull(QrRender.render(null, 200));
        char[] c = new char[2200];
        Arrays.fill(c, 'k');
        String big = new String(c);
        Bitmap b = QrRender.render(big, 900);
        assertNotNull(b);
        assertEquals(big, Qr.decode(b));
    }

    /**
     * A wrong secret raises a toast and leaves the screen open; the right secret with surrounding
     * spaces is accepted, so input is trimmed, and unlocking finishes the activity and clears
     * app_locked.
     */
    @Test public void lockScreenUnlocksOnlyWithTheSecret() {
        Prefs.get(ctx).edit().putBoolean("app_locked", true).apply();
        Profile.setSmsSecret(ctx, "open-sesame");
        Activity a = Robolectric.buildActivity(LockActivity.class).setup().get();
        EditText secret = Views.input(a.getWindow().getDecorView(), 0);
        secret.setText("wrong-one");
        Views.click(a.getWindow().getDecorView(), "Unlock");
        assertEquals("That secret doesn't match.", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        secret.setText(" open-sesame ");
        Views.click(a.getWindow().getDecorView(), "Unlock");
        assertTrue(a.isFinishing());
        assertFalse(Prefs.get(ctx).getBoolean("app_locked", true));
    }
}
