/*
 * Builds one grid cell: a single-line label pinned to the bottom and an ImageThumb that fills the
 * space above it. Both views share one click listener that calls onEditionClick. init runs from
 * the LayoutPage constructor, so edition is already set.
 */
package GUI.Layouts;

import GUI.ImageThumb;

import VNPObjects.Edizione;

import GarleNo.VNPDatabaseCenter;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import garriRel.Utils.IDUtils;
import garriRel.Utils.UnitUtils;

import mio.prova.corcomo2.VNPApplication;

/**
 * Cell of the Layout3 grid: the edition's thumb above its label. A tap opens the edition.
 */
public class Layout3Page extends LayoutPage {

	private ImageThumb<Edizione> thumb = null;
	private TextView label = null;

	public Layout3Page(Context context, Edizione edition) {
		super(context, edition);
	}

	@Override
	protected void init() {
		OnClickListener click = new OnClickListener() {
			@Override
			public void onClick(View v) {
				onEditionClick();
			}
		};

		label = new TextView(getContext());
		label.setId(IDUtils.getNewID());
		label.setText(edition.getLabel());
		label.setTypeface(VNPApplication.getInstance().getFont());
		label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		// A setting such as "0xFFFFFF" becomes "#FFFFFF", which is the form Color.parseColor
		// reads.
		label.setTextColor(Color.parseColor(VNPDatabaseCenter.getInstance()
				.getSetting("layoutLabelColor", "0xFFFFFF").toString().replace("0x", "#")));
		label.setGravity(Gravity.CENTER_HORIZONTAL);
		label.setSingleLine(true);
		label.setOnClickListener(click);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.bottomMargin = UnitUtils.dpToPX(5);
		addView(label, params);

		// The label is added first and given an id so the thumb can be laid out ABOVE it.
		thumb = new ImageThumb<Edizione>(getContext(), edition.getThumbUrl(), true);
		thumb.setId(IDUtils.getNewID());
		thumb.setOnClickListener(click);
		params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.ABOVE, label.getId());
		params.setMargins(UnitUtils.dpToPX(10), UnitUtils.dpToPX(10), UnitUtils.dpToPX(10), 0);
		addView(thumb, params);
		// The image is loaded only after the thumb is attached with its layout params.
		thumb.load();
	}
}
