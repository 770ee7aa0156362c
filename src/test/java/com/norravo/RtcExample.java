package com.norravo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The example: the app as the H5+ runtime starts it, under Robolectric. Each line of standard
 * input "method arg…" calls the feature's method of that name as page script does and prints
 * the value returned; "tap <id name>" clicks that view on the front screen. What the page is
 * handed and what the call screen shows are printed as they come. Started as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class RtcExample {
	@Test
	public void run() throws Exception {
		// Android log output goes to the console along with the host's lines.
		ShadowLog.stream = System.out;
		Host host = new Host(System.out::println);
		// No rule runs here, so before is called directly.
		host.before();
		BlockingQueue<String> lines = new LinkedBlockingQueue<>();
		// Standard input is read on its own thread so the loop keeps pumping while nothing is
		// typed.
		Thread input = new Thread(() -> {
			try(BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8")))
			{
				for(String line; null != (line = in.readLine()); )
				{
					lines.add(line);
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		});
		input.start();
		// Runs until input has ended and every queued line is handled.
		while(input.isAlive() || !lines.isEmpty())
		{
			// The 50 ms wait keeps events and screens printed even with no input.
			String line = lines.poll(50, TimeUnit.MILLISECONDS);
			host.pump();
			// A blank line yields one empty word, which is skipped below.
			String[] words = null == line ? new String[0] : line.trim().split("\\s+");
			try
			{
				// Only "tap" with exactly one argument taps; anything else is a feature method.
				if(words.length == 2 && words[0].equals("tap"))
				{
					host.tap(words[1]);
				}
				else if(words.length > 0 && !words[0].isEmpty())
				{
					System.out.println("-> " + host.call(words[0], Arrays.copyOfRange(words, 1, words.length)));
				}
			}
			catch(Exception e)
			{
				// A failing line is printed, and the loop goes on.
				System.out.println("error: " + e);
			}
		}
	}
}
