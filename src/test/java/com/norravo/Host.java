package com.norravo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norravo.service.IRtcServiceCallback;
import com.norravo.service.IRtcServiceInterface;
import com.norravo.service.RtcService;

import io.dcloud.PandoraEntry;
import io.dcloud.common.DHInterface.IWebview;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays the H5+ runtime and the part of Android that Robolectric does not: it opens PandoraEntry
 * as the page's activity, gives bindService RtcService's real binder, creates the feature class
 * that the app's assets register, calls its methods as page script does, and launches each
 * activity the app starts. What the page is handed and what the front screen shows go to the log
 * and to out. Used by the tests, as a rule, and by RtcExample.
 */
public class Host extends ExternalResource implements IWebview {
	/**
	 * report can run on the service's threads while the test thread counts, so the list must allow
	 * both at once.
	 */
	public final List<String> log = new CopyOnWriteArrayList<>();
	public Application app;
	public Activity page;
	public Activity screen;
	public ServiceController<RtcService> service;
	public IRtcServiceInterface binder;
	private Object feature;
	private String shown = "";
	/**
	 * Bound connections seen at the last pump; pump uses it to tell bindService calls from
	 * startService calls.
	 */
	private int bound = 0;
	private final Consumer<String> out;

	public Host(Consumer<String> out) {
		this.out = out;
	}

