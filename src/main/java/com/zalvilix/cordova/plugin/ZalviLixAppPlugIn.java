/*
 * Connects JavaScript calls to device features: execute matches the action name and dispatches to
 * splash screen display, app restart, Bluetooth printing, paired-device listing, location,
 * permission requests, camera scanning and signature capture. Printing is asynchronous: execute
 * stores the address, item list and callback, print connects through a shared printer service, and
 * the message handler prints the items once a connect-state message reports success, or sends an
 * error. Scanning and signing launch activities and keep the callback open; onActivityResult
 * stores the returned text in mPluginResultValue, which a later re_get_result call returns and
 * clears.
 */
package com.zalvilix.cordova.plugin;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zkc.helper.printer.BtService;
import com.zkc.helper.printer.PrintService;
import com.zkc.helper.printer.PrinterClass;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.cordova.R;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZalviLixAppPlugIn extends CordovaPlugin {
    // region Public
	public static PrinterClass pl;


    /**
     * 處理js端呼叫的Cordova Action
     *
     * @param action          Cordova Action Name
     * @param args            js端傳入的參數
     * @param callbackContext 來源頁面的Context (用以傳送結果參數)
     * @return 是否處理了該action
     * @throws JSONException
     */
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
            throws JSONException {
        /**
         * 如果action是restartapp則執行重啟的function
         */
        if (action.equals("restartapp")) {
            // No PluginResult is sent for this action; the app relaunches instead.
            restartApp();
            return true;
        }

        /**
         * 如果action是showsplashscreen則執行顯示splashscreen的function
         */
        if (action.equals("showsplashscreen")) {
            // The argument is a file name inside the app's private files directory, not a full
            // path.
            String imageName = args.getString(0);

            showSplashScreen(imageName);
            return true;
        }

        /**
         * 如果action是hideplashscreen則執行隱藏splashscreen的function
         */
        if (action.equals("hideplashscreen")) {
            // Dismissal is delayed, so this returns before the splash goes away.
            hideSplashScreen();
            return true;
        }


        if (action.equals("print")) {
            this.address = args.getString(0);
            // The second argument is a JSON array sent as a string and parsed here; the list and
            // the callback go into static fields so the shared handler's later printData call
            // reads the latest request.
            this.jaContent = new JSONArray(args.getString(1));
            this.selfCallbackContext = callbackContext;
            // Returns at once; the outcome arrives later through selfCallbackContext, once the
            // connection attempt reports back.
            print();
            return true;
        }


        if (action.equals("blueteethdevicelist")) {
            this.blueteethDeviceList(callbackContext);
            return true;
        }

        // 呼叫Camera進行QrCode 條碼掃描
        if (ACTION_CAMERA_SCAN.equals(action)) {
            cameraScan(callbackContext, args.getString(0));
            return true;
        }

        // 取得QrCode Scanner 條碼掃描結果
        if (ACTION_Re_Get_Result.equals(action)) {
            reGetResult(callbackContext, args.getString(0));
            return true;
        }

        // 取得 定位資訊
        if (ACTION_Quick_Get_Location.equals(action)) {
            this.quickGetLocation(callbackContext);
            return true;
        }

        // 呼叫電子簽名功能
        if (action.equals("call_signature")) {
            this.callSignature(callbackContext);
            // Stored here as well, though the signature path returns its file path through
            // re_get_result, not through this callback.
            this.selfCallbackContext = callbackContext;
            return true;
        }

        if (ACTION_Check_All_Permissions.equals(action)) {
            // No result is sent to the callback for this action.
            checkALLPermissions(args.getString(0));
            return true;
        }
        // Unmatched actions return false, which Cordova reports to JavaScript as an invalid
        // action.
        return false;
    }

    /**
     * 檢查權限
     */
    public void checkALLPermissions(String type) {
        // argument 0 : 選取的權限
        if (ACTION_Check_Post_Notifiations.equals(type) || ACTION_Check_All.equals(type)) {
            // Acts only for post_notifiations or all, and only on Android 13 (TIRAMISU) and above,
            // where POST_NOTIFICATIONS is a runtime permission.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(cordova.getContext(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions((Activity) cordova.getContext(), new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);
                }

            }

        }

    }

    /**
     * 重啟app
     */
    private void restartApp() {
        Intent mStartActivity = cordova.getActivity().getApplicationContext()
                .getPackageManager()
                .getLaunchIntentForPackage(
                        cordova.getActivity().getApplicationContext()
                                .getPackageName());
        // CLEAR_TASK together with NEW_TASK empties the current task, so the launcher activity
        // starts on an empty stack.
        mStartActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        cordova.getActivity().startActivity(mStartActivity);
    }

    /**
     * 顯示splashscreen
     *
     * @param imageName local file name
     */
    private void showSplashScreen(final String imageName) {
        final Activity activity = cordova.getActivity();
        /**
         * 使用Activity.runOnUiThread解決Android中‘只允許創建視圖的原始線程修改它’問題
         */
        Runnable runnable = new Runnable() {
            public void run() {
                // The display's size sets the layout's minimum size so the splash covers the whole
                // screen.
                Display display = activity.getWindowManager()
                        .getDefaultDisplay();
                LinearLayout root = new LinearLayout(activity);
                root.setMinimumHeight(display.getHeight());
                root.setMinimumWidth(display.getWidth());
                root.setOrientation(LinearLayout.VERTICAL);
                root.setBackgroundColor(Color.BLACK);
                root.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT, 0.0F));

                // The path is the files directory joined to imageName, e.g. splash.png becomes
                // <filesDir>/splash.png.
                Drawable splash = new BitmapDrawable(activity.getFilesDir() + "/" + imageName);
                root.setBackground(splash);
                splashDialog = new Dialog(activity,
                        android.R.style.Theme_Translucent_NoTitleBar);

                // Copies the activity's fullscreen flag to the dialog so both are in the same
                // fullscreen state.
                if ((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN) {
                    splashDialog.getWindow().setFlags(
                            WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
                splashDialog.setContentView(root);
                // Not cancelable, so the Back key doesn't close it; hideSplashScreen dismisses it.
                splashDialog.setCancelable(false);
                splashDialog.show();
            }
        };

        this.cordova.getActivity().runOnUiThread(runnable);
    }

    /**
     * 隱藏splashscreen
     */
    private void hideSplashScreen() {
        // Runs 1000 ms after the call, so the splash stays up one more second after hide is
        // requested.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // The guard makes a hide with no splash showing do nothing; clearing the field
                // lets repeated hides pass harmlessly.
                if (splashDialog != null && splashDialog.isShowing()) {
                    splashDialog.dismiss();
                    splashDialog = null;
                }
            }
        }, 1000);
    }

    /**
     * Wraps the image download stream so skip keeps going until n bytes are skipped or the stream
     * ends.
     */
    class FlushedInputStream extends FilterInputStream {
        FlushedInputStream(InputStream inputStream) {
            super(inputStream);
        }

        public long skip(long n) throws IOException {
            long totalBytesSkipped = 0L;
            while (totalBytesSkipped < n) {
                long bytesSkipped = this.in.skip(n - totalBytesSkipped);
                // When the wrapped skip makes no progress, one byte is read to tell a pause from
                // the end: -1 stops the loop, any other byte counts as one skipped. E.g. n = 10
                // with skips of 4 then 0: the read adds 1, total 5, and the loop asks for the
                // remaining 5.
                if (bytesSkipped == 0L) {
                    int bytes = this.read();
                    if (bytes < 0) {
                        break;  // we reached EOF
                    } else {
                        bytesSkipped = 1; // we skipped one byte
                    }
                }
                totalBytesSkipped += bytesSkipped;
            }
            // Below n only when the stream ended first.
            return totalBytesSkipped;
        }
    }

    @SuppressLint("HandlerLeak")
    private void print() {
        // The handlers are static and created only once. Their callbacks act on the plugin
        // instance that first created them; the items and callback they use are static too, so
        // results reach the latest caller.
        if (mhandler == null) {
            mhandler = new Handler() {

                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {

                        case MESSAGE_STATE_CHANGE:
                            // arg1 carries the new connection state; states other than the two
                            // handled are ignored.
                            switch (msg.arg1) {
                                case 6: // 已連線
                                    // Items are read here when the connection comes up, not when
                                    // execute is called, so they come from the latest stored list.
                                    printData();
                                    break;
                                case 5: // 連線失敗
                                    setFailedConnect();
                                    break;
                            }
                            break;
                        case MESSAGE_WRITE:
                            break;
                        case MESSAGE_READ:
                            byte[] readBufTmp = (byte[]) msg.obj;
                            // A first byte of 0x13 or 0x11 sets or clears PrintService.isFUll; any
                            // other data is shown as a short toast built from the first arg1
                            // bytes.
                            if (readBufTmp[0] == 0x13)
                                PrintService.isFUll = true;
                            else if (readBufTmp[0] == 0x11)
                                PrintService.isFUll = false;
                            else {
                                String readMessage = new String(readBufTmp, 0,
                                        msg.arg1);
                                Toast.makeText(cordova.getActivity().getApplicationContext(), readMessage, Toast.LENGTH_SHORT).show();
                            }
                            break;
                    }
                    super.handleMessage(msg);
                }
            };
        }
        if (handler == null) {
            // The second handler given to BtService does nothing beyond the default handling.
            handler = new Handler() {

                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                }
            };
        }
        if (pl == null) {
            // Built once with both handlers and shared; later print calls reuse it.
            pl = new BtService(cordova.getActivity(), mhandler, handler);
        }
        // The service is opened only when it is not already open, but a connect to the stored
        // address is made on every print call.
        if (!pl.IsOpen()) {
            pl.open(cordova.getActivity().getApplicationContext());
        }
        pl.connect(this.address);
    }

    private void setFailedConnect() {
        PluginResult mPlugin = new PluginResult(PluginResult.Status.ERROR, "連接指定藍牙設備失敗");
        this.selfCallbackContext.sendPluginResult(mPlugin);
    }

    /**
     * Handles items in array order: text is printed with a trailing newline, image content is a
     * URL whose bitmap is downloaded and printed, and cmd content is hex bytes written as they
     * are; other types are skipped.
     */
    private void printData() {
        try {
            for (int i = 0; i < jaContent.length(); i++) {

                JSONObject obj = jaContent.getJSONObject(i);
                if ("text".equals(obj.get("type"))) {
                    pl.printText(obj.get("content") + "\n");
                } else if ("image".equals(obj.get("type"))) {

                    try {
                        // A bad URL or failed download sends an error for that item and the loop
                        // goes on to the next item.
                        URL url = new URL((String) obj.get("content"));
                        InputStream in = url.openStream();
                        Bitmap bmp = BitmapFactory.decodeStream(new FlushedInputStream(in));
                        in.close();
                        pl.printImage(bmp);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                        PluginResult mPlugin = new PluginResult(PluginResult.Status.ERROR, "打印時解析URL錯誤");
                        this.selfCallbackContext.sendPluginResult(mPlugin);
                    } catch (IOException e) {
                        e.printStackTrace();
                        PluginResult mPlugin = new PluginResult(PluginResult.Status.ERROR, "打印時發生IO錯誤");
                        this.selfCallbackContext.sendPluginResult(mPlugin);
                    }
                } else if ("cmd".equals(obj.get("type"))) {
                    // E.g. "1b 40" becomes the two bytes 0x1b and 0x40.
                    byte[] cmd = hexStringToBytes((String) obj.get("content"));
                    pl.write(cmd);
                }
            }
            // OK is sent once the whole list has been handled.
            this.selfCallbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));

        } catch (JSONException e) {
            // A malformed item ends the loop. Later items are skipped and an error is sent.
            e.printStackTrace();
            PluginResult mPlugin = new PluginResult(PluginResult.Status.ERROR, "打印時解析資料錯誤");
            this.selfCallbackContext.sendPluginResult(mPlugin);
        }
    }

    private static Handler mhandler;
    private static Handler handler;
    private static JSONArray jaContent;
    /**
     * Set by execute just before print reads it; kept per plugin instance, unlike the static list.
     */
    private String address;
    private static CallbackContext selfCallbackContext;
    // endregion

    // region Private
    private Dialog splashDialog;

    /**
     * Values of msg.what that the printer handler's switch tells apart.
     */
    private static final int MESSAGE_STATE_CHANGE = 1;
    private static final int MESSAGE_READ = 2;
    private static final int MESSAGE_WRITE = 3;

    public static final String TAG = "ZalviLixPlugIn";

    /**
     * Checks in order: no adapter, adapter off, missing connect permission, no paired devices;
     * each sends an error except the permission case. Otherwise it sends a JSON array string of
     * objects with deviceName and deviceAddress.
     */
    private void blueteethDeviceList(CallbackContext callbackContext) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            if (!bluetoothAdapter.isEnabled()) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "本機未開啟藍牙"));
                return;
            }
            // The permission is requested and the method returns with no result sent; the caller
            // must call again once access is granted.
            if (!checkBluePermissions(cordova.getContext())) { //確認APP有打開藍芽的權限
                return;
            }
            // 已配對的裝置
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            if (pairedDevices.size() > 0) {
                List<JSONObject> mListing = new ArrayList<>();
                for (BluetoothDevice device : pairedDevices) {
                    // 裝置名稱、位址
                    JSONObject jData = new JSONObject();
                    try {
                        jData.put("deviceName", device.getName());
                        jData.put("deviceAddress", device.getAddress());
                    } catch (JSONException e) {
                        // A failed put is only logged, and the object is still added to the list.
                        e.printStackTrace();
                    }
                    mListing.add(jData);

                }
                JSONArray mListingJson = new JSONArray(mListing);
                // Sent as a string, so JavaScript must parse it to get the array.
                PluginResult mPlugin = new PluginResult(PluginResult.Status.OK, mListingJson.toString());
                callbackContext.sendPluginResult(mPlugin);
            } else {
                PluginResult mPlugin = new PluginResult(PluginResult.Status.ERROR, "未找到已配對的遠程藍牙設備");
                callbackContext.sendPluginResult(mPlugin);
            }
        } else {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "未在本機上發現藍牙設備"));
        }
    }

    /**
     * 將以空白分隔的十六進位字串 (例如 "1b 40") 轉為 byte 陣列
     */
    private byte[] hexStringToBytes(String hexString) {
        // Lowercased first because charToByte looks up lowercase digits only; tokens are split on
        // single spaces.
        String[] strArr = hexString.toLowerCase().split(" ");
        byte[] buffer = new byte[strArr.length];
        for (int i = 0; i < strArr.length; i++) {
            char[] chars = strArr[i].toCharArray();
            // The two chars of each token form one byte, high nibble first: "1b" gives (1 << 4) |
            // 11 = 27 = 0x1b.
            buffer[i] = (byte) ((charToByte(chars[0]) << 4) | charToByte(chars[1]));
        }
        return buffer;
    }

    private byte charToByte(char c) {
        // The index of c in the digit string is its value, e.g. 'a' gives 10; a char not in the
        // string gives -1.
        return (byte) "0123456789abcdef".indexOf(c);
    }

    // endregion


    private static final int REQUEST_BLUETOOTH_PERMISSIONS = 100; //開啟藍芽權限確認


    public boolean checkBluePermissions(Context context) {
        boolean result = true;

        // BLUETOOTH_CONNECT is checked only on Android 12 (S) and above; on older versions this
        // returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            Log.d("checkBluePermissions", "No BLUETOOTH_CONNECT Permissions");
            result = false;
            // The request is asynchronous: false is returned at once without waiting for the
            // user's answer.
            ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, REQUEST_BLUETOOTH_PERMISSIONS);
        }
        return result;

    }


    private static final int REQUEST_LOCATION_PERMISSIONS = 101; //開啟定位權限確認


    public boolean checkLocationPermissions(Context context) {
        boolean result = true;

        // Checked on every Android version, unlike the Bluetooth check.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.d("checkLocationPermissions", "No ACCESS_FINE_LOCATION Permissions");
            result = false;
            ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSIONS);
        }
        return result;

    }

    /**
     * 取得 定位資訊: 最後已知的位置 (GPS, 否則網路), 以 JSON 字串傳回, 例如 {"latitude":25.03,"longitude":121.56}
     */
    private void quickGetLocation(CallbackContext callbackContext) throws JSONException {
        // Like blueteethdevicelist, a missing permission is requested and no result is sent.
        if (!checkLocationPermissions(cordova.getContext())) {
            return;
        }
        LocationManager locationManager = (LocationManager) cordova.getContext().getSystemService(Context.LOCATION_SERVICE);
        // Uses only the last known fix; no new fix is requested, so the value may be old or
        // missing.
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            // Falls back to the network provider only when GPS has no stored fix.
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if (location == null) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "無法取得定位資訊"));
            return;
        }
        JSONObject jData = new JSONObject();
        jData.put("latitude", location.getLatitude());
        jData.put("longitude", location.getLongitude());
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, jData.toString()));
    }

    /**
     * Asks for camera access when it is missing but does not wait; cameraScan starts the scanner
     * right after this call.
     */
    public static void checkCameraPermissions(Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            Log.d("checkCameraPermissions", "No Camera Permissions");
            ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.CAMERA}, REQUEST_BLUETOOTH_PERMISSIONS);//立刻要求使用者授予權限
        }
    }

    // region 相機掃描器

    private static final String ACTION_CAMERA_SCAN = "camerascan";

    // 取得 QrCode Scanner 條碼掃描結果
    private static final String ACTION_Re_Get_Result = "re_get_result";

    // 取得 定位資訊
    private static final String ACTION_Quick_Get_Location = "quick_get_location";

    // 檢查權限
    private static final String ACTION_Check_All_Permissions = "check_all_permissions";

    private static final String ACTION_Check_Post_Notifiations = "post_notifiations";

    private static final String ACTION_Check_All = "all";

    /**
     * Java程式中用來存放Plugin回傳值，
     * 因為CameraScan的結果並不是透過Return作為回傳值，
     * 所以需要額外宣告一個String類型變數作為Java程式與JavaScript溝通的橋梁，
     * 該變數紀錄的結果會在再次呼叫本Plugin時傳回
     */
    private String mPluginResultValue;

    /**
     * 呼叫相機進行QrCode條碼的掃描
     *
     * @param callbackContext : 螢幕上的呼叫端
     * @param sGetResult      : 外部調用時所傳的參數
     */
    private void cameraScan(CallbackContext callbackContext, String sGetResult) {
        Log.d(TAG, "cameraScan ....start");
        checkCameraPermissions(cordova.getContext());
        // Cleared before launch so a later re_get_result doesn't return a value from an earlier
        // scan.
        mPluginResultValue = "";

        final Intent intent = new Intent(this.cordova.getActivity(), CameraScanActivity.class);
        final Bundle b = new Bundle();
        intent.putExtras(b);
        // The request code lets onActivityResult tell a scan from a signature.
        cordova.startActivityForResult(this, intent, R.id.cameraScan_request_code);
        // 保留callback，掃描結果由 re_get_result 再次取得

        PluginResult mPlugin = new PluginResult(PluginResult.Status.NO_RESULT);
        // NO_RESULT with keepCallback leaves the JavaScript callback open without firing it.
        mPlugin.setKeepCallback(true);
        callbackContext.sendPluginResult(mPlugin);
    }

    /**
     * 傳回最後呼叫的結果
     *
     * @param callbackContext : 螢幕上的呼叫端
     * @param sGetResult      : 外部調用時所傳的參數
     */
    private void reGetResult(CallbackContext callbackContext, String sGetResult) {
        // Returns whatever is stored, "" if no result has arrived yet, then clears it so each
        // result is read once.
        callbackContext.success(mPluginResultValue);
        mPluginResultValue = "";
    }

    /**
     * 呼叫Camera呼叫結束後的事件
     *
     * @param requestCode
     * @param resultCode
     * @param intent
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Scan and signature results both have to come back with cameraScan_result_code; the
        // request code then picks the key: scanResult for scans, fileName for signatures.
        if (resultCode == R.id.cameraScan_result_code) { // 判斷呼叫結果
            if (requestCode == R.id.cameraScan_request_code) { // 判斷呼叫者
                if (intent.getExtras() != null) {  // CameraScan Get Info
                    Bundle bb = intent.getExtras();
                    Log.d(TAG, bb.getString("scanResult"));

                    mPluginResultValue = bb.getString("scanResult");
                }
            } else if (requestCode == R.id.signature_request_code) {
                if (intent.getExtras() != null) {
                    Bundle bb = intent.getExtras();
                    mPluginResultValue = bb.getString("fileName");
                }
            }
        }
    }

    // call the signature activity and just return fileName
    private void callSignature(CallbackContext callbackContext) {

        // Cleared so re_get_result returns "" until SignatureActivity sends back a path.
        this.mPluginResultValue = "";
        final Intent intent = new Intent(this.cordova.getActivity(), SignatureActivity.class);
        final Bundle b = new Bundle();
        intent.putExtras(b);

        // Unlike cameraScan, the callback is kept open before the activity is started.
        PluginResult mPlugin = new PluginResult(PluginResult.Status.NO_RESULT);
        mPlugin.setKeepCallback(true);
        callbackContext.sendPluginResult(mPlugin);
        cordova.startActivityForResult(this, intent, R.id.signature_request_code);

    }

    // endregion 相機掃描器

}
