/*
 * Builds a rounded purchase control from a background and three buttons, and passes preview and
 * purchase taps to a PurchasableButtonDelegate. Colours, sizes, price text, status and the
 * home-purchase flag live in fields that drawContent reads once, when it creates the child views.
 * Setters and setStatus must therefore run before drawContent; nothing here rebuilds the views
 * afterwards. In PREVIEW a price tab sits on the left and a preview button fills the rest. Tapping
 * the price switches status to READY_TO_PURCHASE and shows a purchase button over both, with
 * labels read from VNPDatabaseCenter settings chosen by status.
 */
package GUI.Layouts;

import Configs.DeviceInfo;

import GarleNo.VNPDatabaseCenter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import garriRel.Utils.UnitUtils;

import mio.prova.corcomo2.VNPApplication;

public class PurchasableButtonView extends RelativeLayout {

	/**
	 * Kept from the constructor so drawContent can create the child Buttons.
	 */
	private Context context;
	/**
	 * All null until drawContent runs; the price click handler relies on acquistaButton already
	 * existing by then.
	 */
	private Button priceText,anteprimaButton,acquistaButton;
	private Button backgroundView;
	public enum PurchasableButtonStatus{
		READY_TO_PURCHASE,
		PREVIEW,
		DOWNLOAD,
		READ
	}
	
	/**
	 * Shown on the price tab and prefixed to the purchase label, e.g. "€ 3.89 - " followed by the
	 * status text.
	 */
	private String priceValue = "€ 3.89";
	/**
	 * Colour strings go through Color.parseColor, which throws IllegalArgumentException on a value
	 * it cannot parse, so the setters must be given parseable colours.
	 */
	private String anteprimaButtonColor = "#312f2f";
	private String priceButtonColor = "#ffc700";
	private String anteprimaButtonTextColor = "#ffc700";
	private String priceButtonTextColor = "#000000";
	/**
	 * One radius for every rounded corner, in the pixel units RoundRectShape takes.
	 */
	private float cornerRadius = 12;
	/**
	 * Text sizes are passed through DeviceInfo.convertPixelsToDp and then applied as dip.
	 */
	private float textSizePrice = 18;
	private float textSizeAnteprima = 9;
    private float textSizeAcquista = 10;
    /**
     * When false, the price tab is hidden even in PREVIEW, so no purchase can be started from this
     * view.
     */
    private boolean homePurchaseEnabled = true;
	
	/**
	 * PREVIEW is the only status in which the price tab is shown and reacts to taps.
	 */
	private PurchasableButtonStatus status = PurchasableButtonStatus.PREVIEW;
	
	/**
	 * The click listeners call this without a null check, so it must be non-null before any button
	 * is tapped.
	 */
	private PurchasableButtonDelegate delegate;

	
	public PurchasableButtonStatus getStatus() {
		return status;
	}

	/**
	 * Only stores the value; views that are already drawn keep their visibility and labels.
	 */
	public void setStatus(PurchasableButtonStatus status) {
		this.status = status;
	}

	public PurchasableButtonView(Context c, PurchasableButtonDelegate purchaseDelegate) {
		
		super(c);
		context = c;
		delegate = purchaseDelegate;
	}
	
	
	 /**
	  * RoundRectShape reads outer as eight radii, one x/y pair per corner, clockwise from
	  * top-left; with no inner rectangle the shape is filled solid.
	  */
	 public static ShapeDrawable getRoundedRect(float[] outer,String color)
	  {
		
	    ShapeDrawable roundedRect = new ShapeDrawable();
	    roundedRect.setShape(new RoundRectShape(outer, null, null));
	    roundedRect.getPaint().setColor(Color.parseColor(color));
	    return roundedRect;
	  }
	 
	 
	/**
	 * Each of the four statuses maps to its own setting key, and the setting's string form is
	 * returned; a null status matches none and yields null.
	 */
	public String getTextForStatus() {
		
		return status==PurchasableButtonStatus.PREVIEW ? VNPDatabaseCenter.getInstance().getSetting("layoutButtonTextForStatus_NOT_PURCHASED").toString() : ( status == PurchasableButtonStatus.READY_TO_PURCHASE ? VNPDatabaseCenter.getInstance().getSetting("layoutButtonTextForStatus_WAITING_TO_PURCHASE").toString() : ( status == PurchasableButtonStatus.DOWNLOAD ? VNPDatabaseCenter.getInstance().getSetting("layoutButtonTextForStatus_PURCHASED_NOT_DOWNLOADED").toString() : (status == PurchasableButtonStatus.READ ? VNPDatabaseCenter.getInstance().getSetting("layoutButtonTextForStatus_PURCHASED_DOWLOADED").toString(): null)));
	}
	
