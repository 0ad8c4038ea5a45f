package garriRel;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import garriRel.ContentCenter.CacheManager;
import garriRel.ContentCenter.ContentCenter;
import garriRel.ContentCenter.FilesystemManager;
import garriRel.Database.DatabaseCenter;
import garriRel.Helper.UniversalGetter;
import garriRel.Networking.NetworkChecker;
import garriRel.Networking.WebkitCookieManagerProxy;

import java.io.IOException;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * Shared test plumbing: fresh framework singletons per test (Robolectric keeps statics across tests
 * but gives each test a new Application), waiting on worker threads, a local HTTP server.
 */
public final class Harness {

	/** Drops the singletons so the next getInstance builds them on this test's Application. */
	public static void resetFramework() throws Exception {
		waitForAppThreads();
		// Each of these keeps its singleton in a private static field named instance; once it is
		// null, getInstance builds a new one.
		for (Class<?> c : new Class<?>[] { ContentCenter.class, CacheManager.class, FilesystemManager.class, DatabaseCenter.class }) {
			java.lang.reflect.Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		NetworkChecker.clearInstance();
		UniversalGetter.setInstancer(null);
		UniversalGetter.setContext(RuntimeEnvironment.getApplication());
		// As the app does at start (VNPApplication)
		CookieHandler.setDefault(new WebkitCookieManagerProxy());
	}

	/** Runners of the JDK, the test tools and the stand-in, and the framework's long-lived workers. */
	private static final String[] NOT_ENDING = { "java.", "jdk.", "sun.", "com.sun.", "org.robolectric.", "org.junit.",
			"org.apache.maven.", "stubserver.", "garriRel.ContentCenter.ContentCenter$", "garriRel.GUI.Animations.TweenLooper" };

	/**
	 * Waits (30 s at the most) for the threads that an earlier test's app started (editions loader,
	 * background download, VersioningCenter...) to end, so none of them builds a singleton while
	 * they are cleared.
	 */
	private static void waitForAppThreads() throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		// Joins one thread at a time, then looks again; a thread still running at the 30 s limit
		// is left without failing the test.
		for (Thread running; (running = appThread()) != null && System.currentTimeMillis() < end;)
			running.join(Math.max(1, end - System.currentTimeMillis()));
	}

	/** A live thread that runs app code, known by the outermost frame past Thread's own; or null. */
	private static Thread appThread() {
		for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
			StackTraceElement[] stack = entry.getValue();
			// Walks up from the bottom of the stack past Thread's own frames, such as run, to the
			// first frame of the code the thread runs.
			int i = stack.length - 1;
			while (i >= 0 && stack[i].getClassName().equals(Thread.class.getName()))
				i--;
			// A thread with no other frame cannot be classified, and joining the current thread
			// would never return.
			if (i < 0 || entry.getKey() == Thread.currentThread())
				continue;
			boolean app = true;
			// Any listed prefix marks the thread as one not to wait for.
			for (String prefix : NOT_ENDING)
				app &= !stack[i].getClassName().startsWith(prefix);
			if (app)
				return entry.getKey();
		}
		return null;
	}

	/** Idles the main looper until the condition holds; fails after the time limit. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("condition not reached in time");
			// Runs the work posted to the main looper, so callbacks delivered there can make the
			// condition true.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	public static HttpServer server() throws IOException {
		// Port 0 lets the system pick a free port, which url() reads back.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
		return server;
	}

	public static String url(HttpServer server, String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public static void reply(HttpExchange ex, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		// Content-Length is the real body length, so the client's length check passes.
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}
}
