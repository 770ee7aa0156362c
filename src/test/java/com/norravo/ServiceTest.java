/*
 * Talks to RtcService through its binder directly, without CltApi, using the Host's proxy
 * callback, which logs every event as "service: <name> [args]". It also checks the
 * SharedPreferences store that keeps messages the callback could not take and replays them, and
 * the notification the service posts for each message.
 */
package com.norravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.norravo.service.RtcService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** RtcService's jobs through its binder, and the rules of its events. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
	@Rule
	public final Host h = new Host(line -> { });

	/**
	 * Waits on the proxy callback's log line, since the binder's login returns before the server
	 * answers.
	 */
	private void login(String user) throws Exception {
		h.binder.login("127.0.0.1", Host.serverPort(), user, "pwd");
		h.await(() -> h.count("service: onlogin [" + user + "]") == 1);
	}

	private Notification notification() {
		return shadowOf((NotificationManager) h.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
	}

	private SharedPreferences stored() {
		// The store holds the count under "num" and the messages under "msg_<index>".
		return h.app.getSharedPreferences("data", Context.MODE_PRIVATE);
	}

	@Test
	public void stopServiceStopsIt() throws Exception {
		h.binder.stopService();
		assertTrue(shadowOf(h.service.get()).isStoppedBySelf());
	}

	@Test
	public void sendP2PMsgDeliversToThatUser() throws Exception {
		login("alice");
		try(Host.Peer bob = new Host.Peer("bob"))
		{
			assertEquals(0, h.binder.sendP2PMsg("bob", "{\"content\":\"1hi\"}"));
			// The peer receives the message as "6 " followed by the JSON unchanged.
			assertEquals("6 {\"content\":\"1hi\"}", bob.expect("6 "));
		}
	}

	@Test
	public void messageTheCallbackCannotTakeIsStoredAndReplayedWithItsNotification() throws Exception {
		login("alice");
		// A callback that throws RemoteException, as one in a dead process does, makes the service
		// store the message.
		h.binder.setEventCallback(h.callback(true));
		h.binder.sendP2PMsg("alice", "{\"content\":\"2img\"}");
		h.await(() -> stored().getInt("num", 0) == 1);
		h.binder.setEventCallback(h.callback(false));
		// Two lines: the failed delivery, which the proxy logs before it throws, and the replay
		// once a working callback is set.
		assertEquals(2, h.count("service: onp2pmsg [{\"content\":\"2img\"}]"));
		assertEquals(0, stored().getInt("num", -1));
		assertEquals("[图片]", notification().extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void replayKeepsWhatFailsAgainRenumberedFromZero() throws Exception {
		// The stored entries skip msg_1, and num says 3 even though only two messages are present.
		stored().edit().putInt("num", 3).putString("msg_0", "{\"content\":\"1a\"}").putString("msg_2", "{\"content\":\"1b\"}").commit();
		h.binder.setEventCallback(h.callback(true));
		// Setting a callback replays at once; both messages fail again and are kept as msg_0 and
		// msg_1, so num becomes 2 and msg_2 is removed.
		assertEquals(2, stored().getInt("num", 0));
		assertEquals("{\"content\":\"1b\"}", stored().getString("msg_1", ""));
		assertNull(stored().getString("msg_2", null));
	}

	@Test
	public void eachKindOfMessageGivesItsNotification() {
		RtcService service = h.service.get();
		// Each row gives the message, the expected title and the expected text: "1hello" gives
		// "hello", "3voice" gives "[语音]", and content that is itself JSON supplies its own title
		// and msg.
		String[][] kinds = {
			{"{\"content\":\"1hello\"}", "收到一条新消息", "hello"},
			{"{\"content\":\"3voice\"}", "收到一条新消息", "[语音]"},
			{"{\"content\":\"{\\\"title\\\":\\\"T\\\",\\\"msg\\\":\\\"M\\\"}\"}", "T", "M"},
		};
		for(String[] kind : kinds)
		{
			service.onMsgEvent(6, kind[0]);
			assertEquals(kind[1], notification().extras.getString(Notification.EXTRA_TITLE));
			assertEquals(kind[2], notification().extras.getString(Notification.EXTRA_TEXT));
		}
		// A message that is not JSON leaves the last notification ("M") in place and is never
		// handed to the callback.
		service.onMsgEvent(6, "not json");
		assertEquals("M", notification().extras.getString(Notification.EXTRA_TEXT));
		assertEquals(0, h.count("not json"));
	}

	@Test
	public void establishedHandsOnTheTurnServerUserAndPassword() {
		// The payload is split on '$' into server, user and password; "pass" has no '$', so the
		// server and user arrive empty.
		h.service.get().onMsgEvent(4, "turn:host$user$pass");
		h.service.get().onMsgEvent(4, "pass");
		assertEquals(1, h.count("service: oncallestablished [turn:host, user, pass]"));
		assertEquals(1, h.count("service: oncallestablished [, , pass]"));
	}

	@Test
	public void callsRelayTheirEventsAndIsCallerTellsTheSides() throws Exception {
		login("alice");
		try(Host.Peer bob = new Host.Peer("bob"))
		{
			assertEquals(0, h.binder.makeCall("bob"));
			bob.expect("3 alice");
			// isCaller reports 1 on the side that placed the call and 0 on the side that was
			// called.
			assertEquals(1, h.binder.isCaller());
			bob.send("ANSWER");
			// substring(2) drops "4 ", and replacing '$' with ", " turns the payload into the form
			// Arrays.toString gives the three logged arguments.
			String turn = bob.expect("4 turn:127.0.0.1:3478$").substring(2);
			h.await(() -> h.count("service: oncallestablished [" + turn.replace("$", ", ") + "]") == 1);
			h.binder.hangupCall();
			bob.expect("5");
			h.await(() -> h.count("service: onhangup") == 1);
			bob.send("CALL alice");
			h.await(() -> h.count("service: oncallin [bob]") == 1);
			assertEquals(0, h.binder.isCaller());
			h.binder.rejectCall();
			bob.expect("5");
		}
	}
}
