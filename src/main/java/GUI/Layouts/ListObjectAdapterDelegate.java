package GUI.Layouts;

import android.view.View;

/**
 * Fills the container view that ListObjectAdapter makes for each item.
 */
public interface ListObjectAdapterDelegate<T> {

	/**
	 * itemView is a fresh, empty RelativeLayout made by ListObjectAdapter.getView.
	 */
	public void initView(int position, View itemView, T item);
}
