/*
 * Constants shared across the app; the tests expect cos, cloudorders and this main class name
 * inside the login and notification URLs, so changing one changes those URLs.
 */
package com.zalvilix.cloudorders;

/**
 * 本 app 的常數: 資料庫名稱、伺服器上的專案名稱、登入頁與各 Activity。
 */
public class DefineData {
	// 資料庫名稱, 與 isCos 一致 (cos 版本)
	public static final String projectDBName = "cos";
	public static final boolean isCos = true;
	// 伺服器上的專案目錄: http://<sip>/<serverProjectName>/public/...
	public static final String serverProjectName = "cloudorders";
	public static final String loginPageName = "login";
	public static final String mainActiveFullName = "com.zalvilix.cloudorders.MainActivity";
	public static final int splashActivityForm = R.layout.splash;
	public static final Class<?> webViewActivityClass = MainActivity.class;
}
