/*
 * Empty and missing extras count alike, so a urlString of "" falls through to launchUrl. The cache
 * is cleared only when clearJSVersion is true, after loading of the page has been started.
 */
package com.zalvilix.cloudorders;

import android.content.Intent;
import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * 載入網頁的 Cordova Activity: jumpUrl (伺服器上的頁面), 否則 urlString, 否則 config.xml 的啟動頁。
 */
public class MainActivity extends CordovaActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String jumpUrl = intent.getStringExtra("jumpUrl");
		String urlString = intent.getStringExtra("urlString");
		if (jumpUrl != null && !"".equals(jumpUrl)) {
			loadUrl("http://" + intent.getStringExtra("serverIp") + "/"
					+ DefineData.serverProjectName + "/public/" + jumpUrl);
		} else if (urlString != null && !"".equals(urlString)) {
			loadUrl(urlString);
		} else {
			loadUrl(launchUrl);
		}
		// 有新版本的 JS 時清除快取
		if (intent.getBooleanExtra("clearJSVersion", false)) {
			appView.clearCache();
		}
	}
}
