package GUI;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Dispone i figli uno accanto all'altro, ognuno con una parte uguale della larghezza
 * e tutta l'altezza.
 */
public class EqualSpaceLayout extends ViewGroup {

	public EqualSpaceLayout(Context context) {
		super(context);
	}

	private int getVisibleChildCount() {
		int count = 0;
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i).getVisibility() != View.GONE)
				count++;
		}
		return count;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// With no visible children, count is 0, but the loop below never reaches the division, so
		// nothing divides by zero.
		int count = getVisibleChildCount();
		int index = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.GONE)
				continue;
			// I bordi sono (i*width/count), cosi' il resto della divisione si distribuisce
			int childWidth = (index + 1) * width / count - index * width / count;
			child.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			index++;
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Le larghezze sono quelle misurate in onMeasure
		int x = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.GONE)
				continue;
			// Children are placed left to right in the same order onMeasure sized them, each
			// filling the full height b - t.
			child.layout(x, 0, x + child.getMeasuredWidth(), b - t);
			x += child.getMeasuredWidth();
		}
	}
}
