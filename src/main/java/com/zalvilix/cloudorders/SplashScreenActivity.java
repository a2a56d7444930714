/*
 * Chooses the first screen at launch from locally stored setup values. onCreate reads the server
 * address and the stored JS version from tbordersetup. With autoStart "Y" it starts CoreService
 * and finishes; with no server address it opens the main activity directly; otherwise it starts
 * CoreService and calls mStartView. mStartView downloads a splash image in the background while a
 * worker thread tests the server, builds the start URL and posts message 21. mHandler then stores
 * any newer JS version and launches the main activity with a clearJSVersion flag.
 */
package com.zalvilix.cloudorders;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

@SuppressLint("DefaultLocale")
public class SplashScreenActivity extends Activity {
	private String LOG_TAG = "CloudOrdersLog";
	/**
	 * Stays "0" when no "jsVersion" row exists. newJSVersion keeps "1" unless testConnection
	 * replaces it. mHandler parses both as integers.
	 */
	protected String oldJSVersion = "0";
	protected String newJSVersion = "1";
	protected String serverIp = "";
	protected Context myContext;
	protected String urlString = "";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyDataBaseHelper mySqliteHelper = MyDataBaseHelper.getDB(
				SplashScreenActivity.this, getApplicationContext().getDir("database",
						Context.MODE_PRIVATE).getPath()
						+ "/" + DefineData.projectDBName + ".db", null, 1);
		try {
			String sqlStr = "select paramvalue from tbordersetup where paramfield=?";
			String[] parm = { "sip" };
			SQLiteDatabase db = mySqliteHelper.getReadableDatabase();
			Cursor c = db.rawQuery(sqlStr, parm);

			if (c.moveToFirst()) {
				this.serverIp = c.getString(0);
			}
			c.close();

			// The stored version is trimmed so that surrounding spaces do not break the integer
			// comparison in mHandler.
			c = mySqliteHelper.getReadableDatabase().rawQuery(
					"select paramvalue from tbordersetup where paramfield=?",
					new String[] { "jsVersion" });
			if (c.moveToFirst()) {
				this.oldJSVersion = c.getString(0).trim();
			}
			c.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		mySqliteHelper.close();

		String autoStartFlag = getIntent().getStringExtra("autoStart");
		// The autoStart path only starts CoreService and finishes, and shows no layout.
		if("Y".equals(autoStartFlag)){
			startService(new Intent(SplashScreenActivity.this, CoreService.class));
			finish();
		} else{
			setContentView(DefineData.splashActivityForm);
			myContext = this.getApplicationContext();
			// 如果没有获取服务器信息，则直接进客户登陆界面
			if (this.serverIp.equals("")) {
				// Without a server address, urlString is still empty when it is passed on.
				startMainActivity(false);
			} else {// 有服务器信息
				startService(new Intent(SplashScreenActivity.this, CoreService.class));
				mStartView();
			}
		}
	}

