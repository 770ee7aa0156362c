/*
 * Drives the call screen through the feature and a Host.Peer socket, checking by the screen's text
 * which buttons show and when it closes.
 */
package com.norravo;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The call screen, as page script's makeCall and an incoming call open it; bob is the test's own socket. */
@RunWith(RobolectricTestRunner.class)
public class CallScreenTest {
	@Rule
	public final Host h = new Host(line -> { });

	@Test
	public void makeCallOpensTheCallerScreenThatClosesWhenTheCallEnds() throws Exception {
		h.login("alice");
		try(Host.Peer bob = new Host.Peer("bob"))
		{
			// The page gets a quoted JS string, so success reads as "\"true\"".
			assertEquals("\"true\"", h.call("makeCall", "bob"));
			assertEquals(1, h.count("screen: [bob] [挂断] "));
			// The placed call reaches bob as a line that starts "3 " followed by the caller's id.
			bob.expect("3 alice");
			bob.send("ANSWER");
			h.await(() -> h.count("screen: [bob 已接通] [挂断] ") == 1);
			h.tap("button_call_disconnect");
			// Hanging up reaches the peer as a line that starts "5".
			bob.expect("5");
			h.await(() -> h.count("screen: closed") == 1);
		}
	}

	@Test
	public void callToAUserWhoIsNotOnlineClosesTheScreen() throws Exception {
		h.login("alice");
		// No peer is connected as "nobody", so the server ends the call and the screen closes
		// without any tap.
		h.call("makeCall", "nobody");
		h.await(() -> h.count("screen: closed") == 1);
	}

	@Test
	public void incomingCallOpensTheCalleeScreenToAnswer() throws Exception {
		h.login("alice");
		try(Host.Peer bob = new Host.Peer("bob"))
		{
			bob.send("CALL alice");
			h.await(() -> h.count("screen: [bob] [接听] [拒绝] ") == 1);
			h.tap("button_call_answer");
			bob.expect("4 ");
			h.await(() -> h.count("screen: [bob 已接通] [挂断] ") == 1);
			bob.send("HANGUP");
			h.await(() -> h.count("screen: closed") == 1);
		}
	}

	@Test
	public void rejectEndsTheCallersCall() throws Exception {
		h.login("alice");
		try(Host.Peer bob = new Host.Peer("bob"))
		{
			bob.send("CALL alice");
			// Waiting for the answer button alone is enough to know that the callee screen is up.
			h.await(() -> h.count("[接听]") == 1);
			h.tap("button_call_reject");
			bob.expect("5");
			h.await(() -> h.count("screen: closed") == 1);
		}
	}
}
