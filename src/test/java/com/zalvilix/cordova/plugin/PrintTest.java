package com.zalvilix.cordova.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import com.zalvilix.cloudorders.MainActivity;
import com.zalvilix.cloudorders.TestSupport;
import com.zkc.helper.printer.PrintService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.UUID;

import orderserver.OrderServer;

import org.apache.cordova.NativeToJsMessageQueue;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintTest {
    private static final String PRINTER = "00:11:22:33:44:55";
    private final Application app = RuntimeEnvironment.getApplication();
    private OrderServer server;
    private MainActivity web;
    private BluetoothSocket socket;

    @Before
    public void setUp() throws Exception {
        // The plugin keeps its printer and handlers in static fields; each test starts a new app.
        ZalviLixAppPlugIn.pl = null;
        for (String name : new String[] {"mhandler", "handler"}) {
            Field f = ZalviLixAppPlugIn.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        server = new OrderServer(0, Paths.get("stubs/server/messages.txt"), 1);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        socket = adapter.getRemoteDevice(PRINTER).createRfcommSocketToServiceRecord(UUID.randomUUID());
        web = TestSupport.startWebActivity(new Intent(app, MainActivity.class));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private final StringBuilder sent = new StringBuilder();

    private void print(JSONArray items) {
        sent.append(TestSupport.exec(web, "print", new JSONArray().put(PRINTER).put(items.toString()).toString()));
    }

    private static JSONObject item(String type, String content) throws Exception {
        return new JSONObject().put("type", type).put("content", content);
    }

    private byte[] printed(int count) throws IOException {
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        TestSupport.waitFor(() -> {
            try {
                return sink.available() >= count;
            } catch (IOException e) {
                return false;
            }
        });
        return sink.readNBytes(sink.available());
    }

    /** Waits until the bridge has got this result for the print call. */
    private void awaitResult(String expected) {
        NativeToJsMessageQueue queue = TestSupport.bridgeQueue(web);
        TestSupport.waitFor(() -> sent.append(queue.popAndEncode(false)).toString().contains(expected));
    }

    @Test
    public void printsTextImageAndCommandInOrder() throws Exception {
        String image = "http://127.0.0.1:" + server.port() + "/cloudorders/public/custom/images/CHAINO-130010.png";
        print(new JSONArray().put(item("text", "訂單 A001")).put(item("image", image)).put(item("cmd", "1b 40")));

        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write("訂單 A001\n".getBytes("GBK"));
        // GS v 0: 16 x 8 dots, 2 bytes a row, every dot of the dark placeholder set
        expected.write(new byte[] {0x1D, 0x76, 0x30, 0x00, 2, 0, 8, 0});
        for (int i = 0; i < 16; i++) {
            expected.write(0xFF);
        }
        expected.write(new byte[] {0x1B, 0x40});
        assertArrayEquals(expected.toByteArray(), printed(expected.size()));
        awaitResult("S01 cb-print");

        // the printer's XOFF / XON
        shadowOf(socket).getInputStreamFeeder().write(0x13);
        TestSupport.waitFor(() -> PrintService.isFUll);
        shadowOf(socket).getInputStreamFeeder().write(0x11);
        TestSupport.waitFor(() -> !PrintService.isFUll);
    }

    @Test
    public void connectionFailureSendsError() throws Exception {
        socket.close(); // the printer does not answer: its socket refuses to connect
        print(new JSONArray().put(item("text", "A001")));
        awaitResult("F09 cb-print s連接指定藍牙設備失敗");
    }

    @Test
    public void unreadableImageSendsErrorAndPrintsTheRest() throws Exception {
        String missing = "http://127.0.0.1:" + server.port() + "/cloudorders/public/custom/images/missing.png";
        print(new JSONArray().put(item("text", "A001")).put(item("image", missing)).put(item("cmd", "1b 40")));
        assertArrayEquals(new byte[] {'A', '0', '0', '1', '\n', 0x1B, 0x40}, printed(7));
        awaitResult("F09 cb-print s打印時發生IO錯誤");
    }
}
