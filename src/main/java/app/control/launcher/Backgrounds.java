package app.control.launcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.File;

import org.json.JSONObject;

/**
 * Home-screen background model: what the profile's background says,
 * the swatch palettes, and the photo file (copied from a picked URI
 * into app-private files). Colors and gradients are stored in the
 * profile; for a photo the profile only remembers the choice — the
 * file stays on this device.
 *
 * Background JSON lives in the profile:
 *   {type: color|gradient|photo, value: name-or-hex, scrim}
 * where scrim is the readability dim over the art (0-70).
 */
public final class Backgrounds {

    public static final String TYPE_COLOR = "color";
    public static final String TYPE_GRADIENT = "gradient";
    public static final String TYPE_PHOTO = "photo";

    public static final String DEFAULT_COLOR = "#0E1116";

    private static final String PHOTO_NAME = "background-photo.jpg";

    private Backgrounds() { }

    // ---------- the saved background ----------

    public static String type(Context ctx) {
        return Profile.background(ctx).optString("type", TYPE_COLOR);
    }

    public static String value(Context ctx) {
        return Profile.background(ctx).optString("value", DEFAULT_COLOR);
    }

    public static int scrim(Context ctx) {
        // Clamped on read, so any stored value outside 0-70 still renders in range.
        return Math.max(0, Math.min(70, Profile.background(ctx).optInt("scrim", 0)));
    }

    public static void save(Context ctx, String type, String value) {
        // Keeps the current scrim; saveScrim below keeps the current type and value.
        Profile.saveBackground(ctx, type, value, scrim(ctx));
    }

    public static void saveScrim(Context ctx, int scrim) {
        Profile.saveBackground(ctx, type(ctx), value(ctx), scrim);
    }

    // ---------- photo file ----------

    public static File photoFile(Context ctx) {
        return new File(ctx.getFilesDir(), PHOTO_NAME);
    }

    public static boolean photoPresent(Context ctx) {
        File f = photoFile(ctx);
        // A zero-length file counts as no photo.
        return f.exists() && f.length() > 0;
    }

    /** Background type actually renderable on THIS device — a photo
     *  choice falls back to the default color when the file isn't
     *  here. */
    public static String effectiveType(Context ctx) {
        String t = type(ctx);
        if (TYPE_PHOTO.equals(t) && !photoPresent(ctx)) {
            return TYPE_COLOR;
        }
        return t;
    }

    // ---------- palettes ----------

    /** Solid-color swatches: {name, hex}. */
    public static final String[][] COLORS = {
        {"Default", "#0E1116"},
        {"Midnight", "#0B1220"},
        {"Slate", "#141C26"},
        {"Deep pine", "#0C1F1A"},
        {"Plum", "#1B1030"},
        {"Wine", "#220F18"},
        {"Espresso", "#201612"},
        {"Charcoal", "#17181C"},
    };

    /** Gradient presets: {name, topHex, bottomHex}. */
    public static final String[][] GRADIENTS = {
        {"Dusk", "#0B1220", "#33224D"},
        {"Pine shade", "#071510", "#14532D"},
        {"Ember", "#160B06", "#4A1F0E"},
        {"Deep water", "#06121C", "#0E3A4D"},
        {"Plum wine", "#150818", "#3D1230"},
        {"Desert night", "#141005", "#4A3418"},
    };

    /**
     * Color.parseColor throws on malformed or null input; the fallback is returned then.
     */
    public static int colorOf(String hex, int fallback) {
        try {
            return Color.parseColor(hex);
        } catch (Exception e) {
            return fallback;
        }
    }

    public static String colorName(String hex) {
        for (String[] c : COLORS) {
            if (c[1].equalsIgnoreCase(hex)) {
                return c[0];
            }
        }
        // A hex not in the palette is shown as the raw hex.
        return hex;
    }

    public static int[] gradientColors(String name) {
        for (String[] g : GRADIENTS) {
            if (g[0].equals(name)) {
                return new int[]{colorOf(g[1], Ui.BG), colorOf(g[2], Ui.BG)};
            }
        }
        // An unknown name gives null; callers fall back to Ui.BG.
        return null;
    }

    /** One-line summary of the background. */
    public static String summary(Context ctx) {
        String t = type(ctx);
        if (TYPE_GRADIENT.equals(t)) {
            return "Gradient · " + value(ctx);
        }
        if (TYPE_PHOTO.equals(t)) {
            return photoPresent(ctx) ? "Photo" + scrimNote(ctx)
                    : "Photo — not on this device (showing default color)";
        }
        return "Solid · " + colorName(value(ctx)) + scrimNote(ctx);
    }

    private static String scrimNote(Context ctx) {
        int s = scrim(ctx);
        return s > 0 ? " · dimmed " + s + "%" : "";
    }

    /** The photo, decoded and downscaled to roughly fit the target. */
    public static Bitmap loadPhoto(Context ctx, int maxW, int maxH) {
        File f = photoFile(ctx);
        // Only existence is checked here; a file that does not decode yields null.
        if (!f.exists()) {
            return null;
        }
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(f.getAbsolutePath(), bounds);
            int sample = 1;
            // Doubles the sample until both sides fit within twice the target. A 1600x1200 file
            // for a 400x800 view stops at 2, giving 800x600.
            while (bounds.outWidth / sample > maxW * 2
                    || bounds.outHeight / sample > maxH * 2) {
                sample *= 2;
            }
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            return BitmapFactory.decodeFile(f.getAbsolutePath(), opts);
        } catch (Exception e) {
            return null;
        }
    }

    public static JSONObject raw(Context ctx) {
        return Profile.background(ctx);
    }
}
