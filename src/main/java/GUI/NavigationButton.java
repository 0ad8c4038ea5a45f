/*
 * Builds a bottom-bar navigation button: an icon fetched through the content center above a
 * one-line label, with both styled from settings in the shared database instance. The String
 * constructors map the "Sfoglio…" IDs to a separate icon key and set the in-Sfoglio flag before
 * init() runs, so init() can pick the icon key and label colours from those fields. The finished
 * view is tagged with its ID. getAltID exposes the mapped key so other views can load the same
 * icon.
 */
package GUI;

import Configs.DeviceInfo;

import GarleNo.VNPDatabaseCenter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import garriRel.ContentCenter.ContentCenter;
import garriRel.ContentCenter.ContentRequest;
import garriRel.ContentCenter.MIME;
import garriRel.Utils.IDUtils;

import mio.prova.corcomo2.VNPApplication;

/**
 * Il Bottone di navigazione, usato nella barra di navigazione in basso
 *
 */
public class NavigationButton extends RelativeLayout 
{
	/**
	 * One shared settings source for every button, fetched when the class loads.
	 */
	private static VNPDatabaseCenter databaseInstance = VNPDatabaseCenter.getInstance();
	private String ID = null;
	private boolean isInSfoglio = false;
	private String altID = null;
	private boolean hideTitle = false;

	/**
	 * Inflation constructors leave ID null and isInSfoglio false, so init() looks up keys built
	 * from the string "null", such as "tabnull".
	 */
	public NavigationButton(Context context, AttributeSet attrs){
		super(context, attrs);
		init();
	}

	public NavigationButton(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		init();
	}

	public NavigationButton(Context context, String ID, boolean hideTitle) {
		super(context);
		this.hideTitle = hideTitle;
		this.ID = ID;
		// Matching ignores case, so "sfogliopagine" also maps to "sfpag". ID must not be null, or
		// the first equalsIgnoreCase throws.
		if(ID.equalsIgnoreCase("SfoglioHome")){
			altID="sfclose";
			isInSfoglio = true;
		}
		if(ID.equalsIgnoreCase("SfoglioSections")){
			altID="sfsections";
			isInSfoglio = true;
		}
		if(ID.equalsIgnoreCase("SfoglioSommario")){
			altID="sfsommario";
			isInSfoglio = true;
		}
		if(ID.equalsIgnoreCase("SfoglioMultimedia")){
			altID="sfmultimedia";
			isInSfoglio = true;
		}
		if(ID.equalsIgnoreCase("SfoglioArticoli")){
			altID="sfarticoli";
			isInSfoglio = true;
		}
		if(ID.equalsIgnoreCase("SfoglioPagine")){
			altID="sfpag";
			isInSfoglio = true;
		}
		if(ID.equalsIgnoreCase("SfoglioPreferiti")){
			altID="sfprefer";
			isInSfoglio = true;
		}
		if(ID.equalsIgnoreCase("SfoglioShare")){
			altID="sfshare";
			isInSfoglio = true;
		}
		if(ID.equalsIgnoreCase("SfoglioRicerca")){
			altID="sfricerca";
			isInSfoglio = true;
		}
		// Besides the icon key, ID is rewritten to "Plus". The label key becomes "strTabPlus" and
		// the tag becomes "Plus", while the icon still comes from "sfplus".
		if (ID.equalsIgnoreCase("SfoglioPlus")) {
			altID ="sfplus";
			this.ID = "Plus";
			isInSfoglio = true;
		}
		
		// Must come after the fields above are set, because init() reads ID, altID, isInSfoglio
		// and hideTitle.
		init();
	}

	public NavigationButton(Context context, String ID) {
		this(context, ID, false);
	}

