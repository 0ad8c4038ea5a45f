/*
 * Launches the app the way the tests do, with native graphics on a 360x740 dp hdpi screen. It
 * prints the update result, the tab tags, the current heading's label and the editions on the
 * carousel's first page, then renders the decor view to a PNG file. It waits only until the
 * gallery and at least one LayoutPage exist. It reads each page's private edition field by
 * reflection.
 */
package mio.prova.corcomo2;

import static mio.prova.corcomo2.AppHarness.find;

import GUI.ExtendedGallery;
import GUI.NavigationButton;
import GUI.Layouts.LayoutPage;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * README's start: the app in its host, Robolectric, against the backend stand-in. Prints what the
 * home screen holds and writes target/start/home.png. Not one of the tests (run it with -Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-hdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		AppHarness.server();
		AppHarness.reset();
		GarleNoAndroidActivity activity = AppHarness.launch().get();
		// Any result other than RESULT_OK is printed as RESULT_GENERIC_FAIL.
		System.out.println("== Update result: " + (AppHarness.updateResult == android.app.Activity.RESULT_OK ? "RESULT_OK" : "RESULT_GENERIC_FAIL"));
		View root = activity.getWindow().getDecorView();
		garriRel.Harness.waitFor(() -> !find(root, ExtendedGallery.class).isEmpty() && !find(root, LayoutPage.class).isEmpty());
		List<String> tabs = new ArrayList<String>();
		for (NavigationButton button : find(root, NavigationButton.class))
			tabs.add(String.valueOf(button.getTag()));
		System.out.println("== Tab bar: " + tabs);
		System.out.println("== Heading: " + VNPApplication.getInstance().getCurrentHeading().getLabel());
		ExtendedGallery pager = find(root, ExtendedGallery.class).get(0);
		java.lang.reflect.Field edition = LayoutPage.class.getDeclaredField("edition");
		edition.setAccessible(true);
		// When the gallery is at its start, getFirstVisiblePosition is 0 and this picks child 0,
		// the page of adapter position 0.
		for (LayoutPage page : find(pager.getChildAt(-pager.getFirstVisiblePosition()), LayoutPage.class)) {
			VNPObjects.Edizione e = (VNPObjects.Edizione) edition.get(page);
			System.out.println("== Edition: " + e.getKey() + " " + e.getLabel());
		}
		// The pause and the idle of the main looper let pending layout and image work run before
		// drawing, so the PNG shows the loaded page.
		Thread.sleep(1500);
		android.os.Looper.getMainLooper();
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		// The bitmap takes the decor view's laid-out size, which follows the screen qualifiers.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File out = new File("target/start/home.png");
		// Creates target/start when it is missing. Each run overwrites any earlier home.png.
		out.getParentFile().mkdirs();
		try (FileOutputStream stream = new FileOutputStream(out)) {
			// PNG is lossless, so the quality value of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		System.out.println("== Screenshot: " + out.getAbsolutePath());
	}

}
