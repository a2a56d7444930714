package com.zkc.helper.printer;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Stand-in for the receipt printer SDK's printer interface (the SDK is not served by any
 * registry). Only the members that the plugin calls.
 */
public interface PrinterClass {
    boolean open(Context context);

    boolean IsOpen();

    boolean connect(String address);

    boolean printText(String text);

    boolean printImage(Bitmap bitmap);

    boolean write(byte[] buffer);
}
