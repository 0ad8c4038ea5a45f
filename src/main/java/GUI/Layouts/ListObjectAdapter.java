package GUI.Layouts;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.RelativeLayout;

import java.util.List;

/**
 * Adapter over a list of objects: every getView makes a fresh container and lets the delegate fill
 * it with the item's views.
 */
public class ListObjectAdapter<T> extends BaseAdapter {

	private Context context = null;
	private ListObjectAdapterDelegate<T> delegate = null;
	private List<T> items = null;

	public ListObjectAdapter(Context context, ListObjectAdapterDelegate<T> delegate, List<T> items) {
		this.context = context;
		this.delegate = delegate;
		this.items = items;
	}

	@Override
	public int getCount() {
		// items is the list passed in, not a copy, so changes to it show after
		// notifyDataSetChanged.
		return items.size();
	}

	@Override
	public T getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The item id is simply the position.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored. Each call builds a new empty container, so the delegate always
		// fills a blank view.
		RelativeLayout container = new RelativeLayout(context);
		// The adapter feeds the layouts' galleries, which cast their children's params.
		container.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		delegate.initView(position, container, items.get(position));
		return container;
	}
}
