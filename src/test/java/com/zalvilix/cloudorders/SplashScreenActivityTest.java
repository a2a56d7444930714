/*
 * Tests the launch flow. launch runs SplashScreenActivity until it finishes and returns the
 * activity it started, and webView starts that intent as MainActivity and waits for a loaded URL.
 * serve starts an OrderServer that reports the given JS version and stores its address as sip.
 * Each test then compares the started intent's extras, the stored jsVersion, any started
 * CoreService and the URL the WebView loaded.
 */
package com.zalvilix.cloudorders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import orderserver.OrderServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private OrderServer server;

	@After
	public void stopServer() {
		// Some tests never start a server, and unreachableServerOpensOfflinePage stops and clears
		// its own, hence the null check.
		if (server != null) {
			server.stop();
		}
	}

	private Intent launch(Intent intent) {
		ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class, intent).setup();
		// The splash finishes only later, so waitFor keeps running the main looper until it does;
		// the next started activity is then the one it launched.
		TestSupport.waitFor(() -> splash.get().isFinishing());
		return shadowOf(app).getNextStartedActivity();
	}

	private WebView webView(Intent started) {
		MainActivity main = TestSupport.startWebActivity(started);
		WebView webView = (WebView) TestSupport.appView(main).getView();
		// The WebView's URL is set through the main looper, so the test waits until the shadow
		// records one.
		TestSupport.waitFor(() -> shadowOf(webView).getLastLoadedUrl() != null);
		return webView;
	}

	private String loadedUrl(Intent started) {
		return shadowOf(webView(started)).getLastLoadedUrl();
	}

	private void serve(int jsVersion) throws Exception {
		server = new OrderServer(0, Paths.get("stubs/server/messages.txt"), jsVersion);
		TestSupport.setParam("sip", "127.0.0.1:" + server.port());
	}

	@Test
	public void withoutServerAddressOpensLaunchPage() {
		Intent started = launch(new Intent(app, SplashScreenActivity.class));
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		// With no sip saved the splash passes an empty urlString and starts no service, and
		// MainActivity then loads the launch page ending in /server.html.
		assertEquals("", started.getStringExtra("urlString"));
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(loadedUrl(started).endsWith("/server.html"));
	}

	@Test
	public void newerServerVersionOpensLoginPageAndClearsCache() throws Exception {
		// The server reports 5 against a saved 3, so the splash must open the login page, ask for
		// a cache clear and store 5.
		serve(5);
		TestSupport.setParam("jsVersion", "3");
		Intent started = launch(new Intent(app, SplashScreenActivity.class));
		assertEquals(CoreService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		String login = "http://127.0.0.1:" + server.port() + "/cloudorders/public/login.php?dbname=cos"
				+ "&restartAppClass=com.zalvilix.cloudorders.MainActivity&iscos=y";
		assertEquals(login, started.getStringExtra("urlString"));
		assertTrue(started.getBooleanExtra("clearJSVersion", false));
		assertEquals("5", TestSupport.param("jsVersion"));
		File splash = new File(app.getFilesDir(), "splash.png");
		// splash.png is written in the background, so the test waits until the file has content.
		TestSupport.waitFor(() -> splash.length() > 0);
		WebView webView = webView(started);
		assertEquals(login, shadowOf(webView).getLastLoadedUrl());
		assertTrue(shadowOf(webView).wasClearCacheCalled());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes only real images
	public void undecodableSplashImageKeepsTheSavedOne() throws Exception {
		// A copy of the stub data in a temporary folder lets the test replace CHAINO-130010.png
		// with HTML text that no image decoder accepts.
		Path data = Files.createTempDirectory("server").resolve("messages.txt");
		Files.copy(Paths.get("stubs/server/messages.txt"), data);
		Files.write(data.resolveSibling("CHAINO-130010.png"), "<html>busy</html>".getBytes("UTF-8"));
		server = new OrderServer(0, data, 1);
		TestSupport.setParam("sip", "127.0.0.1:" + server.port());
		File splash = new File(app.getFilesDir(), "splash.png");
		// A three-byte file is written first; a length of 3 afterwards shows that the failed
		// decode left it untouched.
		Files.write(splash.toPath(), new byte[] {1, 2, 3});
		launch(new Intent(app, SplashScreenActivity.class));
		// launch returns once the splash finishes, so the image task is awaited as well before the
		// file is checked.
		TestSupport.awaitAsyncTasks();
		assertEquals(3, splash.length());
	}

	@Test
	public void sameServerVersionKeepsCache() throws Exception {
		serve(3);
		TestSupport.setParam("jsVersion", "3");
		Intent started = launch(new Intent(app, SplashScreenActivity.class));
		// The default true makes the assertion fail if the extra is missing; equal versions must
		// give false and keep 3 stored.
		assertFalse(started.getBooleanExtra("clearJSVersion", true));
		assertEquals("3", TestSupport.param("jsVersion"));
	}

	@Test
	public void unreachableServerOpensOfflinePage() throws Exception {
		// The server is started and stopped only to obtain an address nothing answers on; the
		// splash then falls back to the bundled server.html with serip set to that address.
		serve(1);
		String sip = "127.0.0.1:" + server.port();
		server.stop();
		server = null;
		Intent started = launch(new Intent(app, SplashScreenActivity.class));
		String offline = "file:///android_asset/www/server.html?dbname=cos&restartAppClass="
				+ "com.zalvilix.cloudorders.MainActivity&serip=" + sip + "&iscos=y";
		assertEquals(offline, started.getStringExtra("urlString"));
		assertEquals(offline, loadedUrl(started));
	}

	@Test
	public void autoStartOnlyStartsService() {
		Intent intent = new Intent(app, SplashScreenActivity.class).putExtra("autoStart", "Y");
		// Only create() runs: with autoStart Y the splash must already be finishing, have started
		// CoreService and have opened no activity.
		ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class, intent).create();
		assertTrue(splash.get().isFinishing());
		assertEquals(CoreService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void notificationIntentOpensServerPageOfJumpUrl() {
		// Goes straight to MainActivity without the splash; serverIp and jumpUrl alone determine
		// the URL.
		Intent intent = new Intent(app, MainActivity.class).putExtra("serverIp", "127.0.0.1:8080")
				.putExtra("jumpUrl", "viewmessage.php?msgno=M001&dbname=cos");
		assertEquals("http://127.0.0.1:8080/cloudorders/public/viewmessage.php?msgno=M001&dbname=cos", loadedUrl(intent));
	}

	@Test
	public void requestsNotificationPermission() {
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		// The method is called directly, and the first permission in the request must be
		// POST_NOTIFICATIONS.
		splash.checkAndRequestAllPermission();
		assertNotNull(shadowOf(splash).getLastRequestedPermission());
		assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(splash).getLastRequestedPermission().requestedPermissions[0]);
	}
}
