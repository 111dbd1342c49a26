/*
 * Builds a scrollable editor whose top is a fixed-height preview: a BackgroundView under an
 * overlay with a clock, today's date and four page tiles. Every change is written through
 * Backgrounds into the profile, then read back by refreshAll, which rebuilds the color and
 * gradient grids from the saved choice, updates the photo status and asks the preview to reload.
 * Picking a photo opens the system document picker, and the result arrives in onActivityResult.
 * copyPhoto then copies and shrinks the image on a worker thread, and the photo choice is saved
 * back on the UI thread only when that copy succeeds.
 */
package app.control.launcher;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Profile-level home-screen background editor: a live mini-preview
 * with the four default pages floating over it, plus color swatches,
 * gradients, a photo picker (Storage Access Framework URI, copied
 * into app storage), and a readability dim scrim.
 * Saving writes into the profile.
 */
public class BackgroundActivity extends Activity {

    /**
     * Matches the picker result in onActivityResult; results with any other request code are
     * ignored there.
     */
    private static final int REQ_PICK_PHOTO = 7401;

    /**
     * Views that refreshAll and the dim listener update after each change; they are assigned in
     * onCreate, so every helper below assumes onCreate has run.
     */
    private BackgroundView preview;
    private TextView previewClock;
    private SeekBar scrimBar;
    private TextView scrimLabel;
    private TextView photoState;
    private LinearLayout colorGrid;
    private LinearLayout gradientGrid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = Ui.column(this);
        int pad = Ui.dp(this, 16);
        root.setPadding(pad, pad, pad, pad);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);

        root.addView(Ui.screenTitle(this, "Background"));

        // ---- live mini-preview with the 4 default apps floating over ----
        FrameLayout previewBox = new FrameLayout(this);
        preview = new BackgroundView(this);
        previewBox.addView(preview, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        LinearLayout overlay = Ui.column(this);
        overlay.setPadding(pad, Ui.dp(this, 18), pad, Ui.dp(this, 14));
        // Left empty here; refreshAll writes the h:mm time, so the clock only changes when
        // refreshAll runs, not every minute.
        previewClock = Ui.text(this, "", 40, Ui.TEXT);
        overlay.addView(previewClock);
        // The date is formatted once when the screen is created and is not updated afterwards.
        String date = new SimpleDateFormat("EEEE, MMMM d", Locale.getDefault())
                .format(new Date());
        overlay.addView(Ui.text(this, date, 14, Ui.DIM));
        LinearLayout appsRow = Ui.row(this);
        // The icon and label arrays are paired by index, and the loop below runs exactly four
        // times, so both must hold four entries in the same order.
        int[] icons = {PageGlyphs.HOME, PageGlyphs.BROWSER, PageGlyphs.WALKIE, PageGlyphs.APPS};
        String[] labels = {"Home", "Browser", "Walkie", "Apps"};
        for (int i = 0; i < 4; i++) {
            LinearLayout tile = Ui.column(this);
            tile.setGravity(Gravity.CENTER);
            // A translucent fill, alpha 0x33 out of 0xFF, so the chosen background still shows
            // through each tile.
            tile.setBackgroundColor(0x33171C24);
            ImageView icon = new ImageView(this);
            icon.setImageBitmap(glyphBitmap(icons[i]));
            int is = Ui.dp(this, 26);
            tile.addView(icon, new LinearLayout.LayoutParams(is, is));
            TextView lbl = Ui.text(this, labels[i], 10, Ui.TEXT);
            lbl.setGravity(Gravity.CENTER);
            tile.addView(lbl);
            // Width 0 with weight 1 gives each of the four tiles an equal share of the row, less
            // its 3dp side margins.
            LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            tlp.setMargins(Ui.dp(this, 3), Ui.dp(this, 10),
                    Ui.dp(this, 3), 0);
            appsRow.addView(tile, tlp);
        }
        overlay.addView(appsRow);
        previewBox.addView(overlay, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        // The box is a fixed 190dp tall; the BackgroundView fills it, while the WRAP_CONTENT
        // overlay sits at its top.
        root.addView(previewBox, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 190)));

        // ---- readability dim ----
        root.addView(Ui.sectionLabel(this, "Dim (keeps text readable)"));
        scrimLabel = Ui.body(this, "");
        root.addView(scrimLabel);
        scrimBar = new SeekBar(this);
        // Max 70 matches the 0..70 clamp in Backgrounds.scrim, so the bar's range and the stored
        // value always agree.
        scrimBar.setMax(70);
        scrimBar.setProgress(Backgrounds.scrim(this));
        scrimBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s, int progress, boolean user) {
                // Only the user's own drags are saved; progress set from code returns here without
                // writing the profile.
                if (!user) return;
                // Each progress step of a drag writes the profile, so the stored dim follows the
                // thumb; the label is re-read from the profile rather than taken from progress.
                Backgrounds.saveScrim(BackgroundActivity.this, progress);
                updateScrimLabel();
                preview.refresh();
            }
            public void onStartTrackingTouch(SeekBar s) { }
            public void onStopTrackingTouch(SeekBar s) { }
        });
        root.addView(scrimBar);
        updateScrimLabel();

        // ---- colors ----
        root.addView(Ui.sectionLabel(this, "Solid color"));
        colorGrid = Ui.column(this);
        root.addView(colorGrid);

        // ---- gradients ----
        root.addView(Ui.sectionLabel(this, "Gradients"));
        gradientGrid = Ui.column(this);
        root.addView(gradientGrid);

        // ---- photo ----
        root.addView(Ui.sectionLabel(this, "Photo"));
        photoState = Ui.body(this, "");
        root.addView(photoState);
        Button pick = Ui.button(this, "Pick a photo", false);
        pick.setOnClickListener(v -> {
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            startActivityForResult(i, REQ_PICK_PHOTO);
        });
        root.addView(pick, Ui.wrap(0, 8, 0, 0, this));
        Button clearPhoto = Ui.button(this, "Remove photo", false);
        clearPhoto.setOnClickListener(v -> {
            try {
                // A failed delete is ignored; photoPresent, called by refreshAll, decides what the
                // status line says.
                Backgrounds.photoFile(this).delete();
            } catch (Exception ignored) { }
            // The saved choice is reset only when it currently points at the photo; a saved color
            // or gradient stays as it is.
            if (Backgrounds.TYPE_PHOTO.equals(Backgrounds.type(this)))
                Backgrounds.save(this, Backgrounds.TYPE_COLOR, Backgrounds.DEFAULT_COLOR);
            refreshAll();
        });
        root.addView(clearPhoto, Ui.wrap(0, 8, 0, 0, this));

        root.addView(Ui.body(this,
                "Colors and gradients travel with your profile. A photo stays on "
                + "this device — the profile remembers the choice and the dim, not "
                + "the image. On a new phone, a photo choice falls back to the "
                + "default color until you pick one there."), Ui.wrap(0, 10, 0, 0, this));

        // Must run after every field above is assigned, since it fills the clock, both grids, the
        // photo status and the preview.
        refreshAll();
    }

    /**
     * Draws a page glyph as round-capped strokes in Ui.TEXT on a transparent bitmap 26dp square.
     * The stroke is 9% of the side and the glyph spans 92% of it, centred. At 3x density the side
     * is 78px, so the stroke is about 7px.
     */
    private Bitmap glyphBitmap(int glyph) {
        int size = Ui.dp(this, 26);
        Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setColor(Ui.TEXT);
        p.setStrokeWidth(size * 0.09f);
        PageGlyphs.draw(c, glyph, size / 2f, size / 2f, size * 0.92f, p);
        return b;
    }

    private void updateScrimLabel() {
        scrimLabel.setText("Dim: " + Backgrounds.scrim(this) + "%");
    }

    /**
     * The single resync point after any change. Both grids are rebuilt from scratch so the
     * selection ring moves to the newly saved choice.
     */
    private void refreshAll() {
        previewClock.setText(new SimpleDateFormat("h:mm", Locale.getDefault())
                .format(new Date()));
        buildColorGrid();
        buildGradientGrid();
        photoState.setText(Backgrounds.photoPresent(this)
                ? "A photo is set on this device." : "No photo on this device.");
        preview.refresh();
    }

    private void buildColorGrid() {
        colorGrid.removeAllViews();
        GridLayout grid = new GridLayout(this);
        grid.setColumnCount(4);
        // A swatch is ringed only when the saved type is color; otherwise the selection is empty,
        // so no swatch matches it. Hex values are compared case-insensitively.
        String selected = Backgrounds.TYPE_COLOR.equals(Backgrounds.type(this))
                ? Backgrounds.value(this) : "";
        for (String[] swatch : Backgrounds.COLORS) {
            GradientDrawable d = circleDrawable(
                    Backgrounds.colorOf(swatch[1], Ui.BG),
                    swatch[1].equalsIgnoreCase(selected));
            View cell = swatchCell(d, swatch[0],
                    () -> { Backgrounds.save(this, Backgrounds.TYPE_COLOR, swatch[1]);
                            refreshAll(); });
            grid.addView(cell);
        }
        colorGrid.addView(grid);
    }

    private void buildGradientGrid() {
        gradientGrid.removeAllViews();
        GridLayout grid = new GridLayout(this);
        grid.setColumnCount(3);
        // Gradients are selected by name and compared case-sensitively, unlike the hex match for
        // colors.
        String selected = Backgrounds.TYPE_GRADIENT.equals(Backgrounds.type(this))
                ? Backgrounds.value(this) : "";
        for (String[] g : Backgrounds.GRADIENTS) {
            // The first hex is drawn at the top and the second at the bottom; a hex that fails to
            // parse falls back to Ui.BG.
            GradientDrawable d = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{Backgrounds.colorOf(g[1], Ui.BG),
                            Backgrounds.colorOf(g[2], Ui.BG)});
            d.setCornerRadius(Ui.dp(this, 8));
            if (g[0].equals(selected))
                d.setStroke(Ui.dp(this, 2), Ui.ACCENT);
            View cell = swatchCell(d, g[0],
                    () -> { Backgrounds.save(this, Backgrounds.TYPE_GRADIENT, g[0]);
                            refreshAll(); });
            grid.addView(cell);
        }
        gradientGrid.addView(grid);
    }

    /**
     * The selected swatch gets a 3dp ring in the accent color, and every other swatch a 1dp ring
     * in the line color.
     */
    private GradientDrawable circleDrawable(int color, boolean selected) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(color);
        d.setStroke(Ui.dp(this, selected ? 3 : 1),
                selected ? Ui.ACCENT : Ui.LINE);
        return d;
    }

    /**
     * A 44dp square carrying the given drawable, with the name below it; a tap anywhere in the
     * cell runs onPick.
     */
    private View swatchCell(Drawable bg, String name, Runnable onPick) {
        LinearLayout cell = Ui.column(this);
        cell.setGravity(Gravity.CENTER);
        cell.setPadding(Ui.dp(this, 4), Ui.dp(this, 6), Ui.dp(this, 4), Ui.dp(this, 6));
        View circle = new View(this);
        circle.setBackground(bg);
        int d = Ui.dp(this, 44);
        cell.addView(circle, new LinearLayout.LayoutParams(d, d));
        TextView lbl = Ui.text(this, name, 10, Ui.DIM);
        lbl.setGravity(Gravity.CENTER);
        cell.addView(lbl);
        cell.setOnClickListener(v -> onPick.run());
        return cell;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other requests, a cancelled picker, and a result that carries no URI.
        if (requestCode != REQ_PICK_PHOTO || resultCode != RESULT_OK
                || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        try {
            // A persistable read grant keeps access to the URI beyond this session; if it cannot
            // be taken, the copy below still runs on the grant from this result.
            getContentResolver().takePersistableUriPermission(uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Exception ignored) { }
        // Decode + copy off the UI thread; downscale to bound memory
        // and file size.
        Toast.makeText(this, "Copying photo…", Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            boolean ok = copyPhoto(uri);
            // Saving, the toasts and refreshAll run back on the UI thread. The photo type is saved
            // only when the copy succeeded, so a failed copy leaves the earlier choice in place.
            runOnUiThread(() -> {
                if (ok) {
                    Backgrounds.save(this, Backgrounds.TYPE_PHOTO, "");
                    Toast.makeText(this, "Photo set.", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "That image couldn't be read.",
                            Toast.LENGTH_LONG).show();
                }
                refreshAll();
            });
        }, "bg-photo").start();
    }

    /** Copy + downscale the picked image to app-private storage. */
    private boolean copyPhoto(Uri uri) {
        // The size is read first, so a large camera photo is decoded already reduced and never
        // held at full size. E.g. 8000x6000 decodes at sample 4, as 2000x1500.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // The first stream is used up by the bounds-only decode, so the image is opened a second
        // time below.
        try (InputStream probe = getContentResolver().openInputStream(uri)) {
            if (probe == null) return false;
            BitmapFactory.decodeStream(probe, null, bounds);
        } catch (Exception e) {
            return false;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / (opts.inSampleSize * 2) >= 1600) opts.inSampleSize *= 2;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            if (in == null) return false;
            Bitmap decoded = BitmapFactory.decodeStream(in, null, opts);
            // A null result means the stream was not a decodable image; false makes the caller
            // show the error toast.
            if (decoded == null) return false;
            int max = Math.max(decoded.getWidth(), decoded.getHeight());
            Bitmap out = decoded;
            // After sampling, the longest side can still exceed 1600, so it is scaled exactly. For
            // the 2000x1500 above, the scale is 0.8, giving 1600x1200.
            if (max > 1600) {
                float scale = 1600f / max;
                out = Bitmap.createScaledBitmap(decoded,
                        Math.round(decoded.getWidth() * scale),
                        Math.round(decoded.getHeight() * scale), true);
            }
            // Written beside the photo file and then moved over it at JPEG quality 88, so a failed
            // write leaves the earlier photo whole; any alpha is dropped.
            File photo = Backgrounds.photoFile(this);
            File tmp = new File(photo.getPath() + ".tmp");
            try (FileOutputStream fos = new FileOutputStream(tmp)) {
                if (!out.compress(Bitmap.CompressFormat.JPEG, 88, fos)) return false;
            }
            // The rename result is the method's result, and it becomes ok in onActivityResult.
            return tmp.renameTo(photo);
        } catch (Exception e) {
            return false;
        }
    }
}
