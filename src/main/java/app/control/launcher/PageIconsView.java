/*
 * Shows a strip of four page icons and reports taps on them. onDraw splits the width into equal
 * slots and draws each glyph through PageGlyphs.draw, colouring it by the active slot or, for
 * Apps, by the raised flag. The owner sets both through setters that redraw only on a change.
 * Touch handling claims the ACTION_DOWN so that the ACTION_UP reaches it, then maps the up
 * position to a slot for the listener.
 */
package app.control.launcher;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

/**
 * A row of page glyphs in equal slots: Browser, Home, Walkie and Apps.
 * The active slot is drawn in the accent colour; Apps carries a small
 * upward arrow and turns accent while raised. Tapping a slot reports it
 * to the listener.
 */
public class PageIconsView extends View {

    public interface Listener {
        void onPageIcon(int slot);
    }

    /** Glyph drawn in each slot, left to right. */
    private static final int[] GLYPHS = {
            PageGlyphs.BROWSER, PageGlyphs.HOME, PageGlyphs.WALKIE, PageGlyphs.APPS};
    /**
     * Must equal the index of PageGlyphs.APPS in GLYPHS, since drawing and highlighting both key
     * on it.
     */
    public static final int SLOT_APPS = 3;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Listener listener;
    /**
     * Starts at 1, the Home slot.
     */
    private int active = 1;
    private boolean appsRaised;

    public PageIconsView(Context context) {
        super(context);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        fillPaint.setStyle(Paint.Style.FILL);
        setContentDescription("Pages: Browser, Home, Walkie — and Apps, which rises from the bottom");
    }

    public void setListener(Listener listener) { this.listener = listener; }

    /** The slot drawn in the accent colour. */
    public void setActive(int slot) {
        if (slot != active) { active = slot; invalidate(); }
    }

    /** Apps is drawn in the accent colour while raised. */
    public void setAppsRaised(boolean raised) {
        if (raised != appsRaised) { appsRaised = raised; invalidate(); }
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        // Width is taken from the spec whatever its mode, while height is always 26 dp.
        setMeasuredDimension(MeasureSpec.getSize(widthSpec), Ui.dp(getContext(), 26));
    }

    @Override protected void onDraw(Canvas canvas) {
        int count = GLYPHS.length;
        float slotWidth = (float) getWidth() / count;
        float size = Ui.dp(getContext(), 12);
        // Stroke is 11% of the glyph size, with a floor of 1.4 px for low-density screens.
        paint.setStrokeWidth(Math.max(1.4f, size * 0.11f));
        for (int slot = 0; slot < count; slot++) {
            float cx = slotWidth * (slot + 0.5f);
            float cy = getHeight() / 2f;
            // The Apps slot ignores active entirely, so setActive(3) never lights it; only
            // setAppsRaised does.
            boolean hot = (slot == SLOT_APPS) ? appsRaised : (slot == active);
            paint.setColor(hot ? Ui.ACCENT : Ui.DIM);
            PageGlyphs.draw(canvas, GLYPHS[slot], cx, cy, size, paint);
            if (slot == SLOT_APPS) {
                // Small filled arrow above the Apps glyph.
                float half = Ui.dp(getContext(), 3.2f);
                // The arrow's tip sits 4.5 dp above the glyph square's top edge, with its 6.4 dp
                // wide base 3 dp lower.
                float tipY = cy - size / 2f - Ui.dp(getContext(), 4.5f);
                Path chevron = new Path();
                chevron.moveTo(cx - half, tipY + Ui.dp(getContext(), 3));
                chevron.lineTo(cx, tipY);
                chevron.lineTo(cx + half, tipY + Ui.dp(getContext(), 3));
                chevron.close();
                fillPaint.setColor(hot ? Ui.ACCENT : Ui.DIM);
                canvas.drawPath(chevron, fillPaint);
            }
        }
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP && listener != null) {
            // Truncating x over the slot width picks the slot, e.g. width 400 and x 250 give
            // 250/100 = slot 2. The clamp keeps lifts outside the view, with negative x or x at or
            // past the width, on the end slots.
            int slot = (int) (event.getX() / ((float) getWidth() / GLYPHS.length));
            slot = Math.max(0, Math.min(GLYPHS.length - 1, slot));
            listener.onPageIcon(slot);
            return true;
        }
        // Returning true on ACTION_DOWN is what delivers the later ACTION_UP here. With no
        // listener set, ACTION_UP falls through to the View default.
        return event.getActionMasked() == MotionEvent.ACTION_DOWN
                || super.onTouchEvent(event);
    }
}
