/*
 * Robolectric tests for MatrixAnimation, which moves an ImageView's image matrix from identity to
 * a scale of 3 with a (30, 60) translation over 100 ms starting at time 1000. They check the
 * halfway values, the end delegate and that cancelling stops both. One test checks that the shared
 * TweenLooper thread runs an added tween to its end and then waits again.
 */
package GUI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.ImageView;

import aurelienribon.tweenengine.Tween;

import garriRel.Harness;
import garriRel.GUI.Animations.TweenLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AnimationTest {

	/**
	 * Collects the views passed to the one-argument end callback; while it stays empty the
	 * delegate has not run.
	 */
	private final List<View> ended = new ArrayList<View>();
	private final ImageView view = new ImageView(RuntimeEnvironment.getApplication());

	private MatrixAnimation animation() {
		view.setScaleType(ImageView.ScaleType.MATRIX);
		view.setImageBitmap(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
		view.layout(0, 0, 100, 100);
		MatrixAnimation a = new MatrixAnimation(view, new ExtAnimationEnd() {
			public void animationHasEnd() {
			}

			public void animationHasEnd(View v) {
				ended.add(v);
			}
		});
		Matrix to = new Matrix();
		to.setScale(3, 3);
		to.postTranslate(30, 60);
		a.setMatrix(new Matrix(), to);
		a.setDuration(100);
		// With a start of 1000 and a duration of 100, time 1050 is halfway and time 1100 is the
		// end.
		a.setStartTime(1000);
		return a;
	}

	private float[] imageMatrix() {
		float[] v = new float[9];
		view.getImageMatrix().getValues(v);
		return v;
	}

	@Test
	public void imageMatrixAtHalfTimeLiesBetweenTheTwoAndTheDelegateRunsAtTheEnd() {
		MatrixAnimation a = animation();
		a.getTransformation(1050, new Transformation());
		float[] half = imageMatrix();
		// Only bounds are checked, not exact values like 2 and 15, because the interpolator can
		// shift the halfway point.
		assertTrue(half[Matrix.MSCALE_X] > 1 && half[Matrix.MSCALE_X] < 3 && half[Matrix.MSCALE_Y] > 1 && half[Matrix.MSCALE_Y] < 3);
		assertTrue(half[Matrix.MTRANS_X] > 0 && half[Matrix.MTRANS_X] < 30 && half[Matrix.MTRANS_Y] > 0 && half[Matrix.MTRANS_Y] < 60);
		assertTrue(ended.isEmpty());

		a.getTransformation(1100, new Transformation());
		float[] end = imageMatrix();
		assertEquals(3, end[Matrix.MSCALE_X], 1e-4);
		assertEquals(60, end[Matrix.MTRANS_Y], 1e-3);
		// The delegate ran exactly once, with the animated view.
		assertEquals(List.of(view), ended);
	}

	@Test
	public void aCanceledAnimationDoesNotRunTheDelegate() {
		MatrixAnimation a = animation();
		a.getTransformation(1050, new Transformation());
		a.cancelAnimation();
		a.getTransformation(1100, new Transformation());
		assertTrue(ended.isEmpty());
		// A scale still below 3 shows that the matrix stayed near its halfway value after
		// cancelling.
		assertTrue(imageMatrix()[Matrix.MSCALE_X] < 3);
	}

	@Test
	public void anAddedTweenRunsToItsEndAndTheLooperParks() throws Exception {
		TweenLooper looper = TweenLooper.getInstance();
		// Waits until the looper is waiting, so the tween is added to a looper with nothing to
		// run.
		Harness.waitFor(() -> looper.getState() == Thread.State.WAITING);
		List<Float> progress = Collections.synchronizedList(new ArrayList<Float>());
		Tween tween = new Tween(100) {
			@Override
			protected void onUpdate(float p) {
				progress.add(p);
			}
		};
		looper.addT(tween);
		Harness.waitFor(tween::isFinished);
		Harness.waitFor(() -> looper.getState() == Thread.State.WAITING);
		assertTrue(progress.size() > 2);
		// The last update reports progress of exactly 1.
		assertEquals(1f, progress.get(progress.size() - 1), 0f);
	}
}