	private void init() 
	{
		// base
		RelativeLayout container = new RelativeLayout(getContext());

		// icona
		ImageView buttonIcon = new ImageView(getContext());
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(30,30);
		buttonIcon.setLayoutParams(params);

		// richiesta dell'immagine dell'icona
		ContentRequest request = new ContentRequest();
		
		// Sfoglio buttons take the icon URL from the mapped key. Others use "tab"+ID, and
		// "HomeWeb" falls back to the "tabHome" entry when its own is absent.
		if(isInSfoglio) request.url = (String) databaseInstance.getSetting(altID);
		else {
			String urlImage = (String) databaseInstance.getSetting("tab" + ID);
			if (urlImage == null && "HomeWeb".equals(ID))
				urlImage = (String)databaseInstance.getSetting("tabHome");
			request.url = urlImage;
		}
			
		buttonIcon.setId(IDUtils.getNewID());
		request.cache = ContentRequest.CacheStates.CACHE;
		request.mime = MIME.IMAGE;
		
		Bitmap bmp =  (Bitmap) ContentCenter.getInstance().newRequest(request);
		// Bitmaps taller than 40 px are halved (96x96 becomes 48x48), except on the three listed
		// device types, where they keep full size. Smaller or null results are set unchanged.
		if(bmp != null && bmp.getHeight() > 40)
		{
			int iconWidth = bmp.getWidth() / 2;
			int iconHeight = bmp.getHeight() / 2;
			
			if(DeviceInfo.getDeviceInfo() == DeviceInfo.DeviceType.GALAXYBP || DeviceInfo.getDeviceInfo().equals( DeviceInfo.DeviceType.GALAXYBBP) || DeviceInfo.getDeviceInfo().equals( DeviceInfo.DeviceType.GALAXYBB))
			{
				iconWidth = bmp.getWidth();
				iconHeight = bmp.getHeight();
			}
			
			buttonIcon.setImageBitmap(Bitmap.createScaledBitmap(bmp, iconWidth, iconHeight, false));
		}
		else 
		{
			buttonIcon.setImageBitmap(bmp);
		}

		params= new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		buttonIcon.setLayoutParams(params);
		buttonIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
		container.addView(buttonIcon);

		// label del bottone
		TextView buttonLabel = new TextView(getContext());
		buttonLabel.setId(IDUtils.getNewID());
		// This rule goes onto the params object already attached to the icon, so the icon is laid
		// out above the label.
		params.addRule(RelativeLayout.ABOVE,buttonLabel.getId());
		buttonLabel.setText((String) databaseInstance.getSetting("strTab" + ID));
		buttonLabel.setMaxLines(1);
		buttonLabel.setEllipsize(TextUtils.TruncateAt.END);
		
		buttonLabel.setTypeface(VNPApplication.getInstance().getFont());
		
		// The size setting defaults to "6" and is doubled in dip, so 6 gives 12dip. A non-numeric
		// value throws NumberFormatException.
		float smallSize = Float.parseFloat(databaseInstance.getSetting("tabBarItemTextSize", "6").toString());

		buttonLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, smallSize*2);
		
		if (hideTitle) buttonLabel.setVisibility(RelativeLayout.GONE);

		// Label colours apply only when custom graphics are on, and then only if the matching
		// Sfoglio or normal tab-bar switch is on. "0xFF0000" becomes "#FF0000" so Color.parseColor
		// accepts it.
		if(Boolean.parseBoolean(databaseInstance.getSetting("customGraphicEnabled").toString()))
		{
			if(isInSfoglio && Boolean.parseBoolean(databaseInstance.getSetting("tabBarSfoglioCustomEnabled").toString()))
			{
				buttonLabel.setTextColor(Color.parseColor(databaseInstance.getSetting("tabBarSfoglioItemUnselectedLabelColor").toString().replaceAll("0x", "#")));
			}
			else if(!isInSfoglio && Boolean.parseBoolean(databaseInstance.getSetting("tabBarCustomEnabled").toString()))
			{
				buttonLabel.setTextColor(Color.parseColor(databaseInstance.getSetting("tabBarItemUnselectedLabelColor").toString().replaceAll("0x", "#")));
			}
		}
		params= new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		buttonLabel.setLayoutParams(params);

		container.addView(buttonLabel);

		// aggiungo il container al bottone
		params= new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		addView(container,params);

		//mettere il Tag custom del Bottone E NON del container
		setTag(ID);
	}

	public String getAltID() {
		return this.altID;
	}
}