	@Override
	public void before() throws Exception {
		app = RuntimeEnvironment.getApplication();
		page = Robolectric.buildActivity(PandoraEntry.class).setup().get();
		Intent intent = new Intent(app, RtcService.class);
		service = Robolectric.buildService(RtcService.class, intent).create();
		IBinder serviceBinder = service.get().onBind(intent);
		// Robolectric does not bind services by itself; this makes bindService to RtcService
		// connect to this binder.
		shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), serviceBinder);
		binder = IRtcServiceInterface.Stub.asInterface(serviceBinder);
		// Until something else registers, ServiceTest sees the service's events as "service: …"
		// lines.
		binder.setEventCallback(callback(false));
		String properties = new String(app.getAssets().open("data/dcloud_properties.xml").readAllBytes());
		// The first <feature> entry names the class; with none, group(1) throws.
		Matcher feature = Pattern.compile("<feature [^>]*value=\"([^\"]+)\"").matcher(properties);
		feature.find();
		// The feature class needs a public no-argument constructor.
		this.feature = Class.forName(feature.group(1)).getConstructor().newInstance();
	}

	/** Logs out what is still logged in, so that the next test starts offline, and ends the service. */
	@Override
	public void after() {
		try
		{
			// Counted first so that only a new onlogout ends the wait; nothing is awaited unless
			// logout returns 0.
			long logouts = count("onlogout");
			if(0 == binder.logout())
			{
				await(() -> count("onlogout") > logouts);
			}
		}
		catch(RemoteException e)
		{
			throw new AssertionError(e);
		}
		service.destroy();
	}

	/** Calls the feature's method as page script does and returns the value it gives the page. */
	public String call(String method, String... args) throws Exception {
		try
		{
			// Methods are found by name and the signature (IWebview, JSONArray); every argument
			// arrives as a string, the port included.
			Object value = feature.getClass().getMethod(method, IWebview.class, JSONArray.class)
					.invoke(feature, this, new JSONArray(Arrays.asList(args)));
			// Runs what the call started before its value is handed back.
			pump();
			return (String) value;
		}
		catch(InvocationTargetException e)
		{
			// The feature's own exception is thrown, not the reflection wrapper.
			throw (Exception) e.getCause();
		}
	}

	/** Runs the main looper, starts what the app started, and reports the front screen when it changes. */
	public void pump() throws ClassNotFoundException {
		shadowOf(Looper.getMainLooper()).idle();
		// Robolectric lists each bindService among the started services too.
		int starts = bound - (bound = shadowOf(app).getBoundServiceConnections().size());
		while(null != shadowOf(app).getNextStartedService())
		{
			starts++;
		}
		for(; starts > 0; starts--)
		{
			// Delivers onStartCommand once for each real startService, which is how init's
			// foreground notification appears.
			service.startCommand(0, 1);
		}
		for(Intent intent; null != (intent = shadowOf(app).getNextStartedActivity()); )
		{
			// Every activity the app started is built in turn and becomes the front screen; shown
			// is cleared so a new screen is always reported.
			Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			screen = Robolectric.buildActivity(activity, intent).setup().get();
			shown = "";
			show();
		}
		// Idled again because setup and startCommand can post more work.
		shadowOf(Looper.getMainLooper()).idle();
		show();
	}

	private void show() {
		// "" with no screen yet, "closed" once it is finishing, else its visible text.
		String now = null == screen ? "" : screen.isFinishing() ? "closed" : describe(screen.findViewById(android.R.id.content));
		if(!now.equals(shown))
		{
			shown = now;
			report("screen: " + now);
		}
	}

	/** Clicks the view with that id name on the front screen. */
	public void tap(String idName) throws ClassNotFoundException {
		// The id name is looked up in the app's own package.
		screen.findViewById(app.getResources().getIdentifier(idName, "id", app.getPackageName())).performClick();
		pump();
	}

	/** Waits up to ten seconds, running the main looper, until the condition holds. */
	public void await(BooleanSupplier condition) {
		try
		{
			// Polls every 10 ms; on timeout the whole log is in the failure message.
			for(long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10))
			{
				if(System.currentTimeMillis() > end)
				{
					throw new AssertionError("timed out; saw " + log);
				}
				pump();
			}
		}
		catch(InterruptedException | ClassNotFoundException e)
		{
			throw new AssertionError(e);
		}
	}

	public long count(String text) {
		// Counts lines that contain the text anywhere, not only whole lines.
		return log.stream().filter(line -> line.contains(text)).count();
	}

	/** init, then login as user to the test server, until the page gets onlogin. */
	public void login(String user) throws Exception {
		call("init", "page");
		long logins = count("onlogin");
		call("login", "127.0.0.1", String.valueOf(serverPort()), user, "pwd");
		// Waits for one more onlogin than before, so repeated logins in one test work.
		await(() -> count("onlogin") > logins);
	}

	/** A service callback that logs each event; with fail it then throws, as one in a dead process does. */
	public IRtcServiceCallback callback(boolean fail) {
		return (IRtcServiceCallback) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IRtcServiceCallback.class},
				(proxy, method, args) -> {
					// Logged as, for example, "service: onlogin [alice]", before any failure is
					// thrown.
					report("service: " + method.getName().toLowerCase() + " " + Arrays.toString(args));
					if(fail)
					{
						// Passes through the proxy unwrapped because the interface's methods
						// declare RemoteException.
						throw new RemoteException();
					}
					return null;
				});
	}

	@Override
	public Activity getActivity() {
		return page;
	}

	@Override
	public void evalJS(String script) {
		report("page: " + script);
	}

	private void report(String line) {
		log.add(line);
		out.accept(line);
	}

	private static String describe(View view) {
		if(view.getVisibility() != View.VISIBLE)
		{
			return "";
		}
		if(view instanceof TextView)
		{
			// Buttons are TextViews too, so their labels show, as in "[bob] [挂断] ".
			return "[" + ((TextView) view).getText() + "] ";
		}
		String text = "";
		for(int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			text += describe(((ViewGroup) view).getChildAt(i));
		}
		return text;
	}

	private static int port;

	/** The call server of stubs/, started once for the tests on a free loopback port. */
	public static synchronized int serverPort() throws Exception {
		if(0 == port)
		{
			// A free port is found and released, then handed to the server.
			try(ServerSocket probe = new ServerSocket(0))
			{
				port = probe.getLocalPort();
			}
			// The relative path needs the project root as working directory, and python3 on the
			// path.
			Process server = new ProcessBuilder("python3", "stubs/call_server.py", String.valueOf(port))
					.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.INHERIT).start();
			// One server serves every test in the JVM and stops when the JVM exits.
			Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
			// Peer retries until the server accepts and answers a login, so the port is returned
			// only once the server is ready. Peer calls back into this method; the lock is
			// reentrant and port is already set.
			new Peer("probe").close();
		}
		return port;
	}

	/** Another user, on the test's own socket, speaking the call server's line protocol. */
	public static class Peer implements AutoCloseable {
		private final Socket socket;
		private final BufferedReader in;
		private final PrintWriter out;

		public Peer(String user) throws Exception {
			Socket connected = null;
			// About 100 tries 50 ms apart, roughly five seconds, before the last failure is
			// thrown.
			for(int tries = 0; null == connected; tries++)
			{
				try
				{
					connected = new Socket("127.0.0.1", serverPort());
				}
				catch(IOException e)
				{
					if(tries > 100)
					{
						throw e;
					}
					Thread.sleep(50);
				}
			}
			socket = connected;
			// A read that gets no line for 10 s throws instead of hanging the test.
			socket.setSoTimeout(10000);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			out = new PrintWriter(socket.getOutputStream(), true);
			send("LOGIN " + user + " pwd");
			// Returns only after the server has answered the login.
			expect("1 " + user);
		}

		public void send(String line) {
			// Always "\n", whatever the platform's line separator.
			out.print(line + "\n");
			out.flush();
		}

		/** Reads the server's lines until one starts with prefix, and returns it. */
		public String expect(String prefix) throws IOException {
			String line;
			// Lines that do not start with the prefix are read and dropped.
			while(!(line = in.readLine()).startsWith(prefix))
			{
			}
			return line;
		}

		@Override
		public void close() throws IOException {
			socket.close();
		}
	}
}
