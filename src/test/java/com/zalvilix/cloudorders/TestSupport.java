/*
 * Gives tests the same database, threads and Cordova objects the app uses. Each database helper
 * opens and closes its own MyDataBaseHelper, so no connection stays open between test steps.
 * waitFor and awaitAsyncTasks run the main looper so that posted results are delivered. exec
 * drives a plugin action through Cordova's PluginManager and reads the encoded reply from the
 * bridge queue.
 */
package com.zalvilix.cloudorders;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.NativeToJsMessageQueue;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Shared test steps: the settings database, waiting on background work, and the JS bridge. */
public final class TestSupport {
	private TestSupport() {
	}

	public static MyDataBaseHelper db() {
		Context app = RuntimeEnvironment.getApplication();
		// For example, <app data>/app_database/cos.db; with version 1 the helper's onCreate makes
		// the tables on first open.
		return MyDataBaseHelper.getDB(app, app.getDir("database", Context.MODE_PRIVATE).getPath()
				+ "/" + DefineData.projectDBName + ".db", null, 1);
	}

	public static void setParam(String field, String value) {
		MyDataBaseHelper helper = db();
		// Delete followed by insert keeps one row per field, since tbordersetup has no key to
		// replace on.
		helper.getWritableDatabase().execSQL("delete from tbordersetup where paramfield=?", new Object[] { field });
		helper.getWritableDatabase().execSQL("insert into tbordersetup (paramfield,paramvalue) values (?,?)",
				new Object[] { field, value });
		helper.close();
	}

	public static String param(String field) {
		MyDataBaseHelper helper = db();
		Cursor c = helper.getReadableDatabase().rawQuery("select paramvalue from tbordersetup where paramfield=?",
				new String[] { field });
		// A missing field gives null, not an empty string.
		String value = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		helper.close();
		return value;
	}

	/** Runs the main looper until the condition holds (background threads post to it). */
	public static void waitFor(BooleanSupplier condition) {
		// 15 s deadline; each round idles the main looper and then sleeps 20 ms, so the condition
		// is rechecked at most about 50 times a second.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits until the AsyncTasks started so far have run (they share one serial executor). */
	public static void awaitAsyncTasks() {
		CountDownLatch done = new CountDownLatch(1);
		// A no-op task queued behind the earlier ones counts down only after they finish, because
		// SERIAL_EXECUTOR runs tasks one at a time in order; the final idle delivers what they
		// posted to the main looper.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		try {
			done.await(15, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static MainActivity startWebActivity(Intent intent) {
		// setup() takes the activity through create, start, resume and visible, so MainActivity's
		// onCreate has already chosen and loaded its page.
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	public static CordovaWebView appView(CordovaActivity activity) {
		// appView is not public on CordovaActivity, so it is read by reflection.
		return (CordovaWebView) field(CordovaActivity.class, "appView", activity);
	}

	/** The JS bridge's queue, in no-op bridge mode so that plugin results are kept. */
	public static NativeToJsMessageQueue bridgeQueue(CordovaActivity activity) {
		NativeToJsMessageQueue queue = (NativeToJsMessageQueue) field(appView(activity).getEngine().getClass(),
				"nativeToJsMessageQueue", appView(activity).getEngine());
		queue.setBridgeMode(0);
		return queue;
	}

	/** Calls the plugin as cordova.exec does; returns what the bridge got for this call. */
	public static String exec(CordovaActivity activity, String action, String argsJson) {
		NativeToJsMessageQueue queue = bridgeQueue(activity);
		// The callback id is cb- followed by the action, which is why replies read like S01
		// cb-re_get_result s…; idling runs plugin work that was posted to the main looper.
		appView(activity).getPluginManager().exec("ZalviLixAppPlugIn", action, "cb-" + action, argsJson);
		shadowOf(Looper.getMainLooper()).idle();
		// popAndEncode gives null when nothing was queued, and String.valueOf turns that into
		// "null", the value tests expect from actions that answer later.
		return String.valueOf(queue.popAndEncode(false));
	}

	/** A private field's value, read by reflection. */
	public static Object field(Class<?> type, String name, Object target) {
		try {
			Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(target);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
