/*
 * Draws a horizontal tape of channels scrolled by offsetPx under a fixed center needle and turns
 * drags into channel changes. Offset and channel are tied by offset = (channel - 1) * spacingPx,
 * and nearestChannel rounds the other way. A drag moves the offset directly, firing a haptic tick
 * and onPreview whenever the nearest channel changes; release glides to the snapped offset and
 * fires onSettled only if the channel changed. tuneTo sets the channel from code, and a Handler
 * drives the glide frames on the thread that built the view.
 */
package app.control.launcher;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Locale;

/**
 * The walkie tuner: a horizontally draggable tape measure of fifty channels
 * under a fixed center needle, plus programmatic tuning via tuneTo(). Snapping,
 * haptic ticks and the settle animation make it feel like turning a dial.
 */
public class TunerView extends View {

    public interface OnTuneListener {
        /** Channel now under the needle while dragging (preview, not committed). */
        void onPreview(int channel);
        /** Needle settled on a channel — commit it. */
        void onSettled(int channel);
    }

    /**
     * With a frame every 16 ms, a glide spans about nine frames.
     */
    private static final long ANIM_MS = 140;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Handler animator = new Handler();

    private float spacingPx;     // px per channel at rest
    private float offsetPx;      // px offset so that (channel-1)*spacingPx sits at center
    /**
     * The committed channel; it changes only in tuneTo and on touch release, never mid-drag.
     */
    private int current = 1;
    /**
     * Remembers the last channel that ticked so a drag fires once per channel crossed, not once
     * per move event.
     */
    private int lastTickChannel;

    private boolean dragging;
    private float downX, startOffset;
    private float animFrom, animTo;
    private long animStart;

    private OnTuneListener listener;

    public TunerView(Context c) { super(c); init(c); }
    public TunerView(Context c, AttributeSet a) { super(c, a); init(c); }

    private void init(Context c) {
        spacingPx = Ui.dp(c, 26);
        offsetPx = 0; // channel 1 under the needle
        lastTickChannel = current;
    }

    public void setOnTuneListener(OnTuneListener l) { listener = l; }

    public int getChannel() { return current; }

    public void tuneTo(int channel, boolean animate) {
        channel = clamp(channel);
        // current is updated immediately even when animating, so getChannel reports the target
        // during the glide.
        float target = (channel - 1) * spacingPx;
        if (animate) startGlide(target);
        else { animator.removeCallbacksAndMessages(null); offsetPx = target; invalidate(); }
        if (channel != current) {
            current = channel;
            // Code-driven tuning fires both callbacks together, and neither fires when the channel
            // is unchanged.
            if (listener != null) { listener.onPreview(channel); listener.onSettled(channel); }
        }
    }

    private int clamp(int ch) { return Math.max(1, Math.min(Profile.BANK_SIZE, ch)); }

    private int nearestChannel() {
        // Example with a 26 px spacing: offset 40 gives 40 / 26 = 1.54, which rounds to 2, so
        // channel 3 is nearest.
        int idx = Math.round(offsetPx / spacingPx);
        return clamp(idx + 1);
    }

