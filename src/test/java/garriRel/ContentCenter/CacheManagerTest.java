package garriRel.ContentCenter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import garriRel.Harness;
import garriRel.ContentCenter.ContentRequest.CacheStates;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CacheManagerTest {

	private CacheManager cm;

	@Before
	public void setUp() throws Exception {
		// Statics survive between Robolectric tests; without this reset the CacheManager of an
		// earlier test, with its entries, would be reused here.
		Harness.resetFramework();
		cm = CacheManager.getInstance();
	}

	/**
	 * Requests with the same URL and MIME are equal, so id(n) built twice names the same cache
	 * entry.
	 */
	private static ContentRequest id(int n) {
		return new ContentRequest("http://h/" + n, MIME.IMAGE);
	}

	private static Bitmap bitmap() {
		return Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
	}

	@Test
	public void pushGetRetainReleaseOnTheThreeLevels() {
		Bitmap b1 = bitmap(), b2 = bitmap(), b3 = bitmap();
		cm.push(id(1), b1, CacheStates.PERMACACHE_LV1);
		cm.push(id(2), b2, CacheStates.PERMACACHE_LV2);
		cm.push(id(3), b3, CacheStates.CACHE);
		// Each get holds the object once more
		assertSame(b1, cm.get(id(1)));
		assertSame(b2, cm.get(id(2)));
		assertSame(b3, cm.get(id(3)));

		// Level 2: pusher + get + retain = 3 holders, released by id or by object; freed when
		// the last one releases
		cm.retain(id(2));
		cm.release(id(2));
		// Releasing by the object counts like releasing by id; one holder is still left after it,
		// so the bitmap is not recycled yet.
		cm.release(b2);
		assertFalse(b2.isRecycled());
		cm.release(id(2));
		assertTrue(b2.isRecycled());
		assertNull(cm.get(id(2)));

		// Level 1 keeps its object with no holder left
		cm.release(id(1));
		cm.release(id(1));
		assertSame(b1, cm.get(id(1)));

		cm.removeAndFree(id(3));
		assertTrue(b3.isRecycled());
		assertNull(cm.get(id(3)));
	}

	@Test
	public void cleaningWithTheInconsistentComparatorDoesNotThrow() throws Exception {
		// Later entries are both more recent and more requested: for such pairs the comparator
		// answers "greater" both ways
		for (int i = 0; i < 400; i++) {
			cm.push(id(i), bitmap(), CacheStates.CACHE);
			for (int k = 0; k < i / 20; k++)
				cm.retain(id(i));
			if (i % 20 == 0)
				Thread.sleep(2);
		}
		// Pushes may start a cleaner thread; waiting for it to end keeps it from removing entries
		// while the test checks them.
		Harness.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("CacheManager.CleanerOnPush")));
		// Entries 7 and 8 both got no retain (7 / 20 = 0 and 8 / 20 = 0); this release leaves 7
		// with no holder, while 8 keeps its pusher.
		cm.release(id(7));

		cm.cleanCache();
		// The clean ran through: the entry nobody holds is gone, the held ones stay
		assertNull(cm.get(id(7)));
		assertNotNull(cm.get(id(8)));
		assertNotNull(cm.get(id(399)));
	}
}
