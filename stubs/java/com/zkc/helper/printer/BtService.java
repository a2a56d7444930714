package com.zkc.helper.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.UUID;

/**
 * Stand-in for the receipt printer SDK's Bluetooth printer (the SDK is not served by any
 * registry), written from the plugin's calls. It talks to the printer over an RFCOMM (SPP)
 * socket: the connection state goes to the first handler as what 1 (arg1 6 connected, 5 failed),
 * bytes from the printer as what 2 (arg1 the count, obj the bytes). Text is sent as GBK, images as
 * ESC/POS raster bits (GS v 0).
 */
public class BtService implements PrinterClass {
    private static final String TAG = "BtService";
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final int MESSAGE_STATE_CHANGE = 1;
    private static final int MESSAGE_READ = 2;
    private static final int STATE_CONNECT_FAILED = 5;
    private static final int STATE_CONNECTED = 6;

    private final Handler stateHandler;
    private BluetoothAdapter adapter;
    private BluetoothSocket socket;
    private OutputStream out;

    public BtService(Context context, Handler stateHandler, Handler handler) {
        this.stateHandler = stateHandler;
    }

    @Override
    public boolean open(Context context) {
        adapter = BluetoothAdapter.getDefaultAdapter();
        return IsOpen();
    }

    @Override
    public boolean IsOpen() {
        return adapter != null && adapter.isEnabled();
    }

    @Override
    public boolean connect(final String address) {
        new Thread() {
            public void run() {
                try {
                    if (socket != null) {
                        socket.close();
                    }
                    socket = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(SPP_UUID);
                    socket.connect();
                    out = socket.getOutputStream();
                } catch (Exception e) {
                    Log.e(TAG, "connect " + address, e);
                    socket = null;
                    stateHandler.obtainMessage(MESSAGE_STATE_CHANGE, STATE_CONNECT_FAILED, -1).sendToTarget();
                    return;
                }
                startReading(socket);
                stateHandler.obtainMessage(MESSAGE_STATE_CHANGE, STATE_CONNECTED, -1).sendToTarget();
            }
        }.start();
        return true;
    }

    private void startReading(final BluetoothSocket readSocket) {
        new Thread() {
            public void run() {
                byte[] buffer = new byte[256];
                try {
                    InputStream in = readSocket.getInputStream();
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        stateHandler.obtainMessage(MESSAGE_READ, n, -1, Arrays.copyOf(buffer, n)).sendToTarget();
                    }
                } catch (IOException e) {
                    Log.d(TAG, "read ended: " + e);
                }
            }
        }.start();
    }

    @Override
    public boolean printText(String text) {
        try {
            return write(text.getBytes("GBK"));
        } catch (UnsupportedEncodingException e) {
            return false;
        }
    }

    /** ESC/POS raster image: GS v 0, width in bytes, height in dots, then one bit a dot. */
    @Override
    public boolean printImage(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int widthBytes = (width + 7) / 8;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(0x1D);
        data.write(0x76);
        data.write(0x30);
        data.write(0x00);
        data.write(widthBytes & 0xFF);
        data.write(widthBytes >> 8);
        data.write(height & 0xFF);
        data.write(height >> 8);
        for (int y = 0; y < height; y++) {
            for (int xb = 0; xb < widthBytes; xb++) {
                int bits = 0;
                for (int bit = 0; bit < 8; bit++) {
                    int x = xb * 8 + bit;
                    if (x < width && isDark(bitmap.getPixel(x, y))) {
                        bits |= 0x80 >> bit;
                    }
                }
                data.write(bits);
            }
        }
        return write(data.toByteArray());
    }

    private static boolean isDark(int pixel) {
        if (Color.alpha(pixel) < 128) {
            return false;
        }
        return Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114 < 128000;
    }

    @Override
    public boolean write(byte[] buffer) {
        if (out == null) {
            return false;
        }
        try {
            out.write(buffer);
            out.flush();
            return true;
        } catch (IOException e) {
            Log.e(TAG, "write", e);
            return false;
        }
    }
}
