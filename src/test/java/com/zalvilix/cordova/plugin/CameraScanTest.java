/*
 * Runs the camerascan action end to end without a real camera. startScan calls the action through
 * the bridge, takes the startActivityForResult intent, builds CameraScanActivity from it and reads
 * its Robolectric camera. Tests push NV21 frames through the shadow camera's preview callback and
 * return the scan's result to MainActivity with receiveResult. They then read what was kept
 * through re_get_result.
 */
package com.zalvilix.cordova.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zalvilix.cloudorders.MainActivity;
import com.zalvilix.cloudorders.TestSupport;

import java.util.Arrays;

import org.apache.cordova.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class CameraScanTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity web;
    private IntentForResult started;
    private CameraScanActivity scan;
    private Camera camera;

    @Before
    public void startScan() {
        web = TestSupport.startWebActivity(new Intent(app, MainActivity.class));
        // The action answers nothing at once, so the queue is empty and exec returns "null".
        assertEquals("null", TestSupport.exec(web, "camerascan", "[\"\"]"));
        started = shadowOf(web).getNextStartedActivityForResult();
        assertEquals(R.id.cameraScan_request_code, started.requestCode);
        scan = Robolectric.buildActivity(CameraScanActivity.class, started.intent).setup().get();
        // The private camera field is read by reflection because frames must be pushed through its
        // shadow.
        camera = (Camera) TestSupport.field(CameraScanActivity.class, "camera", scan);
    }

    /** An NV21 preview frame: the luminance of the matrix (black 0, white 255), grey chroma. */
    private byte[] frame(BitMatrix matrix) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // A Y plane of width*height bytes followed by width*height/2 bytes of interleaved chroma;
        // 640x480 gives 307200 + 153600 = 460800 bytes.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // A null matrix gives an all-white frame, which holds no code.
                nv21[y * size.width + x] = (byte) (matrix != null && matrix.get(x, y) ? 0 : 255);
            }
        }
        return nv21;
    }

    private String reGetResult() {
        return TestSupport.exec(web, "re_get_result", "[\"\"]");
    }

    @Test
    public void scannedCodeIsHandedOutOnce() throws Exception {
        // A blank frame must leave the activity running, showing that a failed decode keeps
        // scanning.
        shadowOf(camera).invokePreviewCallback(frame(null));
        assertFalse(scan.isFinishing());

        Camera.Size size = camera.getParameters().getPreviewSize();
        // The QR matrix is the preview's exact size, so each pixel maps to one Y byte.
        shadowOf(camera).invokePreviewCallback(frame(new QRCodeWriter().encode("ORDER-A001", BarcodeFormat.QR_CODE, size.width, size.height)));
        assertTrue(scan.isFinishing());
        // The scan's result code and intent are handed to MainActivity by hand through
        // receiveResult.
        shadowOf(web).receiveResult(started.intent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());

        // The first re_get_result returns the text and the second returns an empty string, so each
        // result is handed out once.
        assertTrue(reGetResult().endsWith("S01 cb-re_get_result sORDER-A001"));
        assertTrue(reGetResult().endsWith("S01 cb-re_get_result s"));
    }

    @Test
    public void cancelledScanStoresNothing() {
        // Back finishes the activity with RESULT_CANCELED and no intent, after which re_get_result
        // returns an empty string.
        scan.onBackPressed();
        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scan).getResultCode());
        shadowOf(web).receiveResult(started.intent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        assertTrue(reGetResult().endsWith("S01 cb-re_get_result s"));
    }
}