    @Override
    protected void onDraw(Canvas cvs) {
        super.onDraw(cvs);
        int w = getWidth(), h = getHeight();
        float cx = w / 2f, baseY = h * 0.68f;

        // Dial face.
        paint.setColor(Ui.PANEL);
        cvs.drawRect(0, h * 0.18f, w, h * 0.92f, paint);

        // Ticks + labels (only draw what is on screen).
        int first = 1, last = Profile.BANK_SIZE;
        for (int ch = first; ch <= last; ch++) {
            // Channel ch sits under the needle exactly when (ch - 1) * spacingPx equals offsetPx.
            float x = cx + (ch - 1) * spacingPx - offsetPx;
            // A one-spacing margin keeps ticks and labels drawn while they are partly off the
            // edge.
            if (x < -spacingPx || x > w + spacingPx) continue;
            boolean major = (ch % 5 == 0) || ch == 1;
            paint.setColor(ch == nearestChannel() ? Ui.ACCENT : Ui.DIM);
            paint.setStrokeWidth(Ui.dp(getContext(), major ? 2 : 1));
            cvs.drawLine(x, baseY - Ui.dp(getContext(), major ? 20 : 12), x, baseY, paint);
            if (major || ch == nearestChannel()) {
                paint.setTextSize(Ui.dp(getContext(), 11));
                paint.setTextAlign(Paint.Align.CENTER);
                cvs.drawText(String.valueOf(ch), x, baseY + Ui.dp(getContext(), 15), paint);
            }
        }

        // Fixed needle.
        paint.setColor(Ui.SIGNAL);
        paint.setStrokeWidth(Ui.dp(getContext(), 3));
        cvs.drawLine(cx, h * 0.10f, cx, h * 0.95f, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                animator.removeCallbacksAndMessages(null);
                dragging = true;
                downX = e.getX();
                startOffset = offsetPx;
                lastTickChannel = nearestChannel();
                // Stops a parent from taking over the horizontal drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) return true;
                // Moving the finger left raises the offset and brings higher channels to the
                // needle; clamping keeps channel 1 through the last bank channel reachable.
                offsetPx = clampOffset(startOffset + (downX - e.getX()));
                int ch = nearestChannel();
                if (ch != lastTickChannel) {
                    lastTickChannel = ch;
                    tick();
                    if (listener != null) listener.onPreview(ch);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                // Release and cancel both snap to the nearest channel.
                int settle = nearestChannel();
                startGlide((settle - 1) * spacingPx);
                if (settle != current) { current = settle; if (listener != null) listener.onSettled(settle); }
                return true;
        }
        return super.onTouchEvent(e);
    }

    private float clampOffset(float o) {
        float min = 0, max = (Profile.BANK_SIZE - 1) * spacingPx;
        return Math.max(min, Math.min(max, o));
    }

    private void startGlide(float target) {
        animFrom = offsetPx;
        animTo = target;
        animStart = System.currentTimeMillis();
        animator.removeCallbacksAndMessages(null);
        animator.post(new Runnable() {
            @Override public void run() {
                // t runs from 0 to 1 over ANIM_MS; at t = 0.5 the eased value is 1 - 0.25 = 0.75,
                // so three quarters of the distance is covered by half time.
                float t = Math.min(1f, (System.currentTimeMillis() - animStart) / (float) ANIM_MS);
                float eased = 1f - (1f - t) * (1f - t); // ease-out quad
                offsetPx = animFrom + (animTo - animFrom) * eased;
                invalidate();
                // The last frame runs with t = 1, leaving offsetPx exactly at animTo.
                if (t < 1f) animator.postDelayed(this, 16);
            }
        });
    }

    private void tick() {
        try {
            Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null && v.hasVibrator()) {
                // A 12 ms pulse at amplitude 60 on the 1 to 255 scale; any exception is swallowed
                // so haptics can never interrupt tuning.
                v.vibrate(VibrationEffect.createOneShot(12, 60));
            }
        } catch (Exception ignored) {}
    }

    /** Human-readable frequency for a channel (display only). */
    public static double frequencyMHz(int channel) {
        // Channels 1-7 from 462.5625, 8-14 from 467.5625, 15-22 from 462.5500, the rest from 462.7500, 25 kHz apart.
        if (channel >= 1 && channel <= 7) return 462.5625 + (channel - 1) * 0.025;
        // Example: channel 10 gives 467.5625 + 2 * 0.025 = 467.6125.
        if (channel >= 8 && channel <= 14) return 467.5625 + (channel - 8) * 0.025;
        if (channel >= 15 && channel <= 22) return 462.5500 + (channel - 15) * 0.025;
        // Every channel outside 1 to 22, including values below 1, lands here; channel 23 gives
        // 462.7500.
        return 462.75 + (channel - 23) * 0.025;
    }

    public static String frequencyText(int channel) {
        // Locale.US keeps a dot as the decimal mark; channel 1 shows as "462.5625 MHz".
        return String.format(Locale.US, "%.4f MHz", frequencyMHz(channel));
    }
}
