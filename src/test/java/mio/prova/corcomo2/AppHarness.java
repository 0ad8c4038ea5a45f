package mio.prova.corcomo2;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import garriRel.Harness;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import mio.prova.corcomo2.GUI.Updater;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import stubserver.StubServer;

/**
 * Runs the app as a device would: the backend stand-in behind the proxy setting, a device id,
 * GarleNoAndroidActivity launched and the Updater it starts run to its result.
 */
public final class AppHarness {

	private static StubServer server = null;

	/**
	 * A fresh stand-in on the default data (or the data folder named by stubserver.data): logins,
	 * purchases and favourites of an earlier test do not carry over.
	 */
	public static StubServer server() throws java.io.IOException {
		// Only one server is held here; the previous one is stopped so two never run at once
		// through this field.
		if (server != null)
			server.stop();
		server = new StubServer();
		// Port 0 picks a free port, which useServer reads back through getPort.
		server.start(0);
		return useServer(server);
	}

	/** Points the app's traffic at the given stand-in. */
	public static StubServer useServer(StubServer stub) {
		// Plain-HTTP connections go through this proxy, so every host name the app asks for
		// reaches the local server.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + stub.getPort());
		return stub;
	}

	/** A stand-in on its own data folder, for a changed configuration. */
	public static StubServer serverOn(File data) throws java.io.IOException {
		// This does not become the proxy target; useServer switches to it.
		StubServer stub = new StubServer(data);
		stub.start(0);
		return stub;
	}

	/** A copy of the stock data in the given folder, with one of its files edited. */
	public static File data(File folder, String file, UnaryOperator<String> edit) throws java.io.IOException {
		// The folder must not hold these names yet, because Files.copy without REPLACE_EXISTING
		// fails on an existing target.
		for (File f : new File("stubs/server/data").listFiles())
			Files.copy(f.toPath(), new File(folder, f.getName()).toPath());
		File edited = new File(folder, file);
		Files.writeString(edited.toPath(), edit.apply(Files.readString(edited.toPath())));
		return folder;
	}

	/** Fresh singletons on this test's Application, then the application's own start. */
	public static void reset() throws Exception {
		Harness.resetFramework();
		// Cleared before onCreate, so the application's start builds them again on this test's
		// Application.
		for (String name : new String[] { "Networking.VersioningCenter.instance", "GarleNo.User.instance", "GUI.PaperView.instance",
				"mio.prova.corcomo2.AnalyticsTracker.instance", "mio.prova.corcomo2.GarleNoAndroidActivity.instance" })
			setStatic(name, null);
		((VNPApplication) RuntimeEnvironment.getApplication()).onCreate();
		// Set after onCreate, once the database instance of this Application exists.
		setStatic("Networking.VersioningCenter.databaseInstance", GarleNo.VNPDatabaseCenter.getInstance());
		setStatic("GUI.NavigationButton.databaseInstance", GarleNo.VNPDatabaseCenter.getInstance());
		// A fixed device id, the same on every run.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
	}

	private static void setStatic(String name, Object value) throws Exception {
		// The text after the last dot names the field and the rest the class, e.g.
		// "GUI.PaperView.instance" gives class GUI.PaperView and field instance.
		int dot = name.lastIndexOf('.');
		java.lang.reflect.Field f = Class.forName(name.substring(0, dot)).getDeclaredField(name.substring(dot + 1));
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Logs the app's session in at the stand-in, as the account page's form does; the reply's code. */
	public static int login(String user, String password) throws java.io.IOException {
		java.net.HttpURLConnection post = (java.net.HttpURLConnection) new java.net.URL("http://apps.newsreader.example/login").openConnection();
		post.setDoOutput(true);
		// Sends the app's own session id, so the login applies to the session the app uses.
		post.setRequestProperty("Cookie", "VNPSESSION=" + GarleNo.VNPDatabaseCenter.getInstance().getSession());
		try (java.io.OutputStream out = post.getOutputStream()) {
			// The values go in without URL encoding, so they must not hold '&', '=' or '%'.
			out.write(("user=" + user + "&password=" + password).getBytes(java.nio.charset.StandardCharsets.UTF_8));
		}
		return post.getResponseCode();
	}

	/** The result code the Updater ended with, once launch() has run. */
	public static int updateResult;

	/** Launches the app and runs its update; the main activity is left on the screen it builds. */
	public static ActivityController<GarleNoAndroidActivity> launch() throws Exception {
		ActivityController<GarleNoAndroidActivity> main = Robolectric.buildActivity(GarleNoAndroidActivity.class).setup();
		// setup() runs the activity through onResume, by which point it has started the Updater
		// for a result.
		runUpdate(main.get());
		return main;
	}

	/** Runs the Updater that the activity started and hands its result back. */
	public static void runUpdate(GarleNoAndroidActivity activity) throws Exception {
		// Robolectric does not run a started activity by itself, so the Updater is built here from
		// the intent the activity asked for.
		Intent forUpdater = shadowOf(activity).getNextStartedActivityForResult().intent;
		final ActivityController<Updater> updater = Robolectric.buildActivity(Updater.class, forUpdater).setup();
		// isFinishing turns true once the Updater has called finish with its result.
		Harness.waitFor(() -> updater.get().isFinishing());
		ShadowActivity shadow = shadowOf(updater.get());
		updateResult = shadow.getResultCode();
		// Torn down before the result is handed back, as the system would do after finish.
		updater.pause().stop().destroy();
		shadowOf(activity).receiveResult(forUpdater, updateResult, shadow.getResultIntent());
		// Runs the work the activity posts when it receives the result.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** The views of a type under a view, in drawing order. */
	public static <T> List<T> find(View view, Class<T> type) {
		List<T> found = new ArrayList<T>();
		// Depth first, with each parent before its children.
		if (type.isInstance(view))
			found.add(type.cast(view));
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				found.addAll(find(((ViewGroup) view).getChildAt(i), type));
		return found;
	}
}