	/**
	 * Children are added in z-order: background, price tab, preview button, purchase button. The
	 * last one added draws on top, which is how the purchase button covers the others once
	 * visible. Each call adds a further set of children.
	 */
	public void drawContent(){
		
		Typeface typeFace = VNPApplication.getInstance().getFont();
		
		backgroundView = new Button(context);
		
		// All eight radii are equal, so every corner of the background is rounded.
		float[] outerR = new float[] { cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius };
		// View.setBackground only exists from API level 16; on older platforms the call throws
		// NoSuchMethodError and the older setBackgroundDrawable is used.
		try {
			backgroundView.setBackground(getRoundedRect(outerR,anteprimaButtonColor));	
		}
		catch (NoSuchMethodError e) {
			backgroundView.setBackgroundDrawable(getRoundedRect(outerR,anteprimaButtonColor));
		}
		
		LayoutParams backgroundLp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		addView(backgroundView, backgroundLp);
		
		priceText = new Button(context);
		// An explicit id lets the preview button's RIGHT_OF rule point at this view.
		priceText.setId(("priceText").hashCode());
		priceText.setText(priceValue);
		priceText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,DeviceInfo.convertPixelsToDp(textSizePrice));
		priceText.setTypeface(typeFace);
		priceText.setTextColor(Color.parseColor(priceButtonTextColor));
		priceText.setGravity(Gravity.CENTER_VERTICAL);
		
		// Only the top-left and bottom-left pairs are non-zero, so the tab is rounded on its left
		// and square where it meets the preview button.
		outerR = new float[] { cornerRadius, cornerRadius, 0, 0, 0,0, cornerRadius, cornerRadius };
		try {
			priceText.setBackground(getRoundedRect(outerR,priceButtonColor));	
		}
		catch (NoSuchMethodError e) {
			priceText.setBackgroundDrawable(getRoundedRect(outerR,priceButtonColor));
		}
		// Padding is given in raw pixels, not dp.
		priceText.setPadding(5, 0, 5, 0);
		
		RelativeLayout.LayoutParams priceTextLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		// On this device type the tab gets a fixed 60 dp width instead of wrapping its text.
		if (DeviceInfo.getDeviceInfo() == DeviceInfo.DeviceType.GALAXYBB)
		{
			priceTextLp = new RelativeLayout.LayoutParams(UnitUtils.dpToPX(60), ViewGroup.LayoutParams.MATCH_PARENT);
		}
		
		// The 2-pixel margins on the outer sides let the background show through as a frame; there
		// is no right margin, so the tab meets the preview button.
		priceTextLp.bottomMargin = 2;
		priceTextLp.topMargin = 2;
		priceTextLp.leftMargin = 2;
		
