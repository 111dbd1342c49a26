package app.control.launcher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import app.control.launcher.stubs.RelayStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
    private Context ctx;
    private RelayStandIn relay;

    @Before public void fresh() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        relay = Relay.standIn();
        Phones.fresh(ctx);
    }

    private static View decor(Activity a) { return a.getWindow().getDecorView(); }

    /**
     * Returns the decor view of the most recently shown dialog, failing the test if no dialog has
     * been shown yet.
     */
    private static View dialogView() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        return d.getWindow().getDecorView();
    }

    @Test public void ensureRegisteredRegistersThisPhonesKey() throws Exception {
        RelayClient.ensureRegistered(ctx);
        Relay.until(() -> Prefs.get(ctx).getBoolean("relay_registered", false));
        assertTrue(relay.isRegistered(Profile.relayPub(ctx)));
    }

    @Test public void myContactCardShowsItsQr() throws Exception {
        Profile.setDisplayName(ctx, "Alex");
        Activity a = Robolectric.buildActivity(ContactsActivity.class).setup().get();
        Views.click(decor(a), "My contact card");
        String card = Qr.decodeShown(dialogView());
        assertEquals(ContactCard.myPayload(ctx), card);
        assertEquals("Alex", new JSONObject(card).getString("name"));
    }

    /**
     * The first fresh identity, once named, yields the card and relay key to scan; the second
     * Phones.fresh replaces it, so the scanning phone is a different identity.
     */
    @Test public void scannedCardIsFiledAndNonCardRefused() throws Exception {
        JSONObject other = Phones.fresh(ctx);
        Profile.setDisplayName(ctx, "Bo");
        String card = ContactCard.myPayload(ctx);
        String boPub = Profile.relayPub(ctx);
        Phones.fresh(ctx);

        ActivityController<ContactsActivity> c = Robolectric.buildActivity(ContactsActivity.class).setup();
        Views.click(decor(c.get()), "Scan a card");
        Intent scan = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        assertEquals(ScanActivity.class.getName(), scan.getComponent().getClassName());
        // The scan result arrives through receiveResult with the text under qr_text; the contact
        // is filed under the scanned relay key with a DM key minted.
        shadowOf(c.get()).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("qr_text", card));
        JSONObject filed = ContactCard.byRelayKey(ctx, boPub);
        assertEquals("Bo", filed.getString("name"));
        assertFalse(filed.optString("dmKey").isEmpty());
        ListView list = Views.first(decor(c.get()), ListView.class);
        View row = list.getAdapter().getView(0, null, list);
        // The list row shows the first six characters of the contact's key fingerprint.
        assertTrue(Views.shows(row, RelayKeys.fingerprint(RelayKeys.b64UrlDecode(boPub)).substring(0, 6)));

        // Text that is not a card is refused with a toast.
        shadowOf(c.get()).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("qr_text", "hello"));
        assertEquals("That QR isn't a contact card.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Index -1 opens an empty editor for a new contact; saving with no name is refused and stores
     * nothing. Input 0 is the name and input 2 the phone.
     */
    @Test public void contactEditAddsEditsDeletesAndNeedsAName() throws Exception {
        Activity add = Robolectric.buildActivity(ContactEditActivity.class,
                new Intent(ctx, ContactEditActivity.class).putExtra("index", -1)).setup().get();
        Views.click(decor(add), "Save contact");
        assertEquals("A contact needs a name.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, Profile.contactList(ctx).size());
        Views.input(decor(add), 0).setText("Cam");
        Views.input(decor(add), 2).setText("+1 555 123 4567");
        Views.click(decor(add), "Save contact");
        assertEquals("Cam", Profile.contactList(ctx).get(0).getString("name"));

        // Editing contact 0 changes only the name; the phone saved earlier must survive the second
        // save.
        Activity edit = Robolectric.buildActivity(ContactEditActivity.class,
                new Intent(ctx, ContactEditActivity.class).putExtra("index", 0)).setup().get();
        Views.input(decor(edit), 0).setText("Cameron");
        Views.click(decor(edit), "Save contact");
        assertEquals("Cameron", Profile.contactList(ctx).get(0).getString("name"));
        assertEquals("+1 555 123 4567", Profile.contactList(ctx).get(0).getString("phone"));

        Activity del = Robolectric.buildActivity(ContactEditActivity.class,
                new Intent(ctx, ContactEditActivity.class).putExtra("index", 0)).setup().get();
        Views.click(decor(del), "Delete contact");
        assertEquals(0, Profile.contactList(ctx).size());
    }

    /**
     * The first exchange mints a decodable DM key and shows it as "dm" in the card QR; the second
     * exchange must reuse it, not mint another.
     */
    @Test public void exchangeCardMintsTheDmKeyOnce() throws Exception {
        Profile.saveContacts(ctx, new JSONArray().put(new JSONObject().put("name", "Dee")));
        Activity a = Robolectric.buildActivity(ContactEditActivity.class,
                new Intent(ctx, ContactEditActivity.class).putExtra("index", 0)).setup().get();
        Views.click(decor(a), "Exchange card for Dee");
        String dm = Profile.contactList(ctx).get(0).getString("dmKey");
        assertNotNull(RelayIds.decodeKey(dm));
        assertEquals(dm, new JSONObject(Qr.decodeShown(dialogView())).getString("dm"));
        Views.click(decor(a), "Exchange card for Dee");
        assertEquals(dm, Profile.contactList(ctx).get(0).getString("dmKey"));
    }

    /** A DM between two identities: A messages B from the contact screen, B reads it in Chat. */
    @Test public void messageReachesTheRelaySealedAndThePeerReadsIt() throws Exception {
        // B is created and named first and snapshotted so Phones.use can restore it later; then a
        // fresh A applies B's card, filing B as contact 0 with a DM key from which the DM channel
        // id is derived.
        JSONObject b = Phones.fresh(ctx);
        Profile.setDisplayName(ctx, "Bea");
        b = Profile.snapshot(ctx);
        String bCard = ContactCard.myPayload(ctx);
        JSONObject a = Phones.fresh(ctx);
        Profile.setDisplayName(ctx, "Ari");
        a = Profile.snapshot(ctx);
        ContactCard.apply(ctx, ContactCard.parse(bCard));
        a = Profile.snapshot(ctx);
        String dmKey = Profile.contactList(ctx).get(0).getString("dmKey");
        String channel = RelayIds.dmChannelId(dmKey);
        // Taken while A is current, from A's own relay key; B's chat list and room must later show
        // A under this name.
        String ariAsSeenByBea = ContactCard.senderName(ctx, Profile.relayPub(ctx));

        Activity edit = Robolectric.buildActivity(ContactEditActivity.class,
                new Intent(ctx, ContactEditActivity.class).putExtra("index", 0)).setup().get();
        // Message opens RoomActivity; typing waits for "relay connected", and the "You" label
        // marks A's own message coming back.
        Views.click(decor(edit), "Message");
        Intent room = shadowOf(edit).getNextStartedActivity();
        assertEquals(RoomActivity.class.getName(), room.getComponent().getClassName());
        Activity r = Robolectric.buildActivity(RoomActivity.class, room).setup().get();
        Relay.until(() -> Views.shows(decor(r), "relay connected"));
        Views.input(decor(r), 0).setText("hello Bea");
        Views.click(decor(r), "Send");
        Relay.until(() -> Views.shows(decor(r), "You"));
        assertTrue(Views.shows(decor(r), "hello Bea"));
        List<String> stored = relay.ciphertexts(channel);
        assertEquals(1, stored.size());
        assertFalse(stored.get(0).contains("hello"));
        assertTrue(new String(RelayCrypto.open(RelayIds.decodeKey(dmKey), stored.get(0)),
                StandardCharsets.UTF_8).contains("hello Bea"));

        // Switching to B's snapshot, B's chat list must offer the conversation under A's name and
        // the room must show the message.
        Phones.use(ctx, b);
        Activity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
        Relay.until(() -> Views.shows(decor(chat), ariAsSeenByBea));
        Views.click(decor(chat), ariAsSeenByBea);
        Intent toRoom = shadowOf(chat).getNextStartedActivity();
        Activity br = Robolectric.buildActivity(RoomActivity.class, toRoom).setup().get();
        Relay.until(() -> Views.shows(decor(br), "hello Bea"));
        assertTrue(Views.shows(decor(br), ariAsSeenByBea));
    }

    /**
     * A group chat made through the dialog's positive button is saved in the background; the
     * latest dialog then shows a share QR whose parsed key matches the saved channel.
     */
    @Test public void chatListsGroupChatsAndImportTakesOnlyGoodChatKeys() throws Exception {
        Activity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
        Views.click(decor(chat), "New group chat");
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        Views.input(d.getWindow().getDecorView(), 0).setText("Crew");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Relay.until(() -> Profile.chatChannels(ctx).length() == 1);
        JSONObject joined = Profile.chatChannels(ctx).getJSONObject(0);
        assertEquals("Crew", joined.getString("name"));
        String shared = Qr.decodeShown(dialogView());
        assertEquals(joined.getString("key"), ChatActivity.parseChatKey(shared).getString("key"));
        assertTrue(Views.shows(decor(chat), "Crew"));

        // On a fresh phone a key of "short" is refused both by parseChatKey and by import, leaving
        // zero chat channels; the real share QR then imports.
        Phones.fresh(ctx);
        assertNull(ChatActivity.parseChatKey("{\"app\":\"control-chat\",\"name\":\"x\",\"key\":\"short\"}"));
        Activity imp = Robolectric.buildActivity(ImportActivity.class).setup().get();
        Views.click(decor(imp), "Scan a QR code");
        Intent scan = shadowOf(imp).getNextStartedActivityForResult().intent;
        shadowOf(imp).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("qr_text",
                "{\"app\":\"control-chat\",\"name\":\"Bad\",\"key\":\"short\"}"));
        assertEquals(0, Profile.chatChannels(ctx).length());
        shadowOf(imp).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("qr_text", shared));
        assertEquals("Crew", Profile.chatChannels(ctx).getJSONObject(0).getString("name"));
        assertTrue(Views.shows(decor(imp), "Chat key saved"));
    }

    @Test public void settingsProfileShowsFingerprintSavesNameAndOpensScreens() throws Exception {
        Activity a = Robolectric.buildActivity(SettingsProfileActivity.class).setup().get();
        assertTrue(Views.shows(decor(a), Profile.relayShortFingerprint(ctx)));
        // The entered name has surrounding spaces; Save must store it trimmed.
        Views.input(decor(a), 0).setText("  Gus ");
        Views.click(decor(a), "Save");
        assertEquals("Gus", Profile.displayName(ctx));
        String[][] opens = {{"Contacts", ContactsActivity.class.getName()},
                {"Export profile (encrypted)", TransferActivity.class.getName()},
                {"Import profile", ImportActivity.class.getName()}};
        // Each button is checked in turn; getNextStartedActivity takes the started intent off the
        // queue, so each click is compared with its own screen.
        for (String[] o : opens) {
            Views.click(decor(a), o[0]);
            assertEquals(o[1], shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test public void aNonMemberIsToldAndTheRoomStaysUsable() throws Exception {
        String key = Profile.newChannelKey();
        String channel = RelayIds.chatChannelId(key);
        Activity owner = Robolectric.buildActivity(RoomActivity.class, room(channel, key)).setup().get();
        Views.input(decor(owner), 0).setText("first");
        Relay.until(() -> Views.shows(decor(owner), "relay connected"));
        Views.click(decor(owner), "Send");
        Relay.until(() -> relay.ciphertexts(channel).size() == 1
                && Views.input(decor(owner), 0).getText().length() == 0);
        // After the relay forgets this key, a send must lead the client to register again and
        // reconnect.
        relay.forget(Profile.relayPub(ctx));
        Views.input(decor(owner), 0).setText("after the relay forgot me");
        Views.click(decor(owner), "Send");
        Relay.until(() -> relay.isRegistered(Profile.relayPub(ctx))
                && Views.shows(decor(owner), "relay connected"));
        // No new text is typed: this Send relies on the earlier text still being in the box, and
        // it becomes the second stored message.
        Views.click(decor(owner), "Send");
        Relay.until(() -> relay.ciphertexts(channel).size() == 2);

        // A fresh identity holds the key but is not a member: it is told so, its send stores
        // nothing, the count stays 2 and the room stays open.
        Phones.fresh(ctx);
        Activity outsider = Robolectric.buildActivity(RoomActivity.class, room(channel, key)).setup().get();
        Relay.until(() -> Views.shows(decor(outsider), "not a member"));
        Views.input(decor(outsider), 0).setText("let me in");
        Views.click(decor(outsider), "Send");
        Relay.until(() -> Views.shows(decor(outsider), "not a member"));
        assertEquals(2, relay.ciphertexts(channel).size());
        assertFalse(outsider.isFinishing());
    }

    /**
     * Builds the intent RoomActivity reads: channel id, channel key and the display name "Crew".
     */
    private Intent room(String channel, String key) {
        return new Intent(ctx, RoomActivity.class).putExtra("channelId", channel)
                .putExtra("channelKey", key).putExtra("name", "Crew");
    }
}
