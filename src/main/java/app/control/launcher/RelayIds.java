package app.control.launcher;

/**
 * Channel-id derivation. The same key (+ wire number) always derives the same id.
 */
public final class RelayIds {
  private RelayIds() {}

  /**
   * "open:{n}" for a non-private walkie channel, or "priv:{n}:{fp}" keyed by the
   * invite; null if the invite key is invalid.
   */
  public static String walkieChannelId(int n, boolean isPrivate, String invite) {
    // An open id depends only on n; the invite is ignored.
    if (!isPrivate) return "open:" + n;
    byte[] key = decodeKey(invite);
    if (key == null) return null;
    // The same key and n give the same id on every device, so all holders of the invite meet on
    // one channel.
    return "priv:" + n + ":" + RelayKeys.fingerprint(key);
  }

  /** "chat:{fp}" for the message group keyed by this invite key, or null if bad. */
  public static String chatChannelId(String invite) {
    byte[] key = decodeKey(invite);
    return key == null ? null : "chat:" + RelayKeys.fingerprint(key);
  }

  /** "dm:{fp}" for the given pair key, or null if bad. */
  public static String dmChannelId(String pairInvite) {
    byte[] key = decodeKey(pairInvite);
    return key == null ? null : "dm:" + RelayKeys.fingerprint(key);
  }

  /**
   * The wire number for a group: the second {@code ':'}-separated part of its id,
   * falling back to the given value.
   */
  public static int wireNumber(int fallback, String idString) {
    if (idString == null || idString.isEmpty()) return fallback;
    // "priv:3:fp" gives 3 and "open:7" gives 7. For "chat:fp" parsing fails, so the fallback is
    // returned.
    String[] parts = idString.split(":");
    if (parts.length >= 2) {
      try {
        return Integer.parseInt(parts[1]);
      } catch (Exception e) {
        return fallback;
      }
    }
    return fallback;
  }

  /** Standard-base64 → 32 raw key bytes, or null if it isn't a valid key. */
  public static byte[] decodeKey(String b64) {
    if (b64 == null || b64.isEmpty()) return null;
    try {
      // Surrounding whitespace is trimmed before decoding.
      byte[] d = RelayKeys.b64StdDecode(b64.trim());
      // Only exactly 32 decoded bytes count as a key; any other length gives null.
      return d.length == 32 ? d : null;
    } catch (Exception e) {
      return null;
    }
  }
}
