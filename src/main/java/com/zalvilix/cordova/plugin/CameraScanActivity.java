/*
 * The camera and holder fields are filled from two sources. onResume opens the camera and onPause
 * releases it, while the SurfaceHolder callbacks set and clear the preview surface. startPreview
 * runs from onResume and again from surfaceCreated, so the display is attached whichever arrives
 * second. Every preview frame then goes to onPreviewFrame, which decodes it and ends the activity
 * on the first hit.
 */
package com.zalvilix.cordova.plugin;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import org.apache.cordova.R;

/**
 * Shows the camera preview and decodes its frames with ZXing. The first QR/bar code read goes
 * back under "scanResult" with the result code cameraScan_result_code; back returns no result.
 */
@SuppressWarnings("deprecation")
public class CameraScanActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final String TAG = "CameraScanActivity";

    private Camera camera;

    private SurfaceHolder holder;

    /**
     * One reader is reused for every frame and reset after each attempt.
     */
    private final MultiFormatReader reader = new MultiFormatReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SurfaceView preview = new SurfaceView(this);
        preview.getHolder().addCallback(this);
        setContentView(preview);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Camera.open() opens the first back-facing camera and returns null when there is
            // none, so both an exception and null end the activity.
            camera = Camera.open();
        } catch (RuntimeException e) {
            Log.e(TAG, "camera cannot be opened", e);
        }
        if (camera == null) {
            // No setResult was called, so the caller receives RESULT_CANCELED.
            finish();
            return;
        }
        camera.setPreviewCallback(this);
        startPreview();
    }

    @Override
    protected void onPause() {
        // The callback is removed before release so that no frame reaches onPreviewFrame with a
        // released camera; nulling the field lets the next onResume open it again.
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        super.onPause();
    }

    private void startPreview() {
        try {
            // Before surfaceCreated there is no holder, so the preview starts without a display
            // and surfaceCreated attaches one later.
            if (holder != null) {
                camera.setPreviewDisplay(holder);
            }
            camera.startPreview();
        } catch (Exception e) {
            Log.e(TAG, "preview cannot be started", e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        holder = surfaceHolder;
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        holder = null;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera frameCamera) {
        // Frames arriving after finish() are ignored, so only the first decoded code is returned.
        if (data == null || isFinishing()) {
            return;
        }
        Camera.Size size = frameCamera.getParameters().getPreviewSize();
        // The crop is the whole frame: a 640x480 preview gives a 640x480 luminance source read
        // from the first 307200 bytes, and the final false means no horizontal flip.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        Result result;
        try {
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            return; // no code in this frame: keep scanning
        } finally {
            // The finally block resets after success and failure alike, so no state from one frame
            // carries into the next.
            reader.reset();
        }
        Intent intent = new Intent();
        intent.putExtra("scanResult", result.getText());
        // An id resource serves as the result code instead of RESULT_OK, so the receiving side
        // must compare against the same id.
        setResult(R.id.cameraScan_result_code, intent);
        finish();
    }
}
