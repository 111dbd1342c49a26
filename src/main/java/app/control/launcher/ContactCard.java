package app.control.launcher;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

/** The contact card: Control's relay identity as a QR payload.
 *  Scanning someone's card gives you their relay public key and a DM key,
 *  filed against their name in the profile's contacts. */
public final class ContactCard {
    /**
     * Value the "app" field must hold; parse rejects any JSON without it.
     */
    public static final String MARKER = "control-contact";
    public static final int VERSION = 2;

    private ContactCard() {}

    /** My card, built live from the profile (also used for self-display). */
    public static String myPayload(Context context) {
        try {
            JSONObject card = new JSONObject();
            card.put("app", MARKER);
            card.put("v", VERSION);
            card.put("name", Profile.displayName(context));
            card.put("pub", Profile.relayPub(context));
            card.put("dm", Profile.cardDmKey(context));
            return card.toString();
        } catch (Exception e) {
            // Any failure yields an empty string, never null, and that string still goes to the QR
            // renderer.
            return "";
        }
    }

    /**
     * Null for null input, malformed JSON, or a missing or different marker. The "v" field is not
     * checked, so a card of any version with the marker passes.
     */
    public static JSONObject parse(String raw) {
        if (raw == null) return null;
        try {
            JSONObject card = new JSONObject(raw);
            if (!MARKER.equals(card.optString("app"))) return null;
            return card;
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isCard(String raw) {
        return parse(raw) != null;
    }

    /** File a scanned card into the contacts, merging onto an existing
     *  contact by relay key or name. Returns a human line for the toast. */
    public static String apply(Context context, JSONObject card) {
        String name = card.optString("name", "").trim();
        String relayPub = card.optString("pub", "").trim();
        String dmKey = card.optString("dm", "").trim();
        String matrixId = card.optString("matrixId", "").trim();
        // A card carrying only a DM key or a matrix id is refused, because there is nothing to
        // match or file it under.
        if (name.isEmpty() && relayPub.isEmpty()) return "That contact card has no name or key on it.";
        try {
            JSONArray contacts = Profile.contacts(context);
            int match = -1;
            // Match by relay key when the card has one. Fall back to a case-insensitive name match
            // only when it has none. A keyed card whose name matches a contact with a different
            // key becomes a new contact.
            for (int i = 0; i < contacts.length(); i++) {
                JSONObject c = contacts.getJSONObject(i);
                if ((!relayPub.isEmpty() && relayPub.equals(c.optString("relayKey", "")))
                        || (relayPub.isEmpty() && !name.isEmpty() && name.equalsIgnoreCase(c.optString("name", "")))) {
                    match = i;
                    break;
                }
            }
            JSONObject contact;
            if (match >= 0) {
                contact = contacts.getJSONObject(match);
            } else {
                // A new contact gets every field the edit screen reads, empty.
                contact = new JSONObject();
                contact.put("name", name.isEmpty() ? "Unnamed" : name);
                contact.put("phone", "");
                contact.put("email", "");
                contact.put("meshKey", "");
                contact.put("notes", "");
                contact.put("controller", false);
                contacts.put(contact);
            }
            // Card values overwrite name and relay key, but an empty card field never clears a
            // stored one.
            if (!name.isEmpty()) contact.put("name", name);
            if (!relayPub.isEmpty()) contact.put("relayKey", relayPub);
            if (!matrixId.isEmpty() && contact.optString("matrixId", "").isEmpty()) contact.put("matrixId", matrixId);
            // Existing DM key wins over the one on the card.
            boolean newDm = !dmKey.isEmpty() && contact.optString("dmKey", "").isEmpty();
            if (newDm) contact.put("dmKey", dmKey);
            Profile.saveContacts(context, contacts);
            String shown = contact.optString("name", "Contact");
            if (relayPub.isEmpty()) {
                return shown + " saved — that card predates relay keys, so there's no relay key yet. "
                        + "Re-exchange a card from their current app to message them here.";
            }
            return shown + " saved with their relay key" + (newDm ? " and a DM key — you can message them from Chat." : ".");
        } catch (Exception e) {
            return "That contact card couldn't be filed.";
        }
    }

    /** The contact object matching a relay key, or null. */
    public static JSONObject byRelayKey(Context context, String relayPub) {
        // Empty keys never match, so contacts stored without a relay key are not returned.
        if (relayPub == null || relayPub.isEmpty()) return null;
        for (JSONObject c : Profile.contactList(context)) {
            if (relayPub.equals(c.optString("relayKey", ""))) return c;
        }
        return null;
    }

    /** Display name for a relay sender: contact name, else a short key tag. */
    public static String senderName(Context context, String relayPub) {
        JSONObject c = byRelayKey(context, relayPub);
        if (c != null) {
            String name = c.optString("name", "");
            if (!name.isEmpty()) return name;
        }
        // Also reached for a null or undecodable key.
        try {
            return "Key " + RelayKeys.fingerprint(RelayKeys.b64UrlDecode(relayPub));
        } catch (Exception e) {
            return "Someone";
        }
    }
}
