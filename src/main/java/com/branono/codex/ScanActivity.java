/*
 * Shows a full-screen camera preview, scans it for a pairing QR code and returns the code to the
 * caller. When the texture is ready, the legacy Camera starts with a preview callback that
 * throttles frames and passes them to one worker thread running ZXing in QR-only mode. Decoding
 * text with the pairing prefix sets found and finishes the activity with RESULT_OK and the text in
 * the "qr" extra. The camera is released on pause or when the surface is destroyed, and reopened
 * on resume until a code has been found.
 */
package com.branono.codex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Gravity;
import android.view.TextureView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ScanActivity extends Activity implements TextureView.SurfaceTextureListener {
    private TextureView view;
    private Camera camera;
    /**
     * A single thread means at most one decode runs at a time; onDestroy shuts it down.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * True while a frame is being decoded. The callback sets it with compareAndSet, and the
     * worker's finally block clears it.
     */
    private final AtomicBoolean busy = new AtomicBoolean();
    /**
     * Time in milliseconds of the last frame accepted for decoding, read and written only in the
     * preview callback.
     */
    private long last;
    /**
     * Set by the worker once a pairing code is decoded. After that no frames are accepted and
     * onResume does not reopen the camera.
     */
    private boolean found;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);
        view = new TextureView(this);
        view.setSurfaceTextureListener(this);
        root.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        TextView guide = new TextView(this);
        guide.setText("Aponte para o QR Code em Conectar celular no PC\nO código expira em dois minutos.");
        guide.setTextColor(0xFFFFFFFF);
        guide.setTextSize(16);
        guide.setGravity(Gravity.CENTER);
        guide.setPadding(24, 30, 24, 30);
        guide.setBackgroundColor(0xBB111111);
        root.addView(guide, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(root);
    }

    @Override public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        open(surface);
    }

    private void open(SurfaceTexture surface) {
        try {
            // With no argument, Camera.open opens the first back-facing camera.
            camera = Camera.open();
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size selected = null;
            // Picks the widest supported preview size that is no wider than 1280. Among widths
            // 1920, 1280 and 640 it chooses 1280. If none qualifies, the default size stays.
            for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
                if (size.width <= 1280 && (selected == null || size.width > selected.width)) selected = size;
            }
            if (selected != null) parameters.setPreviewSize(selected.width, selected.height);
            if (parameters.getSupportedFocusModes() != null
                    && parameters.getSupportedFocusModes().contains(
                        Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            camera.setParameters(parameters);
            // Only the on-screen preview is rotated for portrait; the frame bytes given to the
            // callback keep sensor orientation.
            camera.setDisplayOrientation(90);
            camera.setPreviewTexture(surface);
            camera.setPreviewCallback((frame, activeCamera) -> {
                long now = System.currentTimeMillis();
                // Throttle decoding to one frame at a time, at most every 300 ms.
                if (found || now - last < 300 || !busy.compareAndSet(false, true)) return;
                last = now;
                // The size is read for each frame, so the decoder's dimensions match the buffer it
                // receives.
                Camera.Size size = activeCamera.getParameters().getPreviewSize();
                // The worker decodes its own copy, so nothing relies on the camera's frame array
                // after this callback returns.
                final byte[] copy = frame.clone();
                worker.execute(() -> {
                    try {
                        // The luminance source uses the leading Y plane of the default NV21
                        // preview format over the whole frame, without cropping.
                        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(copy,
                                size.width, size.height, 0, 0, size.width, size.height, false);
                        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
                        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
                        hints.put(DecodeHintType.TRY_HARDER, true);
                        Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
                        String text = result.getText();
                        // QR codes without the pairing prefix are ignored and scanning continues
                        // with later frames.
                        if (text.startsWith("ghosthcodex://pair?ticket=")) {
                            found = true;
                            runOnUiThread(() -> {
                                setResult(RESULT_OK, new Intent().putExtra("qr", text));
                                finish();
                            });
                        }
                    } catch (Exception ignored) {
                    } finally { busy.set(false); }
                });
            });
            camera.startPreview();
        } catch (Exception error) {
            // If the camera cannot be opened, the dialog only offers going back, which finishes
            // the activity.
            new AlertDialog.Builder(this).setMessage("Não foi possível abrir a câmera. Você também pode colar o conteúdo do QR Code.")
                    .setPositiveButton("Voltar", (dialog, which) -> finish()).show();
        }
    }

    private void close() {
        if (camera == null) return;
        try {
            // The callback is removed before stopping, so no frame arrives during release. Errors
            // from stopping are ignored, and release always runs in finally.
            camera.setPreviewCallback(null);
            camera.stopPreview();
        } catch (RuntimeException ignored) {
        } finally {
            camera.release();
            camera = null;
        }
    }

    /**
     * Returning true lets the TextureView release the SurfaceTexture itself.
     */
    @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) { close(); return true; }
    @Override public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {}
    @Override public void onSurfaceTextureUpdated(SurfaceTexture surface) {}
    @Override protected void onPause() { close(); super.onPause(); }
    @Override protected void onResume() {
        super.onResume();
        // The camera is reopened only if the texture already exists. Otherwise
        // onSurfaceTextureAvailable opens it when the texture appears.
        if (view != null && view.isAvailable() && camera == null && !found) open(view.getSurfaceTexture());
    }
    /**
     * shutdownNow also interrupts a decode that is still running.
     */
    @Override protected void onDestroy() { worker.shutdownNow(); super.onDestroy(); }
}
