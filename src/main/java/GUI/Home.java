package GUI;

import Configs.ConfigsWithDefaults;

import GUI.Layouts.Layout2;
import GUI.Layouts.Layout3;
import GUI.Layouts.LayoutParent;

import GarleNo.VNPDatabaseCenter;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import garriRel.Helper.Develop;
import garriRel.Helper.UniversalGetter;

/**
 * Tab Home: mostra le edizioni della testata corrente con il layout scelto dalla configurazione
 */
public class Home extends Tab {

	private LayoutParent layout = null;
	private int layoutNumber = 3;

	public Home(Context context) {
		super(context, "home");
		init();
	}

	@Override
	public void init() {
		// Il setting Layout e' una stringa ("2", "3"); senza numero resta il layout 3
		String value = VNPDatabaseCenter.getInstance().getSetting(ConfigsWithDefaults.LAYOUT).toString().replaceAll("[^0-9.]", "");
		try {
			// The value is parsed as a float so "2.0" works, and the cast truncates: "2.5" gives
			// 2. An empty or malformed value such as "1.2.3" falls back to 3.
			layoutNumber = (int) Float.parseFloat(value);
		} catch (NumberFormatException e) {
			layoutNumber = 3;
		}
		switchLayout(layoutNumber);
	}

	/**
	 * Mostra Layout2 per 2, Layout3 altrimenti, scaricando il layout precedente
	 * @param n numero del layout
	 */
	public void switchLayout(int n) {
		Develop.log(this.getClass(), "switchLayout " + n);
		// The old layout is removed and unloaded before the new one is built, so only one layout
		// at a time holds its pages and bitmaps.
		if (layout != null) {
			removeView(layout);
			layout.unload();
		}
		// Any number other than 2 maps to 3, so layoutNumber is always 2 or 3.
		layoutNumber = n == 2 ? 2 : 3;
		if (layoutNumber == 2) {
			layout = new Layout2(getContext(), this);
		} else {
			layout = new Layout3(getContext(), this);
		}
		addView(layout, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// This must come after layoutNumber is set, because getRequestedOrientatin reads it.
		UniversalGetter.getActivity().setRequestedOrientation(getRequestedOrientatin());
	}

	/**
	 * Layout3 e' solo verticale (lo forza anche lui), Layout2 segue il sensore
	 */
	@Override
	public int getRequestedOrientatin() {
		return layoutNumber == 2 ? ActivityInfo.SCREEN_ORIENTATION_SENSOR : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
	}

	@Override
	public void unload() {
		if (layout != null) {
			layout.unload();
			// Nulling layout keeps a later switchLayout from unloading it a second time.
			layout = null;
		}
		removeAllViews();
	}
}
