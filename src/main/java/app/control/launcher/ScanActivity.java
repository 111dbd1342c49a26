/*
 * Opens a camera, preferring the back-facing one, and streams 1280x720 YUV frames to both an
 * on-screen TextureView and an ImageReader. Each frame's luminance plane goes through a ZXing QR
 * decoder on a background handler thread. The first non-empty decode is returned under RESULT_TEXT
 * with RESULT_OK and the screen finishes; a denied permission or a camera failure shows a toast
 * and finishes with no result. onResume starts the handler thread and opens the camera once the
 * preview surface exists, and onPause closes everything. The lock-guarded paused and opening flags
 * decide whether onPause or the open callback quits the handler thread.
 */
package app.control.launcher;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;

// With CAMERA granted, scans a profile QR code with the back camera and
// returns the decoded text as RESULT_TEXT. Frames are handed straight to
// the bundled ZXing decoder.
public class ScanActivity extends Activity {
    /**
     * Intent extra key under which the decoded QR text goes back to the caller.
     */
    public static final String RESULT_TEXT = "qr_text";
    /**
     * Request code that ties the CAMERA request in onCreate to its answer in
     * onRequestPermissionsResult.
     */
    private static final int REQ_CAMERA = 7101;

    private TextureView preview;
    private CameraDevice camera;
    private CameraCaptureSession session;
    private ImageReader reader;
    /**
     * Built anew on every onResume; reader frames, camera callbacks and the repeating request all
     * run on it through bgHandler.
     */
    private HandlerThread bgThread;
    private Handler bgHandler;
    /**
     * Set after the first successful decode so later frames are dropped and only one result is
     * posted; volatile because it is read and written on background threads.
     */
    private volatile boolean done;
    /** Guarded by this: the screen is paused; a camera open has been asked for and not answered. */
    private boolean paused, opening;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = Ui.column(this);
        setContentView(root);
        TextView hint = Ui.text(this, "Point the camera at the profile QR code.", 16, Ui.TEXT);
        hint.setPadding(Ui.dp(this, 20), Ui.dp(this, 20), Ui.dp(this, 20), Ui.dp(this, 12));
        root.addView(hint);
        preview = new TextureView(this);
        root.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        // This only asks for permission; the grant itself opens nothing here, and openCamera,
        // reached from onResume or the surface listener, returns early until CAMERA is granted.
        if (checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {Manifest.permission.CAMERA}, REQ_CAMERA);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_CAMERA) {
            // An empty result array, which arrives when the request is interrupted, counts as a
            // denial, so the screen never stays open without the camera.
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Camera permission is needed to scan.", Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared under the lock so an open callback that fires after this resume does not take
        // the screen for paused.
        synchronized (this) { paused = false; }
        bgThread = new HandlerThread("scan-bg");
        bgThread.start();
        bgHandler = new Handler(bgThread.getLooper());
        // On first start the preview surface may not exist yet; the listener below then opens the
        // camera as soon as it does.
        if (preview.isAvailable()) {
            openCamera();
        } else {
            preview.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h) {
                    openCamera();
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture st, int w, int h) {
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture st) {
                }
            });
        }
    }

    @Override
    protected void onPause() {
        // Camera, session and reader are closed before the thread they post to is quit. A camera
        // still opening keeps the thread for its callback, which closes it and ends the thread.
        synchronized (this) {
            paused = true;
            closeCamera();
            // While opening is set, the thread is left running for onOpened, onDisconnected or
            // onError, which see paused through openEnded and quit it themselves. The field is
            // nulled either way, so the next onResume builds a fresh thread.
            if (bgThread != null && !opening) bgThread.quitSafely();
            bgThread = null;
        }
        super.onPause();
    }

    @SuppressWarnings("MissingPermission")
    private void openCamera() {
        if (checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            CameraManager manager = (CameraManager) getSystemService(CAMERA_SERVICE);
            String id = null;
            // Takes the first camera whose LENS_FACING is back; a camera with no facing value is
            // skipped.
            for (String candidate : manager.getCameraIdList()) {
                Integer facing = manager.getCameraCharacteristics(candidate)
                        .get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                    id = candidate;
                    break;
                }
            }
            if (id == null) {
                // With no back camera the first listed one is used; if the list is empty, this
                // index throws and the catch reports the failure.
                id = manager.getCameraIdList()[0];
            }

            // Up to three YUV_420_888 images can be held at once; onFrame closes each one it
            // acquires, so a slot stays free.
            reader = ImageReader.newInstance(1280, 720, ImageFormat.YUV_420_888, 3);
            reader.setOnImageAvailableListener(this::onFrame, bgHandler);

            // Set before the open request so that an onPause landing before the callback leaves
            // the thread alive for it.
            synchronized (this) { opening = true; }
            manager.openCamera(id, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice device) {
                    synchronized (ScanActivity.this) {
                        // If the screen paused while the open was pending, the device is closed at
                        // once and the thread ends, instead of starting a session that nothing
                        // would close.
                        if (openEnded()) { device.close(); return; }
                        camera = device;
                    }
                    startSession();
                }

                @Override
                public void onDisconnected(CameraDevice device) {
                    device.close();
                    // openEnded clears opening and, if the screen is paused, quits this callback's
                    // thread.
                    synchronized (ScanActivity.this) { openEnded(); }
                }

                @Override
                public void onError(CameraDevice device, int error) {
                    device.close();
                    synchronized (ScanActivity.this) { openEnded(); }
                }
            }, bgHandler);
        } catch (Exception e) {
            // The open never reached a callback, so opening must be cleared here or onPause would
            // leave the thread running with nothing to quit it.
            synchronized (this) { opening = false; }
            cameraFailed(e.getMessage());
        }
    }

    /**
     * Called under the lock when the open is answered. A screen paused meanwhile ends the thread
     * that was kept for the answer; returns whether it was paused.
     */
    private boolean openEnded() {
        opening = false;
        // The callback runs on bgHandler's looper, so myLooper is the thread onPause kept alive.
        if (paused) Looper.myLooper().quitSafely();
        return paused;
    }

    private void startSession() {
        try {
            // One request targets both the preview surface and the reader, so each frame the user
            // sees is also offered to the decoder.
            Surface previewSurface = new Surface(preview.getSurfaceTexture());
            final CaptureRequest.Builder requestBuilder =
                    camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            requestBuilder.addTarget(previewSurface);
            requestBuilder.addTarget(reader.getSurface());
            camera.createCaptureSession(Arrays.asList(previewSurface, reader.getSurface()),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession configured) {
                            session = configured;
                            try {
                                // Continuous autofocus is set once configuration succeeds, just
                                // before the repeating request is built; any failure here is
                                // swallowed and leaves no preview.
                                requestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                                        CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                                configured.setRepeatingRequest(requestBuilder.build(), null, bgHandler);
                            } catch (Exception ignored) {
                            }
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession failed) {
                            cameraFailed("the preview could not start");
                        }
                    }, bgHandler);
        } catch (Exception e) {
            cameraFailed(e.getMessage());
        }
    }

    private void cameraFailed(String why) {
        // Camera callbacks run on the background thread, so the toast and finish are posted to the
        // UI thread.
        runOnUiThread(() -> {
            Toast.makeText(this, "Camera unavailable: " + why, Toast.LENGTH_LONG).show();
            finish();
        });
    }

    private void onFrame(ImageReader rdr) {
        // acquireLatestImage drops older queued frames, so a slow decode skips ahead rather than
        // falling behind; null means no frame is ready.
        Image image = rdr.acquireLatestImage();
        if (image == null) {
            return;
        }
        try {
            // After a result, frames are still acquired and closed by the finally block but not
            // decoded.
            if (done) {
                return;
            }
            // Plane 0 of YUV_420_888 holds luminance, which is all the QR decoder reads.
            Image.Plane plane = image.getPlanes()[0];
            ByteBuffer buffer = plane.getBuffer();
            int width = image.getWidth();
            int height = image.getHeight();
            int rowStride = plane.getRowStride();
            // Copy the luminance plane row by row so PlanarYUVLuminanceSource
            // can read it directly, skipping row padding.
            byte[] pixels = new byte[width * height];
            byte[] rowBuffer = new byte[rowStride];
            // Buffer rows can be padded past width. With width 1280 and a row stride of, say,
            // 1344, row 2 is read from byte 2688 and written at pixel offset 2560; Math.min keeps
            // the last row's read from running past the buffer end when that row has no padding.
            for (int row = 0; row < height; row++) {
                buffer.position(row * rowStride);
                buffer.get(rowBuffer, 0, Math.min(rowStride, buffer.remaining()));
                System.arraycopy(rowBuffer, 0, pixels, row * width, width);
            }
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(
                    pixels, width, height, 0, 0, width, height, false);
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
            // TRY_HARDER makes each frame's search more thorough at some cost in speed; decode
            // throws when no code is found, which the catch treats as an ordinary frame.
            Result result = new QRCodeReader().decode(bitmap,
                    Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE));
            String text = result.getText();
            if (text != null && !text.isEmpty()) {
                // Set before posting finish so frames already queued cannot post a second result.
                done = true;
                Intent data = new Intent();
                data.putExtra(RESULT_TEXT, text);
                runOnUiThread(() -> {
                    setResult(RESULT_OK, data);
                    finish();
                });
            }
        } catch (Exception ignored) {
            // Most frames carry no QR code; keep scanning.
        } finally {
            // Every acquired image must be closed, also after a result or a failed decode, or the
            // reader runs out of its three buffers and stops delivering frames.
            image.close();
        }
    }

    /**
     * Closes the session, then the camera, then the reader that feeds the session; the fields are
     * nulled even if a close throws, so a second call finds nothing to close.
     */
    private void closeCamera() {
        try {
            if (session != null) {
                session.close();
            }
            if (camera != null) {
                camera.close();
            }
            if (reader != null) {
                reader.close();
            }
        } catch (Exception ignored) {
        }
        session = null;
        camera = null;
        reader = null;
    }
}
