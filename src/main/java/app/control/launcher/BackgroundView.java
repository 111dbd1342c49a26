/*
 * Paints the profile's background on each frame and keeps one decoded photo bitmap cached between
 * frames. refresh builds a key from the type, the value and the photo file's modification time,
 * and reloads the bitmap only when that key changes. onSizeChanged clears the key so the photo is
 * reloaded for the real size. onDraw reads the type through effectiveType, so a photo choice with
 * no file on this device draws the saved color path instead.
 */
package app.control.launcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;

/**
 * Renders the profile's home-screen background: a solid color, a
 * named gradient, or the copied photo, then the readability dim
 * scrim over it.
 */
public class BackgroundView extends View {

    private final Paint paint = new Paint();
    private Bitmap photo;
    /**
     * The key of the last load; an empty string forces the next refresh to reload.
     */
    private String loadedFor = "";

    public BackgroundView(Context c) {
        super(c);
    }

    public void refresh() {
        // The file time is part of the key, so a newly copied photo reloads even though the type
        // and value are unchanged.
        String key = Backgrounds.type(getContext()) + "|"
                + Backgrounds.value(getContext()) + "|"
                + (Backgrounds.photoPresent(getContext())
                    ? Backgrounds.photoFile(getContext()).lastModified() : 0);
        if (key.equals(loadedFor)) {
            return;
        }
        loadedFor = key;
        photo = null;
        if (Backgrounds.TYPE_PHOTO.equals(Backgrounds.effectiveType(getContext()))) {
            // Before layout the size is 0; clamping to 1 gives loadPhoto a positive target. That
            // yields a heavily sampled bitmap, which onSizeChanged replaces once the real size is
            // known.
            int w = Math.max(1, getWidth());
            int h = Math.max(1, getHeight());
            photo = Backgrounds.loadPhoto(getContext(), w, h);
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Clearing the key stops refresh from returning early, so the photo is decoded again for
        // the new size.
        loadedFor = "";
        refresh();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        if (w == 0 || h == 0) {
            return;
        }
        String type = Backgrounds.effectiveType(getContext());
        // Full opacity for the art: the last frame's scrim left its alpha on the shared paint.
        paint.setAlpha(255);
        if (Backgrounds.TYPE_PHOTO.equals(type)) {
            // Covers a photo that refresh did not load, decoding it here at the drawn size.
            if (photo == null) {
                photo = Backgrounds.loadPhoto(getContext(), w, h);
            }
            if (photo != null) {
                // center-crop the photo to the view
                float scale = Math.max(w / (float) photo.getWidth(),
                        h / (float) photo.getHeight());
                float dw = photo.getWidth() * scale;
                float dh = photo.getHeight() * scale;
                paint.setShader(null);
                canvas.save();
                canvas.translate((w - dw) / 2f, (h - dh) / 2f);
                canvas.scale(scale, scale);
                canvas.drawBitmap(photo, 0, 0, paint);
                canvas.restore();
            } else {
                paint.setShader(null);
                paint.setColor(Ui.BG);
                canvas.drawRect(0, 0, w, h, paint);
            }
        } else if (Backgrounds.TYPE_GRADIENT.equals(type)) {
            int[] cols = Backgrounds.gradientColors(Backgrounds.value(getContext()));
            if (cols != null) {
                paint.setShader(new LinearGradient(0, 0, 0, h,
                        cols[0], cols[1], Shader.TileMode.CLAMP));
            } else {
                paint.setShader(null);
                paint.setColor(Ui.BG);
            }
            canvas.drawRect(0, 0, w, h, paint);
            paint.setShader(null);
        } else {
            paint.setShader(null);
            paint.setColor(Backgrounds.colorOf(Backgrounds.value(getContext()), Ui.BG));
            canvas.drawRect(0, 0, w, h, paint);
        }
        int scrim = Backgrounds.scrim(getContext());
        if (scrim > 0) {
            paint.setShader(null);
            // The dim percent becomes the alpha byte of black. For 40, 40*255/100 is 102, giving
            // 0x66000000; the maximum of 70 gives alpha 178.
            paint.setColor((scrim * 255 / 100) << 24);
            canvas.drawRect(0, 0, w, h, paint);
        }
    }
}
