/*
 * Tests message polling against an OrderServer read from stubs/server/messages.txt, started before
 * and stopped after each test. Each test writes settings with TestSupport, runs CoreService once
 * through poll and waits for its AsyncTasks. It then checks the shadow notification manager, the
 * tbsmobilemessage row count and which messages the server still holds; the alarm test reads the
 * shadow AlarmManager instead.
 */
package com.zalvilix.cloudorders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.Settings;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.List;

import orderserver.OrderServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class CoreServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private OrderServer server;

	@Before
	public void startServer() throws Exception {
		server = new OrderServer(0, Paths.get("stubs/server/messages.txt"), 1);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private void poll(int msgTimeInterval) {
		Intent intent = ProcessMessageService.createProcessMsgIntent(app, msgTimeInterval, CoreService.class.getName());
		// create() followed by startCommand(0, 1) is a single start with flags 0 and start id 1;
		// the service's work runs asynchronously, so poll waits for it.
		Robolectric.buildService(CoreService.class, intent).create().startCommand(0, 1);
		TestSupport.awaitAsyncTasks();
	}

	private ShadowNotificationManager notificationManager() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private List<Notification> notifications() {
		return notificationManager().getAllNotifications();
	}

	private int storedMessages() {
		MyDataBaseHelper helper = TestSupport.db();
		// count(*) always yields exactly one row, so moveToFirst needs no check.
		Cursor c = helper.getReadableDatabase().rawQuery("select count(*) from tbsmobilemessage", null);
		c.moveToFirst();
		int count = c.getInt(0);
		c.close();
		helper.close();
		return count;
	}

	private static void restartNotifyIds() throws Exception {
		// a new process counts notification ids from 1000 again
		Field notifyId = ProcessMessageService.class.getDeclaredField("notifyId");
		notifyId.setAccessible(true);
		notifyId.set(null, 1000);
	}

	@Test
	public void pollStoresAndNotifiesNewMessagesOnce() throws Exception {
		restartNotifyIds();
		// sip is stored as host:port without a scheme, the same value the notification carries as
		// serverIp.
		TestSupport.setParam("sip", "127.0.0.1:" + server.port());
		TestSupport.setParam("cust", "C001");
		TestSupport.setParam("appsetup", "yyyy");
		poll(5);

		List<Notification> shown = notifications();
		assertEquals(2, shown.size());
		assertEquals(2, storedMessages());
		// Notification order is not fixed, so the one titled 訂單通知 is found by its title.
		Notification first = shown.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).equals("訂單通知") ? shown.get(0) : shown.get(1);
		assertEquals("您的訂單已出貨", first.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent open = shadowOf(first.contentIntent).getSavedIntent();
		assertEquals(DefineData.mainActiveFullName, open.getComponent().getClassName());
		// The jumpUrl joins the message number with dbname, restartAppClass and iscos;
		// MainActivity later prefixes it with the server address and /cloudorders/public/.
		assertEquals("viewmessage.php?msgno=M001&dbname=cos&restartAppClass=com.zalvilix.cloudorders.MainActivity&iscos=y",
				open.getStringExtra("jumpUrl"));
		assertEquals("127.0.0.1:" + server.port(), open.getStringExtra("serverIp"));
		assertEquals(DefineData.serverProjectName, open.getStringExtra("serverProjectName"));
		// the reply message (itype 2) is deleted on the server, the other one is kept
		assertFalse(server.holds("M002"));
		assertTrue(server.holds("M001"));

		// A second poll of the same messages adds no notification and no row, so messages already
		// stored are recognised and skipped.
		poll(5);
		assertEquals(2, notifications().size());
		assertEquals(2, storedMessages());

		restartNotifyIds();
		// With cust C002 the server returns M003, and after the reset its notification takes id
		// 1000.
		TestSupport.setParam("cust", "C002");
		poll(5);
		Notification latest = notificationManager().getNotification(1000);
		assertEquals("Another customer's message", latest.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertTrue(shadowOf(latest.contentIntent).getSavedIntent().getStringExtra("jumpUrl").startsWith("viewmessage.php?msgno=M003&"));
	}

	@Test
	public void changedCheckTimeReschedulesService() {
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Polled with 60, neither chkt 5 nor chkt 60 leads to an alarm.
		TestSupport.setParam("chkt", "5");
		poll(60);
		assertNull(shadowOf(alarms).peekNextScheduledAlarm());
		TestSupport.setParam("chkt", "60");
		poll(60);
		assertNull(shadowOf(alarms).peekNextScheduledAlarm());

		// Polled with 5 while chkt is 60, the service schedules a repeating alarm of 60 × 1000 =
		// 60000 ms whose intent restarts CoreService with msgTimeInterval 60.
		poll(5);
		ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
		assertEquals(60000, alarm.getIntervalMs());
		Intent restart = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(CoreService.class.getName(), restart.getComponent().getClassName());
		assertEquals(60, restart.getIntExtra("msgTimeInterval", 0));
	}

	@Test
	public void missingCustomerOrServerRequestsNothing() {
		// The first poll has cust but no sip, and the second has sip but an empty cust; neither
		// may reach the server, so M002, which a successful poll deletes, is still held.
		TestSupport.setParam("cust", "C001");
		poll(5);
		TestSupport.setParam("sip", "127.0.0.1:" + server.port());
		TestSupport.setParam("cust", "");
		poll(5);
		assertTrue(notifications().isEmpty());
		assertEquals(0, storedMessages());
		assertTrue(server.holds("M002"));
	}

	@Test
	public void opensNotificationSettingsOfApp() {
		// A started MainActivity is the context from which the settings screen is opened.
		ProcessMessageService.openNotificationSettingsForApp(TestSupport.startWebActivity(new Intent()));
		Intent settings = shadowOf(app).getNextStartedActivity();
		assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
		assertEquals(app.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
	}
}
