/*
 * Shows extra navigation entries as a black ListView inside a Tab. pushButtons appends setting IDs
 * to a list shared with the inner adapter and routes item clicks to a caller's listener. The
 * adapter renders each ID as a row with the label "strTab"+ID and an icon resolved the way
 * NavigationButton does it. setIsInSfoglio switches icon lookup to the Sfoglio keys, and it
 * affects only rows rendered afterwards.
 */
package GUI;

import Configs.DeviceInfo;

import GarleNo.VNPDatabaseCenter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import garriRel.ContentCenter.ContentCenter;
import garriRel.ContentCenter.ContentRequest;
import garriRel.ContentCenter.MIME;
import garriRel.Helper.UniversalGetter;

import java.util.ArrayList;

import mio.prova.corcomo2.R;
import mio.prova.corcomo2.VNPApplication;

public class PlusSelector extends Tab {

	private int backColor;

	private ListView list = null;

	/**
	 * The same list object backs the adapter, so appending here changes what the ListView shows
	 * once it is notified.
	 */
	private final ArrayList<String> buttons = new ArrayList<String>();

	private ButtonAdapter plusAdapter = null;
	private boolean isInSfoglio = false;

	public PlusSelector(Context context)
	{ 
		super(context,"plus");
		init();
	}

	public PlusSelector(Context context, AttributeSet attrs)
	{ 
		super(context, attrs); 
		init();
	}

	public PlusSelector(Context context, AttributeSet attrs, int defStyle) 
	{ 
		super(context, attrs, defStyle);
		init();
	}

	public void setIsInSfoglio(boolean value)
	{
		this.isInSfoglio = value;
	}

	@Override
	public void setBackgroundColor(int color) {
		this.backColor = color;
	}

	@Override
	public void init() {
		list = new ListView(getContext());
		list.setBackgroundColor(Color.BLACK);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

		plusAdapter = new ButtonAdapter(this.getContext(), R.layout.row, buttons);

		list.setAdapter(plusAdapter);

		addView(list, params);

	}

	/**
	 * IDs are appended, so repeated calls keep earlier entries and duplicates. Each call replaces
	 * the item-click listener.
	 */
	public void pushButtons(ArrayList<String> newButtons, final OnClickListener onClickListener) {

		this.buttons.addAll(newButtons);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The clicked row is tagged with its ID, matching the ID tag a NavigationButton
				// carries, so one click handler can read either.
				view.setTag(buttons.get(position));
				onClickListener.onClick(view);
			}
		});
		// Required because the list was mutated directly rather than through the adapter.
		plusAdapter.notifyDataSetChanged();
	}

	private class ButtonAdapter extends ArrayAdapter<String> {

		private ArrayList<String> items = null; 

		public ButtonAdapter(Context context, int textViewResourceId,
				ArrayList<String> items) 
		{
			super(context, textViewResourceId, items);
			this.items = items; 
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;
			// Reuses a recycled row when the ListView passes one, and inflates R.layout.row only
			// otherwise.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)UniversalGetter.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.row, null);
			}

			TextView bt = v.findViewById(R.id.bottomtext);
			if (bt != null) {		    	    	 
				bt.setText((String) VNPDatabaseCenter.getInstance().getSetting("strTab"+ items.get(position)));
			}

			bt.setTypeface(VNPApplication.getInstance().getFont());
			
			ImageView img = v.findViewById(R.id.icon);
			img.setBackgroundColor(backColor);

			ContentRequest newRequest = new ContentRequest();
			if(isInSfoglio)
			{
				// A full NavigationButton is built only to reuse its ID-to-key mapping, which also
				// runs that button's own icon and label setup. IDs outside the Sfoglio set give a
				// null key.
				NavigationButton navButton = new NavigationButton(this.getContext(), items.get(position), false);
				newRequest.url = (String) VNPDatabaseCenter.getInstance().getSetting(navButton.getAltID());
			}
			else newRequest.url = (String) VNPDatabaseCenter.getInstance().getSetting("tab"+ items.get(position));
			newRequest.mime = MIME.IMAGE;
			newRequest.cache = ContentRequest.CacheStates.CACHE;
			newRequest.syncRequest = true;
			Bitmap bmp =  (Bitmap) ContentCenter.getInstance().newRequest(newRequest);
			// Same halving rule as NavigationButton, but here only two device types keep full
			// size.
			if(bmp != null && bmp.getHeight() > 40)
			{
				int iconWidth = bmp.getWidth() / 2;
				int iconHeight = bmp.getHeight() / 2;

				if(DeviceInfo.getDeviceInfo() == DeviceInfo.DeviceType.GALAXYBP || DeviceInfo.getDeviceInfo().equals( DeviceInfo.DeviceType.GALAXYBBP))
				{
					iconWidth = bmp.getWidth();
					iconHeight = bmp.getHeight();
				}

				img.setImageBitmap(Bitmap.createScaledBitmap(bmp, iconWidth, iconHeight, false));
			}
			else 
			{
				img.setImageBitmap(bmp);
			}

			return v;
		}


	}
}