		priceText.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {

				// Acts only while status is PREVIEW. The first tap changes the status, so later
				// taps do nothing.
				if (status == PurchasableButtonStatus.PREVIEW)
				{
					status = PurchasableButtonStatus.READY_TO_PURCHASE;
					acquistaButton.setText(priceValue + " - " +getTextForStatus());
					acquistaButton.setVisibility(View.VISIBLE);
				}
				
			}
			
		});
		addView(priceText,priceTextLp);
		
		// With the anchor GONE, RelativeLayout drops the RIGHT_OF offset, and the preview button
		// then starts at the left edge and takes the full width.
		if (status != PurchasableButtonStatus.PREVIEW || homePurchaseEnabled == false)
        {
            priceText.setVisibility(View.GONE);
        }
		
		// The anonymous listeners need a final reference, so the delegate is captured here as it
		// stood when drawContent ran.
		final PurchasableButtonDelegate myDelegate = delegate;
		
		anteprimaButton = new Button(context);
		anteprimaButton.setId(("anteprimaButton").hashCode());
		anteprimaButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {

				
				myDelegate.onAnteprimaClick();
			}
			
		});
		
		// Only the right-side pairs are rounded, mirroring the price tab.
		outerR = new float[] { 0, 0, cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0, 0 };
		try{
			anteprimaButton.setBackground(getRoundedRect(outerR,anteprimaButtonColor));
		}
		catch (NoSuchMethodError e) {
			anteprimaButton.setBackgroundDrawable(getRoundedRect(outerR,anteprimaButtonColor));
		}
		// The label is chosen from the status at draw time; the price click does not refresh it.
		anteprimaButton.setText(getTextForStatus());
		
		anteprimaButton.setTypeface(typeFace);
		anteprimaButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP,DeviceInfo.convertPixelsToDp(textSizeAnteprima));
		anteprimaButton.setTextColor(Color.parseColor(anteprimaButtonTextColor));
		anteprimaButton.setGravity(Gravity.CENTER_VERTICAL| Gravity.CENTER_HORIZONTAL);
		
		// MATCH_PARENT together with RIGHT_OF stretches the button from the price tab's right edge
		// to the parent's right edge.
		RelativeLayout.LayoutParams anteprimaButtonLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		anteprimaButtonLp.addRule(RelativeLayout.RIGHT_OF,priceText.getId());
		anteprimaButtonLp.bottomMargin = 2;
		anteprimaButtonLp.topMargin = 2;
		anteprimaButtonLp.rightMargin = 2;
		
		addView(anteprimaButton,anteprimaButtonLp);
		
		acquistaButton = new Button(context);
		acquistaButton.setId(("acquistaButton").hashCode());
		
		// Fully rounded, because when shown it stands alone over the whole control.
		outerR = new float[] { cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius,cornerRadius, cornerRadius, cornerRadius };
		
		acquistaButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {

				
				myDelegate.onAcquistaClick();
			}
			
		});
		
		try{
			acquistaButton.setBackground(getRoundedRect(outerR,priceButtonColor));
		}
		catch (NoSuchMethodError e) {
			acquistaButton.setBackgroundDrawable(getRoundedRect(outerR,priceButtonColor));
		}
		
		acquistaButton.setTextColor(Color.parseColor(priceButtonTextColor));
		acquistaButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP,DeviceInfo.convertPixelsToDp(textSizeAcquista));
		acquistaButton.setGravity(Gravity.CENTER_VERTICAL| Gravity.CENTER_HORIZONTAL);
		// Stays hidden until a price tap in PREVIEW reveals it.
		acquistaButton.setVisibility(View.GONE);
		
		RelativeLayout.LayoutParams acquistaButtonLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// The same 2-pixel inset on all sides keeps the background frame visible around it.
		acquistaButtonLp.setMargins(2, 2, 2, 2);
		
		addView(acquistaButton,acquistaButtonLp);
	}


	public String getPriceValue() {
		return priceValue;
	}


	/**
	 * This and the setters below take effect only if called before drawContent.
	 */
	public void setPriceValue(String priceValue) {
		this.priceValue = priceValue;
	}


	public String getAnteprimaButtonColor() {
		return anteprimaButtonColor;
	}


	public void setAnteprimaButtonColor(String anteprimaButtonColor) {
		this.anteprimaButtonColor = anteprimaButtonColor;
	}


	public String getPriceButtonColor() {
		return priceButtonColor;
	}


	public void setPriceButtonColor(String priceButtonColor) {
		this.priceButtonColor = priceButtonColor;
	}


	public String getAnteprimaButtonTextColor() {
		return anteprimaButtonTextColor;
	}


	public void setAnteprimaButtonTextColor(String anteprimaButtonTextColor) {
		this.anteprimaButtonTextColor = anteprimaButtonTextColor;
	}


	public String getPriceButtonTextColor() {
		return priceButtonTextColor;
	}


	public void setPriceButtonTextColor(String priceButtonTextColor) {
		this.priceButtonTextColor = priceButtonTextColor;
	}


	public float getCornerRadius() {
		return cornerRadius;
	}


	public void setCornerRadius(float cornerRadius) {
		this.cornerRadius = cornerRadius;
	}


	public float getTextSizePrice() {
		return textSizePrice;
	}


	public void setTextSizePrice(float textSizePrice) {
		this.textSizePrice = textSizePrice;
	}


	public float getTextSizeAnteprima() {
		return textSizeAnteprima;
	}


	public void setTextSizeAnteprima(float textSizeAnteprima) {
		this.textSizeAnteprima = textSizeAnteprima;
	}

	public float getTextSizeAcquista() {
		return textSizeAcquista;
	}


	public void setTextSizeAcquista(float textSizeAcquista) {
		this.textSizeAcquista = textSizeAcquista;
	}

	
	/**
	 * Read once, in drawContent, to decide whether the price tab is shown.
	 */
	public void setHomePurchaseEnabled(boolean value){
		
		homePurchaseEnabled = value;
	}

}
