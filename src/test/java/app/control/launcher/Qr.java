/*
 * Reads back the QR code a screen draws: decodeShown searches a view tree for the first ImageView
 * holding a BitmapDrawable, and decode hands that bitmap's pixels to the ZXing QR reader and
 * returns the encoded text.
 */
package app.control.launcher;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/** Test helper: reads back the QR codes the screens show. */
final class Qr {
    private Qr() {}

    static String decode(Bitmap b) throws Exception {
        int w = b.getWidth(), h = b.getHeight();
        int[] px = new int[w * h];
        // Copies the pixels row by row with a stride of w, the packed ARGB layout that
        // RGBLuminanceSource reads.
        b.getPixels(px, 0, w, 0, 0, w, h);
        java.util.Map<DecodeHintType, Object> hints = new java.util.EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.PURE_BARCODE, Boolean.TRUE);   // a rendered code, not a photo
        // When no code is found in the bitmap, decode throws, so a test fails rather than getting
        // null back.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(w, h, px))), hints).getText();
    }

    /** The first ImageView with a bitmap under root, decoded. */
    static String decodeShown(View root) throws Exception {
        Bitmap b = firstBitmap(root);
        if (b == null) throw new AssertionError("no QR shown");
        return decode(b);
    }

    private static Bitmap firstBitmap(View v) {
        // The search is depth first in child order, so the earliest matching view wins; an
        // ImageView whose drawable is not a BitmapDrawable is passed over.
        if (v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable)
            return ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Bitmap b = firstBitmap(((ViewGroup) v).getChildAt(i));
                if (b != null) return b;
            }
        return null;
    }
}
