/*
 * Parses JSON text by recursive descent over one string with a cursor i. parse creates an
 * instance, and value() dispatches on the next character and calls string(), ws(), peek() and
 * expect(), each of which advances i. The static getters then read the result defensively, mapping
 * missing or mistyped fields to empty collections, empty strings, false or a given default.
 */
package app.control.launcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A small JSON reader for relay answers, free of Android so RelayCore stays plain Java. Objects
 * become Maps, arrays Lists, numbers Long or Double; the getters never return null.
 */
public final class RelayJson {
  /**
   * Source text and read position; each parse uses its own instance, so no state is shared between
   * calls.
   */
  private final String s;
  private int i;

  private RelayJson(String s) { this.s = s; }

  /** Parse one JSON value; throws IllegalArgumentException on malformed text. */
  public static Object parse(String text) {
    RelayJson p = new RelayJson(text);
    Object v = p.value();
    p.ws();
    // Anything other than whitespace after the first value is an error, for example "{} x".
    if (p.i != p.s.length()) throw p.fail("trailing text");
    return v;
  }

  @SuppressWarnings("unchecked")
  public static Map<String, Object> obj(Object o) {
    return o instanceof Map ? (Map<String, Object>) o : Collections.<String, Object>emptyMap();
  }

  @SuppressWarnings("unchecked")
  public static List<Object> arr(Object o) {
    return o instanceof List ? (List<Object>) o : Collections.emptyList();
  }

  public static String str(Map<String, Object> m, String key) {
    Object v = m.get(key);
    // A missing key or JSON null gives ""; non-strings are converted with String.valueOf, so 5
    // becomes "5".
    return v == null ? "" : String.valueOf(v);
  }

  public static boolean bool(Map<String, Object> m, String key) {
    // Only a JSON true counts; the string "true" reads as false.
    return Boolean.TRUE.equals(m.get(key));
  }

  public static long lng(Map<String, Object> m, String key, long dflt) {
    Object v = m.get(key);
    // Doubles are truncated by longValue, so 2.9 reads as 2; non-numbers fall back to dflt.
    return v instanceof Number ? ((Number) v).longValue() : dflt;
  }

  private Object value() {
    ws();
    if (i >= s.length()) throw fail("unexpected end");
    char c = s.charAt(i);
    if (c == '{') {
      i++;
      Map<String, Object> m = new LinkedHashMap<>();
      ws();
      // peek consumes the closing brace, so {} returns an empty map.
      if (peek('}')) return m;
      do {
        ws();
        if (i >= s.length() || s.charAt(i) != '"') throw fail("expected key");
        String k = string();
        ws();
        expect(':');
        // A repeated key overwrites the earlier value but keeps its first position in the
        // LinkedHashMap.
        m.put(k, value());
        ws();
      } while (peek(','));
      expect('}');
      return m;
    }
    if (c == '[') {
      i++;
      List<Object> l = new ArrayList<>();
      ws();
      if (peek(']')) return l;
      do { l.add(value()); ws(); } while (peek(','));
      expect(']');
      return l;
    }
    if (c == '"') return string();
    if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
    if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
    // Literals match by prefix, so "nullx" reads null and then fails on the trailing text; null is
    // returned as Java null and stored as such in maps and lists.
    if (s.startsWith("null", i)) { i += 4; return null; }
    int start = i;
    while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
    String num = s.substring(start, i);
    if (num.isEmpty()) throw fail("unexpected character");
    try {
      // Plain integers become Long and everything else Double: "12" gives 12L and "1e3" gives
      // 1000.0; an integer beyond long range fails as a bad number.
      if (num.matches("-?\\d+")) return Long.parseLong(num);
      return Double.parseDouble(num);
    } catch (NumberFormatException e) {
      throw fail("bad number");
    }
  }

  private String string() {
    i++; // opening quote
    StringBuilder b = new StringBuilder();
    while (true) {
      if (i >= s.length()) throw fail("unterminated string");
      char c = s.charAt(i++);
      if (c == '"') return b.toString();
      if (c != '\\') { b.append(c); continue; }
      if (i >= s.length()) throw fail("bad escape");
      char e = s.charAt(i++);
      switch (e) {
        case 'n': b.append('\n'); break;
        case 't': b.append('\t'); break;
        case 'r': b.append('\r'); break;
        case 'b': b.append('\b'); break;
        case 'f': b.append('\f'); break;
        case 'u':
          if (i + 4 > s.length()) throw fail("bad escape");
          b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
          i += 4;
          break;
        // Other escapes, such as \" and \\, append the escaped character itself.
        default: b.append(e);
      }
    }
  }

  private void ws() {
    while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
  }

  private boolean peek(char c) {
    if (i < s.length() && s.charAt(i) == c) { i++; return true; }
    return false;
  }

  private void expect(char c) {
    if (!peek(c)) throw fail("expected '" + c + "'");
  }

  /**
   * Returns the exception rather than throwing it, so callers write throw fail(...); the message
   * carries the cursor position.
   */
  private IllegalArgumentException fail(String why) {
    return new IllegalArgumentException(why + " at " + i);
  }
}
