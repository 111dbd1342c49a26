package app.control.launcher;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The look every screen shares: the dark-green palette and small builders for text, buttons,
 * inputs and layouts, so screens are written in code with no layout files.
 */
public final class Ui {
    public static final int BG = 0xFF101613;
    public static final int SURFACE = 0xFF171E1A;
    public static final int SURFACE2 = 0xFF1F2823;
    public static final int PANEL = 0xFF141B17;
    public static final int TEXT = 0xFFE8EDE9;
    public static final int DIM = 0xFF93A399;
    public static final int ACCENT = 0xFF4ADE80;
    /** Text drawn on an ACCENT fill. */
    public static final int ACCENT_INK = 0xFF06240F;
    public static final int LINE = 0xFF2A332D;
    public static final int DOT_LINE = 0xFF3D4A42;
    /** Warnings: the tuner needle, missing keys. */
    public static final int SIGNAL = 0xFFFBBF24;
    public static final int PTT_BG = 0xFF1A2A20;
    public static final int PTT_LINE = 0xFF2F6B45;

    private Ui() {}

    public static int dp(Context ctx, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                ctx.getResources().getDisplayMetrics()));
    }

    /** Full width, wrapped height, with margins in dp. */
    public static LinearLayout.LayoutParams wrap(int l, int t, int r, int b, Context ctx) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(dp(ctx, l), dp(ctx, t), dp(ctx, r), dp(ctx, b));
        return lp;
    }

    public static TextView text(Context ctx, CharSequence s, int sp, int color) {
        TextView t = new TextView(ctx);
        t.setText(s);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTextColor(color);
        return t;
    }

    public static TextView body(Context ctx, CharSequence s) {
        TextView t = text(ctx, s, 15, TEXT);
        t.setLineSpacing(0, 1.2f);
        t.setPadding(0, dp(ctx, 6), 0, dp(ctx, 6));
        return t;
    }

    public static TextView screenTitle(Context ctx, CharSequence s) {
        TextView t = text(ctx, s == null ? "" : s, 26, TEXT);
        t.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        t.setPadding(0, 0, 0, dp(ctx, 12));
        return t;
    }

    /** A small capitalised label above a group of rows. */
    public static TextView sectionLabel(Context ctx, CharSequence s) {
        TextView t = text(ctx, s, 12, DIM);
        t.setAllCaps(true);
        t.setLetterSpacing(0.08f);
        t.setPadding(0, dp(ctx, 20), 0, dp(ctx, 6));
        return t;
    }

    /** A heading for a part of a screen, in the accent colour. */
    public static TextView section(Context ctx, CharSequence s) {
        TextView t = text(ctx, s, 13, ACCENT);
        t.setAllCaps(true);
        t.setLetterSpacing(0.08f);
        t.setPadding(0, dp(ctx, 22), 0, dp(ctx, 6));
        return t;
    }

    public static Button button(Context ctx, CharSequence s, boolean primary) {
        Button b = new Button(ctx);
        b.setText(s);
        b.setAllCaps(false);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        b.setTextColor(primary ? ACCENT_INK : TEXT);
        b.setBackground(primary ? rounded(ctx, ACCENT, 12) : roundedStroke(ctx, SURFACE, 12, LINE));
        b.setPadding(dp(ctx, 16), dp(ctx, 12), dp(ctx, 16), dp(ctx, 12));
        return b;
    }

    public static Button smallButton(Context ctx, CharSequence s) {
        Button b = new Button(ctx);
        b.setText(s);
        b.setAllCaps(false);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        b.setTextColor(ACCENT);
        b.setBackground(roundedStroke(ctx, SURFACE, 999, LINE));
        b.setMinHeight(0);
        b.setMinimumHeight(0);
        b.setPadding(dp(ctx, 12), dp(ctx, 6), dp(ctx, 12), dp(ctx, 6));
        return b;
    }

    public static LinearLayout column(Context ctx) {
        LinearLayout l = new LinearLayout(ctx);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    public static LinearLayout row(Context ctx) {
        LinearLayout l = new LinearLayout(ctx);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    public static EditText input(Context ctx, CharSequence hint) {
        EditText e = new EditText(ctx);
        e.setHint(hint);
        e.setSingleLine(true);
        e.setInputType(InputType.TYPE_CLASS_TEXT);
        e.setTextColor(TEXT);
        e.setHintTextColor(DIM);
        e.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        e.setBackground(roundedStroke(ctx, SURFACE, 10, LINE));
        e.setPadding(dp(ctx, 14), dp(ctx, 10), dp(ctx, 14), dp(ctx, 10));
        return e;
    }

    /** Big thin numerals: the clock, the channel number. */
    public static void display(TextView t) {
        t.setTypeface(Typeface.create("sans-serif-thin", Typeface.NORMAL));
        t.setIncludeFontPadding(false);
    }

    public static Drawable rounded(Context ctx, int color, int radiusDp) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(ctx, radiusDp));
        return d;
    }

    public static Drawable roundedStroke(Context ctx, int fill, int radiusDp, int strokeColor) {
        GradientDrawable d = (GradientDrawable) rounded(ctx, fill, radiusDp);
        d.setStroke(Math.max(1, dp(ctx, 1)), strokeColor);
        return d;
    }
}
