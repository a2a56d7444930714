/*
 * Hosts a drawing pad whose pen is set up in onCreate, plus two buttons. One wipes the pad. The
 * other writes the drawing to disk and, only when that write succeeds, returns the saved path to
 * the launching plugin and closes; a failed save leaves the screen open.
 */
package com.zalvilix.cordova.plugin;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;

import no.mercy.drawingview.DrawingView;

import org.apache.cordova.R;

/**
 * Captures a signature, saves it as PNG in the external storage root, and returns its path under
 * "fileName". The path is picked up by ZalviLixAppPlugIn.onActivityResult.
 */
public class SignatureActivity extends Activity {

    private DrawingView mDrawingView;

    private Button clear;

    private Button save;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main_drawview);

        mDrawingView = findViewById(R.id.scratch_pad);
        mDrawingView.initializePen();

        clear = findViewById(R.id.clear);
        save = findViewById(R.id.save);

        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mDrawingView.clear();

            }
        });

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The name comes from a string resource, so each save uses the same directory and
                // file name.
                if (mDrawingView.saveImage(Environment.getExternalStorageDirectory().toString(), getResources().getString(R.string.save_file_name), Bitmap.CompressFormat.PNG, 100)) {

                    // Rebuilt from the same directory and resource name as the save call, with the
                    // .png suffix added here.
                    String fileName = String.format("%s/%s.png", Environment.getExternalStorageDirectory().toString(), getResources().getString(R.string.save_file_name));

                    Bundle bb;

                    // The path is added only when the launching intent carries extras;
                    // callSignature attaches a Bundle before launch.
                    if (getIntent().getExtras() != null) {

                        bb = getIntent().getExtras();
                        bb.putString("fileName", fileName);

                        getIntent().putExtras(bb);
                    }

                    // Reuses the scan result code because onActivityResult accepts only that code
                    // before it tells scans and signatures apart by request code.
                    setResult(R.id.cameraScan_result_code, getIntent());

                    finish();

                }
            }
        });

    }
}