	/**
	 * Built as a field, so it is bound to the main thread's looper. The worker thread in
	 * mStartView posts to it, and the activity launch then happens on the main thread.
	 */
	protected Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 21) {
				boolean clearJSVersion = true;
				// Example: old "3" and new "4" store 4 and pass true. New "3" passes false. When
				// the server check fails, newJSVersion stays "1", so clearing happens only if no
				// version was stored before.
				if (Integer.parseInt(SplashScreenActivity.this.newJSVersion) > Integer
						.parseInt(SplashScreenActivity.this.oldJSVersion)) { // 有新版本时需要清除缓存

					SplashScreenActivity.this.oldJSVersion = newJSVersion;
					MyDataBaseHelper db = MyDataBaseHelper.getDB(
							SplashScreenActivity.this, getApplicationContext().getDir("database",
									Context.MODE_PRIVATE).getPath()
									+ "/" + DefineData.projectDBName + ".db", null, 1);
					try {
						// Deleting before inserting keeps a single jsVersion row.
						db.getReadableDatabase()
								.execSQL(
										"delete from tbordersetup  where paramfield='jsVersion'");
						db.getReadableDatabase().execSQL(
								"insert into tbordersetup (paramfield,paramvalue) values ('jsVersion',?)",
								new Object[] { newJSVersion });
					} catch (Exception ex) {
						ex.printStackTrace();
					}

					db.close();
				} else {
					clearJSVersion = false;
				}

				startMainActivity(clearJSVersion);
			}
		}
	};

	protected class FlushedInputStream extends FilterInputStream {
		public FlushedInputStream(InputStream inputStream) {
			super(inputStream);
		}

		/**
		 * Keeps skipping until n bytes are skipped. When the wrapped stream's skip returns 0, it
		 * reads one byte instead, and it stops early only at end of stream. Example: n=3 with skip
		 * returning 0 three times gives three single-byte reads and returns 3.
		 */
		public long skip(long n) throws IOException {
			long totalBytesSkipped = 0L;
			while (totalBytesSkipped < n) {
				long bytesSkipped = in.skip(n - totalBytesSkipped);
				if (bytesSkipped == 0L) {
					int myByte = read();
					if (myByte < 0) {
						break; // we reached EOF
					} else {
						bytesSkipped = 1; // we read one byte
					}
				}
				totalBytesSkipped += bytesSkipped;
			}
			return totalBytesSkipped;
		}
	}

	class FetchDataTask extends AsyncTask<Object, Integer, String> {
		@Override
		protected String doInBackground(Object... params) {
			// The server address arrives as the first execute argument and is also the task's
			// result.
			String serverIp = (String) params[0];// 服务器地址
			if(!serverIp.equals("")){
				try {
					// Downloads the image at a fixed path under the server project's public custom
					// images folder.
					URL url = new URL("http://" + serverIp+"/"+DefineData.serverProjectName+"/public/custom/images/CHAINO-130010.png");
					InputStream is = url.openStream();
					Bitmap bmp = BitmapFactory.decodeStream(new FlushedInputStream(is));
					is.close();
					if (bmp != null) { // not an image: the saved splash stays
						// Overwrites "splash.png" in the app's private files. The PNG quality
						// value is ignored by Bitmap.compress.
						OutputStream output = myContext.openFileOutput(
								"splash.png", MODE_PRIVATE);
						bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
						output.flush();
						output.close();
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return serverIp;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}
	}

	public void mStartView() {
		// The image download and the connection test run at the same time, so the main activity
		// may start before the image is saved.
		new FetchDataTask().execute(this.serverIp);// 启动异步加载
		new Thread() {
			public void run() {
				// When reachable, the start URL is the server login page. Otherwise it is the
				// bundled server.html asset, which is given the server address as serip.
				if (SplashScreenActivity.this.testConnection()) {// true连接上服务器
					SplashScreenActivity.this.urlString = "http://"
							+ SplashScreenActivity.this.serverIp + "/"
							+ DefineData.serverProjectName + "/public/"+DefineData.loginPageName+".php?dbname="
							+ DefineData.projectDBName+"&restartAppClass="+DefineData.mainActiveFullName;
				} else {
					SplashScreenActivity.this.urlString = "file:///android_asset/www/server.html?dbname="
							+ DefineData.projectDBName+"&restartAppClass="+DefineData.mainActiveFullName+"&serip="+SplashScreenActivity.this.serverIp;
				}
				if (DefineData.isCos) {
					SplashScreenActivity.this.urlString += "&iscos=y";
				}else{
					SplashScreenActivity.this.urlString += "&iscos=n";
				}
				SplashScreenActivity.this.mHandler.sendEmptyMessage(21);
			}
		}.start();
	}

	/**
	 * Returns true only when both testconnect.php and getjsversion.php answer. A blank version
	 * body sets "1", and any exception returns false without changing newJSVersion.
	 */
	protected boolean testConnection() {// 定义判断有没有联网的方法，true可以用来判断是否联网
		HttpURLConnection connection = null;
		StringBuilder stringBuilder = new StringBuilder();
		StringBuilder stringBuilder1 = new StringBuilder();
		try {
			URL url = new URL("http://" + this.serverIp + "/"
					+ DefineData.serverProjectName + "/public/testconnect.php");
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(10* 1000);
			connection.setReadTimeout(10* 1000);
			InputStreamReader inputStreamReader = new InputStreamReader(
					connection.getInputStream());
			BufferedReader bufferedReader = new BufferedReader(
					inputStreamReader);
			while (true) {
				String line = bufferedReader.readLine();
				if (line == null) {
					break;
				}
				stringBuilder.append(line);
			}
			inputStreamReader.close();

			if(DefineData.isCos){
				url = new URL("http://" + this.serverIp + "/"
						+ DefineData.serverProjectName + "/public/getjsversion.php?sysver=2");
			}else{
				url = new URL("http://" + this.serverIp + "/"
						+ DefineData.serverProjectName + "/public/getjsversion.php?sysver=1");
			}
			connection =  (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(10* 1000);
			connection.setReadTimeout(10* 1000);
			inputStreamReader = new InputStreamReader(
					connection.getInputStream());
			bufferedReader = new BufferedReader(
					inputStreamReader);
			while (true) {
				String line = bufferedReader.readLine();
				if (line == null) {
					break;
				}
				stringBuilder1.append(line);
			}
			if (!"".equals(stringBuilder1.toString().trim())) {
				this.newJSVersion = stringBuilder1.toString().trim();
			} else {
				this.newJSVersion = "1";
			}

			connection.disconnect();
			return true;
		} catch (Exception ex) {
		} finally {
			try {
				// connection is still null if building the first URL failed. The resulting
				// exception is swallowed here.
				connection.disconnect();
			} catch (Exception e) {
			}
		}
		return false;
	}

	protected void startMainActivity(boolean clearJSVersion) {
		Log.d("wwwwwwwwww-------------","flag: startMainActivity");
		// The jumpUrl extra from a notification's Intent is passed on as an empty string when
		// absent. Calling finish removes the splash screen from the back stack.
		Intent mIntent = new Intent(SplashScreenActivity.this, DefineData.webViewActivityClass);
		String jumpUrl = getIntent().getStringExtra("jumpUrl");
		mIntent.putExtra("serverIp",this.serverIp);
		mIntent.putExtra("clearJSVersion", clearJSVersion);
		mIntent.putExtra("urlString", urlString);
		mIntent.putExtra("jumpUrl", jumpUrl==null?"":jumpUrl);
		startActivity(mIntent);
		finish();
	}

	public void checkAndRequestAllPermission() {
		// Unlike checkNotificationsPermission, this always has an Activity, so on Android 13 or
		// later a missing permission is always requested.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.POST_NOTIFICATIONS)
					!= PackageManager.PERMISSION_GRANTED) {
				//申请注册通知权限的请求操作
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);
			}
		}
	}
}
