package com.zalvilix.cordova.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.zalvilix.cloudorders.MainActivity;
import com.zalvilix.cloudorders.TestSupport;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.cordova.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignatureTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File saved = new File(Environment.getExternalStorageDirectory(), "signature.png");
    private MainActivity web;
    private IntentForResult started;
    private SignatureActivity signature;

    @Before
    public void openSignature() {
        Environment.getExternalStorageDirectory().mkdirs();
        web = TestSupport.startWebActivity(new Intent(app, MainActivity.class));
        assertEquals("null", TestSupport.exec(web, "call_signature", "[]"));
        started = shadowOf(web).getNextStartedActivityForResult();
        assertEquals(R.id.signature_request_code, started.requestCode);
        signature = Robolectric.buildActivity(SignatureActivity.class, started.intent).setup().get();
        View pad = signature.findViewById(R.id.scratch_pad);
        long now = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 20, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100, 100, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 180, 180, 0));
    }

    private Bitmap save() throws IOException {
        signature.findViewById(R.id.save).performClick();
        try (FileInputStream in = new FileInputStream(saved)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    @Test
    public void savedSignatureIsHandedOutOnce() throws IOException {
        Bitmap image = save();
        assertEquals(Color.BLACK, image.getPixel(100, 100));
        assertEquals(Color.WHITE, image.getPixel(100, 20));
        assertTrue(signature.isFinishing());
        assertEquals(R.id.cameraScan_result_code, shadowOf(signature).getResultCode());
        shadowOf(web).receiveResult(started.intent, shadowOf(signature).getResultCode(), shadowOf(signature).getResultIntent());

        assertTrue(TestSupport.exec(web, "re_get_result", "[\"\"]").endsWith("S01 cb-re_get_result s" + saved.getPath()));
        assertTrue(TestSupport.exec(web, "re_get_result", "[\"\"]").endsWith("S01 cb-re_get_result s"));
    }

    @Test
    public void clearedPadSavesBlankImage() throws IOException {
        signature.findViewById(R.id.clear).performClick();
        Bitmap image = save();
        assertEquals(Color.WHITE, image.getPixel(100, 100));
    }
}
