/*
 * Animates an ImageView's image matrix between two matrices instead of transforming the view
 * itself. setMatrix copies the two endpoints. Each frame builds a MultMatrix blend for the current
 * interpolated time and installs it on the view, and the delegate is told when the last frame
 * arrives. After cancelAnimation, frames change nothing and the delegate is not called.
 */
package GUI;

import android.graphics.Matrix;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;

public class MatrixAnimation extends Animation {

	Matrix matrixA = new Matrix();
	Matrix matrixB = new Matrix();
	ExtAnimationEnd delegate = null;
	View view = null;
	boolean canceled = false;
	
	public MatrixAnimation(View view, ExtAnimationEnd end) {
		super();
		this.view = view;
		this.delegate = end;
	}
	
	public void setDelegate(ExtAnimationEnd delegate) {
		this.delegate = delegate;
	}
	
	public void setView(View view) {
		this.view = view;
	}
	
	public void setMatrix(Matrix a, Matrix b) {
		matrixA.set(a);
		matrixB.set(b);
	}
	
	public void cancelAnimation() {
		canceled = true;
	}
	
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		if(canceled == false) {
			MultMatrix mult = new MultMatrix();
			mult.interpolate(matrixA, matrixB, interpolatedTime);
			// The identity type keeps the animation from moving the view; only the image matrix
			// changes.
			t.setTransformationType(Transformation.TYPE_IDENTITY);
			// The view must be an ImageView or the cast throws.
			if(view != null) {
				((ImageView)view).setImageMatrix(mult);
			}
			if(interpolatedTime == 1 && delegate != null) {
				delegate.animationHasEnd(view);
			}
		}
	}
	
}
