/*
 * Calls the feature's methods the way page script does and checks the strings returned, the
 * callback scripts the page receives, and what Android records for the service and its
 * notifications.
 */
package com.norravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Page script's jobs through RtcFeatureImpl, CltApi, RtcService, libcltapi and the call server. */
@RunWith(RobolectricTestRunner.class)
public class FeatureTest {
	@Rule
	public final Host h = new Host(line -> { });

	@Test
	public void initStartsTheServiceInTheForegroundAndBindsIt() throws Exception {
		assertEquals("\"true\"", h.call("init", "page"));
		assertNotNull(shadowOf(h.service.get()).getLastForegroundNotification());
		// One connection means Init bound the service exactly once.
		assertEquals(1, shadowOf(h.app).getBoundServiceConnections().size());
	}

	@Test
	public void loginAgainWhileOnlineSendsOnloginAgain() throws Exception {
		h.login("alice");
		assertEquals("\"true\"", h.call("isOnline"));
		// Logging in while already online still returns "true" and runs the whole login again.
		assertEquals("\"true\"", h.call("login", "127.0.0.1", String.valueOf(Host.serverPort()), "alice", "pwd"));
		// Two counts mean the page got one onlogin for each login.
		assertEquals(2, h.count("page: callback(\"page\", 1, [\"onlogin\"], true);"));
	}

	@Test
	public void logoutSendsOnlogoutAndGoesOffline() throws Exception {
		h.login("alice");
		assertEquals("\"true\"", h.call("logout"));
		h.await(() -> h.count("[\"onlogout\"]") == 1);
		assertEquals("\"false\"", h.call("isOnline"));
	}

	@Test
	public void loginFailsWhereNoServerListensAndAnEmptyUserIsRefused() throws Exception {
		h.call("init", "page");
		assertEquals("\"false\"", h.call("isOnline"));
		// Nothing listens on port 1, so login fails at once and returns "false".
		assertEquals("\"false\"", h.call("login", "127.0.0.1", "1", "alice", "pwd"));
		// An empty user id is accepted here with "true", but the login then ends in onlogout and
		// never reaches onlogin.
		assertEquals("\"true\"", h.call("login", "127.0.0.1", String.valueOf(Host.serverPort()), "", "pwd"));
		h.await(() -> h.count("[\"onlogout\"]") == 1);
		assertEquals(0, h.count("onlogin"));
	}

	@Test
	public void savedMsgNotifyFiresTheMessageCallbackOnceItIsSet() throws Exception {
		// Without a message callback set there is nothing to notify, so the result is "false".
		assertEquals("\"false\"", h.call("savedMsgNotify"));
		assertEquals("\"true\"", h.call("setMsgCallback", "messages"));
		assertEquals("\"true\"", h.call("savedMsgNotify"));
		// The message callback gets an empty args array and status 1.
		assertEquals(1, h.count("page: callback(\"messages\", 1, [], true);"));
	}

	@Test
	public void messageReachesThePageAndPostsANotification() throws Exception {
		h.login("alice");
		// Alice sends to herself, so the same session both sends and receives the message.
		assertEquals(0, h.binder.sendP2PMsg("alice", "{\"content\":\"1hello\"}"));
		h.await(() -> h.count("[\"msg\",\"{\\\"content\\\":\\\"1hello\\\"}\"]") == 1);
		NotificationManager manager = (NotificationManager) h.app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getNotification(1);
		// The content's first character picks the kind; here "1hello" shows as the text "hello".
		assertEquals("hello", notification.extras.getString(Notification.EXTRA_TEXT));
	}
}
