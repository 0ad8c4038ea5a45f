/*
 * Builds a home screen that stacks a full-screen background, a header with the publisher logo and
 * an optional web feed on tablets, a paging carousel of editions, and optional rows for changing
 * edition and switching layout. Most colours, texts, image URLs and switches come from settings
 * read through the database singleton, and images are fetched through the content center. A
 * loading dialog is shown while the view is built and dismissed once reloadCarousel has given the
 * pager its adapter. reloadCarousel groups the editions into pages of four, and initView lays each
 * page out as a two-by-two grid. Choosing an edition in the dialog stores the old and new section
 * in the SESSION preferences and then reloads the heading. unload releases the fetched bitmaps.
 */
package GUI.Layouts;

import Configs.ConfigsWithDefaults;
import Configs.DeviceInfo;

import GUI.ExtendedGallery;
import GUI.Home;

import VNPObjects.Edizione;

import GarleNo.VNPDatabaseCenter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Html;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import garriRel.ContentCenter.ContentCenter;
import garriRel.ContentCenter.ContentRequest;
import garriRel.ContentCenter.ContentRequest.CacheStates;
import garriRel.ContentCenter.ContentRequest.FileSystemStates;
import garriRel.ContentCenter.MIME;
import garriRel.Helper.Develop;
import garriRel.Helper.UniversalGetter;
import garriRel.Utils.DeviceUtils;
import garriRel.Utils.IDUtils;
import garriRel.Utils.RGBColor;
import garriRel.Utils.UnitUtils;

import java.util.ArrayList;
import java.util.List;

import mio.prova.corcomo2.AnalyticsTracker;
import mio.prova.corcomo2.VNPApplication;

public class Layout3 extends LayoutParent implements
		ListObjectAdapterDelegate<ArrayList<Edizione>> {

	/**
	 * Each fetched bitmap is kept in a field so that unload can hand it back to the content
	 * center.
	 */
	private ImageView background = null;
	private ImageView logoEditore = null;
	private Bitmap backgroundBmp = null;
	private Bitmap logoEditoredBmp = null;
	private Bitmap changeEditionBmp = null;
	private Bitmap singleViewBmp = null;
	private Bitmap gridViewBmp = null;

	private ImageView singleView = null;
	private ImageView gridView = null;

	private WebView RSSHome = null;
	private VNPDatabaseCenter databaseInstance = null;
	private ExtendedGallery pager = null;
	private RelativeLayout headerContainer = null;
	private RelativeLayout buttonsHolder = null;
	private List<ArrayList<Edizione>> edizioniPaged = null;
	private ImageView changeEditionImg = null;

	/**
	 * Only the Home constructor sets this; the two inflation constructors leave it null.
	 */
	private Home parent = null;

	/**
	 * Used when building in code, so the layout-switch button can call back into the owning Home
	 * screen.
	 */
	public Layout3(Context context, Home parent) {
		super(context);
		this.parent = parent;
		this.init();
	}

	/**
	 * Inflation constructor: builds the same view tree, but without a parent Home.
	 */
	public Layout3(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.init();
	}

	public Layout3(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.init();
	}

	/* Layout Initialisation */
	@SuppressLint("InlinedApi")
	private void init() {
		// The inherited progress dialog opened here stays up until reloadCarousel installs the
		// carousel adapter.
		Develop.log(this.getClass(), "home layout3");
		progress = new ProgressDialog(UniversalGetter.getContext());
		progress.setMessage((String) VNPDatabaseCenter.getInstance()
				.getSetting("strCaricamento"));
		progress.show();

		final SharedPreferences prefs = UniversalGetter.getActivity()
				.getSharedPreferences("SESSION", Context.MODE_PRIVATE);
		prefs.getBoolean( "CHANGE_EDITION_VISIBLE", true );
		// The current heading must be set before the edition label is built further down, because
		// that label shows its text.
		currentHeading = VNPApplication.getInstance().getCurrentHeading();

		// ADJUST_RESIZE makes the window shrink, rather than pan, when the soft keyboard appears.
		UniversalGetter
				.getActivity()
				.getWindow()
				.setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		this.forceOrientation();

		this.databaseInstance = VNPDatabaseCenter.getInstance();

		/* Background image */
		this.background = new ImageView(this.getContext());
		ContentRequest request = new ContentRequest();
		request.url = (String) this.databaseInstance
				.getSetting("backgroundHome");
		request.mime = MIME.IMAGE;
		request.cache = CacheStates.CACHE;
		// The returned object is cast straight to Bitmap, so the request is served at once and
		// synchronously as an image.
		this.backgroundBmp = (Bitmap) ContentCenter.getInstance().newRequest(
				request);
		this.background.setScaleType( ScaleType.CENTER_CROP );
		this.background.setImageBitmap(this.backgroundBmp);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		this.addView(this.background, params);
		/* End background image */

		this.headerContainer = new RelativeLayout(this.getContext());
		// The header needs an id because the carousel and both button rows are placed BELOW it.
		this.headerContainer.setId(IDUtils.getNewID());
		int height = UnitUtils.dpToPX(300);
		// Screens with a scale density of 2.0 or more get a shorter header, 200dp instead of
		// 300dp.
		if (DeviceInfo.getScaleDensity() >= 2.0f) {
			height = UnitUtils.dpToPX(200);
		}
		params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				height);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);

		this.addView(this.headerContainer, params);

		this.loadCurrentHeading();

		/* Logo Editore (and other RSS?) */
		if (DeviceInfo.isTablet()) {
			this.logoEditore = new ImageView(this.getContext());
			request = new ContentRequest();
			request.url = (String) this.databaseInstance
					.getSetting(ConfigsWithDefaults.LOGO);
			request.mime = MIME.IMAGE;
			request.cache = CacheStates.CACHE;
			this.logoEditoredBmp = (Bitmap) ContentCenter.getInstance()
					.newRequest(request);
			this.logoEditore.setScaleType( ScaleType.CENTER_CROP );
			this.logoEditore.setImageBitmap(this.logoEditoredBmp);
			// The logo's id is the anchor the feed web view uses to sit RIGHT_OF it.
			this.logoEditore.setId(IDUtils.getNewID());
			params = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			params.bottomMargin = UnitUtils.dpToPX(10);
			params.leftMargin = UnitUtils.dpToPX(10);
			this.headerContainer.addView(this.logoEditore, params);

			// Check for rss feed
			String url = (String) this.databaseInstance.getSetting(
					"urlMiniFeed", "");
			if (!url.equals("")) {
				// Load rss feed
				this.RSSHome = new WebView(this.getContext());
				// Returning true only for ACTION_MOVE eats drag events, so the feed never scrolls,
				// while taps and other actions still reach the page.
				this.RSSHome.setOnTouchListener( new OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return event.getAction() == MotionEvent.ACTION_MOVE;
					}
				});
				this.RSSHome.getSettings().setJavaScriptEnabled( true );
				this.RSSHome.getSettings().setDomStorageEnabled( true );
				this.RSSHome.getSettings().setAppCacheEnabled( false );
				this.RSSHome.getSettings().setSupportZoom( false );
				this.RSSHome.setId(IDUtils.getNewID());
				this.RSSHome.setWebViewClient(new WebViewClient() {
					@Override
					public void onReceivedError(WebView view, int errorCode,
							String description, String failingUrl) {
						// INVISIBLE hides a feed that failed to load but keeps its space, so the
						// logo and the rest of the header do not shift.
						view.setVisibility(View.INVISIBLE);
						super.onReceivedError(view, errorCode, description,
								failingUrl);
					}

					@Override
					public void onPageFinished(WebView view, String url) {
						super.onPageFinished(view, url);
					}
				});
				// The feed fills the header height and every pixel to the right of the logo.
				params = new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				params.addRule(RelativeLayout.RIGHT_OF, this.logoEditore.getId());
				params.bottomMargin = UnitUtils.dpToPX(10);
				params.rightMargin = UnitUtils.dpToPX(10);
				this.RSSHome.setBackgroundColor(Color.TRANSPARENT);
				this.RSSHome.getSettings().setJavaScriptEnabled(true);
				this.RSSHome.setVerticalScrollBarEnabled(false);
				this.RSSHome.setHorizontalScrollBarEnabled(false);
				this.RSSHome.loadUrl(url);
				this.headerContainer.addView(this.RSSHome, params);
			}
		}
		/* End Logo Editore (and other RSS?) */

		/* Carousel */
		this.pager = new ExtendedGallery(this.getContext());
		params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.BELOW, this.headerContainer.getId());
		// Whether the change-edition row sits at the top decides the carousel margins: 60dp above
		// and below it in that case, otherwise 120dp below only, to leave room for the rows at the
		// bottom.
		if (this.databaseInstance.changeEditionLayoutOnTop()) {
			params.bottomMargin = UnitUtils.dpToPX(60);
			params.topMargin = UnitUtils.dpToPX(60);
		} else {
			params.bottomMargin = UnitUtils.dpToPX(120);
		}
		this.addView(this.pager, params);
		/* End Carousel */
		/* Button section */
		this.buttonsHolder = new RelativeLayout(this.getContext());
		// The edition selector is built only when the setting exists and its text is exactly
		// "true".
		if ( this.databaseInstance.getSetting("changeEditionActive") != null
				&& this.databaseInstance.getSetting("changeEditionActive")
						.toString().equals("true") && this.databaseInstance.getSetting("changeEditionActive")
						.toString().equals("true")) {
			// Display edition selectors
			final GradientDrawable gd = new GradientDrawable(
					GradientDrawable.Orientation.BOTTOM_TOP, new int[] {
							Color.parseColor(this.databaseInstance
									.getSetting("changeEditionColorTop")
									.toString().replaceAll("0x", "#")),
							Color.parseColor(this.databaseInstance
									.getSetting("changeEditionColorBottom")
									.toString().replaceAll("0x", "#")) });
			// Float.parseFloat throws NumberFormatException if this setting is not a number.
			float cornerRadius = Float.parseFloat(this.databaseInstance
					.getSetting("changeEditionBorderRadius").toString());

			// A positive radius gives a rounded rectangle filled with the top colour only, and the
			// gradient is not used; a zero or negative radius uses the two-colour gradient with
			// square corners.
			if (cornerRadius > 0.0f) {
				// The same radius is repeated eight times, so all corners get an equal curve.
				float[] radii = new float[] { cornerRadius, cornerRadius,
						cornerRadius, cornerRadius, cornerRadius,
						cornerRadius, cornerRadius, cornerRadius };
				// setBackground exists only from API 16; on older platforms the call throws
				// NoSuchMethodError and the deprecated setBackgroundDrawable is used instead.
				try {
					this.buttonsHolder.setBackground(PurchasableButtonView
							.getRoundedRect(
									radii,
									this.databaseInstance
											.getSetting("changeEditionColorTop")
											.toString().replaceAll("0x", "#")));
				} catch (NoSuchMethodError e) {
					this.buttonsHolder.setBackgroundDrawable(PurchasableButtonView
							.getRoundedRect(
									radii,
									this.databaseInstance
											.getSetting("changeEditionColorTop")
											.toString().replaceAll("0x", "#")));
				}
			} else {
				try {
					this.buttonsHolder.setBackground(gd);
				} catch (NoSuchMethodError e) {
					this.buttonsHolder.setBackgroundDrawable(gd);
				}
			}
			// --- start add label --
			this.changeEdition = new TextView(this.getContext());
			this.changeEdition.setId(IDUtils.getNewID());
			params = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			// The margin is in raw pixels, not dp, so the gap shrinks on denser screens.
			params.leftMargin = 10;
			// Add text
			this.changeEdition.setText(Html.fromHtml(this.currentHeading
					.getLabel()));
			this.changeEdition.setGravity(Gravity.LEFT);
			this.changeEdition.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			this.changeEdition.setTypeface(VNPApplication.getInstance()
					.getFont());
			this.changeEdition
					.setTextColor(((RGBColor) this.databaseInstance
							.getSetting(ConfigsWithDefaults.COLOR))
							.getColor());
			// The label, the separator and the change text all open the same edition dialog, so
			// the whole row acts as a single button.
			this.changeEdition.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					changeEditionClick(v);
				}
			});
			
			this.buttonsHolder.addView(this.changeEdition, params);

			// Add the selector text
			TextView separatorText = new TextView(this.getContext());
			separatorText.setId(IDUtils.getNewID());
			params = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.RIGHT_OF, this.changeEdition.getId());
			params.addRule(RelativeLayout.ALIGN_TOP);
			params.leftMargin = 10;
			// Add text
			separatorText.setText(" | ");
			separatorText.setGravity(Gravity.LEFT);
			separatorText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			separatorText.setTextColor(Color.parseColor(this.databaseInstance
					.getSetting("changeEditionSeparatorColor").toString()
					.replaceAll("0x", "#")));
			separatorText.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					changeEditionClick(v);
				}
			});
			this.buttonsHolder.addView(separatorText, params);

			// Add the "Change Edition" text
			TextView changeEditionText = new TextView(this.getContext());
			changeEditionText.setId(IDUtils.getNewID());
			params = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.RIGHT_OF, separatorText.getId());
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			params.leftMargin = 10;
			// Add text
			changeEditionText.setText(Html.fromHtml(this.databaseInstance
					.getSetting("changeEditionText").toString() + "  "));
			changeEditionText.setGravity(Gravity.LEFT);
			changeEditionText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			changeEditionText.setTypeface(VNPApplication.getInstance()
					.getFont());
			changeEditionText.setTextColor(Color.parseColor(this.databaseInstance
					.getSetting("changeEditionColorLabel").toString()
					.replaceAll("0x", "#")));
			changeEditionText.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					changeEditionClick(v);
				}
			});
			this.buttonsHolder.addView(changeEditionText, params);
			// --- end add label ---
		}
		params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		// With the row on top, tablets place it just below the header and phones pin it to the
		// bottom with 20 raw pixels. Otherwise it sits at the bottom with 20dp on phones or 100dp
		// on tablets.
		if (this.databaseInstance.changeEditionLayoutOnTop()) {
			if (DeviceInfo.isTablet()) {
				params.addRule(RelativeLayout.BELOW, this.headerContainer.getId());
			} else {
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				params.bottomMargin = 20;
			}
		} else {
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			int bottomMargin = 20;
			if (DeviceInfo.isTablet()) {
				bottomMargin = 100;
			}
			params.bottomMargin = UnitUtils.dpToPX(bottomMargin);
		}
		this.addView(this.buttonsHolder, params);
		
		/* Switch layout */
		if (this.databaseInstance.getSetting("layoutCanChange") != null
				&& this.databaseInstance.getSetting("layoutCanChange")
						.toString().equals("true")) {
			RelativeLayout layoutChangeContainer = new RelativeLayout(
					this.getContext());
			this.gridView = new ImageView(this.getContext());
			this.gridView.setId(IDUtils.getNewID());
			this.gridView.setAlpha(80);
			// Adding the image
			request = new ContentRequest();
			request.url = (String) this.databaseInstance
					.getSetting("layoutButtonGrid");
			request.mime = MIME.IMAGE;
			request.cache = CacheStates.CACHE;
			// These two button images are also saved to the file system, unlike the background and
			// logo, which are only cached.
			request.save = FileSystemStates.SAVE;
			this.gridViewBmp = (Bitmap) ContentCenter.getInstance()
					.newRequest(request);
			this.gridView.setImageBitmap(this.gridViewBmp);
			params = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.rightMargin = 10;
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

			layoutChangeContainer.addView(this.gridView, params);

			this.singleView = new ImageView(this.getContext());
			this.singleView.setId(IDUtils.getNewID());
			// Tapping the single-view image shows a loading dialog, asks the owning Home for
			// layout 2, and then dismisses the dialog once switchLayout returns.
			this.singleView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					progress = new ProgressDialog(UniversalGetter.getContext());
					progress.setMessage((String) VNPDatabaseCenter
							.getInstance().getSetting("strCaricamento"));
					progress.show();

					parent.switchLayout(2);
					progress.dismiss();
				}
			});
			// Adding the image
			request = new ContentRequest();
			request.url = (String) this.databaseInstance
					.getSetting("layoutButtonBig");
			request.mime = MIME.IMAGE;
			request.cache = CacheStates.CACHE;
			request.save = FileSystemStates.SAVE;
			this.singleViewBmp = (Bitmap) ContentCenter.getInstance()
					.newRequest(request);
			this.singleView.setImageBitmap(this.singleViewBmp);
			params = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// The single-view button is anchored LEFT_OF the grid button, so the grid button must
			// be added with its id first.
			params.addRule(RelativeLayout.LEFT_OF, this.gridView.getId());

			layoutChangeContainer.addView(this.singleView, params);

			params = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			// The switch row is always right-aligned: below the header when the edition row is on
			// top, otherwise at the bottom with 20dp on phones or 80dp on tablets.
			if (this.databaseInstance.changeEditionLayoutOnTop()) {
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,
						RelativeLayout.TRUE);
				params.addRule(RelativeLayout.BELOW, this.headerContainer.getId());
			} else {
				int bottomMargin = 20;
				if (DeviceInfo.isTablet()) {
					bottomMargin = 80;
				}
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,
						RelativeLayout.TRUE);
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				params.bottomMargin = UnitUtils.dpToPX(bottomMargin);
			}

			this.addView(layoutChangeContainer, params);
		}
		/* Switch layout */
	}
	
	/**
	 * Opens a dialog listing every heading with a label, in the order getTestateWithLabel returns
	 * them.
	 */
	protected void changeEditionClick(View v) {
		Edizione currentEdition = null;
		// The edition under the pager's current selection is looked up only when both the edition
		// list and the pager exist.
		if (this.edizioni != null && this.pager != null) {
			currentEdition = this.edizioni.get(this.pager.getSelectedItemPosition());
		}
		CharSequence[] items = new CharSequence[VNPDatabaseCenter
				.getInstance().getTestateWithLabel().size()];
		for (int x = 0; x < items.length; x++) {
			items[x] = VNPDatabaseCenter.getInstance()
					.getTestateWithLabel().get(x).getLabel();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this
				.getContext());
		builder.setTitle((String) this.databaseInstance.getSetting(
				"strSelectEdition", "Choose an edition:"));
		// The clicked index is used both to pick the heading from the same list that built the
		// labels and as the LAST_SECTION value; for example, choosing the third entry stores 2.
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {

				final SharedPreferences prefs = UniversalGetter
						.getActivity()
						.getSharedPreferences("SESSION", Context.MODE_PRIVATE);
				final SharedPreferences.Editor editor = prefs.edit();
				// OLD_SECTION_NAME is written before currentHeading is replaced, so it captures
				// the previous heading's directory.
				editor.putString("OLD_SECTION_NAME",
						currentHeading.getDirectory());

				currentHeading = VNPDatabaseCenter.getInstance()
						.getTestateWithLabel().get(item);

				changeEdition.setText(Html.fromHtml(currentHeading.getLabel()));

				// Analytics gets the action and the new heading only after the label has been
				// updated to match.
				AnalyticsTracker.getInstance().trackAction(AnalyticsTracker.CHANGE_SECTION, currentHeading.getLabel());
				AnalyticsTracker.getInstance().setCurrentHeading(currentHeading);

				editor.putString("LAST_SECTION_NAME",
						currentHeading.getDirectory());
				editor.putInt("LAST_SECTION", item);
				// commit writes synchronously, so the new section is on disk before
				// loadCurrentHeading runs.
				editor.commit();

				loadCurrentHeading();
			}
		});
		AlertDialog alert = builder.create();
		// Touching outside the dialog cancels it and leaves the current heading as it was.
		alert.setCanceledOnTouchOutside(true);

		alert.show();
	}

	@Override
	public void unload() {
		this.removeAllViews();
		ContentCenter.getInstance().release(this.backgroundBmp);
		ContentCenter.getInstance().release(this.logoEditoredBmp);
		ContentCenter.getInstance().release(this.changeEditionBmp);
		ContentCenter.getInstance().release(this.singleViewBmp);
		ContentCenter.getInstance().release(this.gridViewBmp);
	}

	@Override
	protected void reloadCarousel() {
		edizioniPaged = new ArrayList<ArrayList<Edizione>>();
		ArrayList<Edizione> edizioniPage = null;
		for (int i = 0; i < edizioni.size(); i++) {
			if (i % 4 == 0) { // If index is divisible by 4
				// The page in progress is stored only when the next one starts, so the final page
				// is added after the loop.
				if (edizioniPage != null)
					edizioniPaged.add(edizioniPage);

				edizioniPage = new ArrayList<Edizione>();
			}

			edizioniPage.add(this.edizioni.get(i));
		}
		// With an empty edition list no page is ever created, and the adapter receives an empty
		// list.
		if (edizioniPage != null && edizioniPage.size() > 0) {
			edizioniPaged.add(edizioniPage);
		}

		// This view is passed as the adapter's delegate, which is how initView receives each
		// four-edition page.
		this.adapter = new ListObjectAdapter<ArrayList<Edizione>>(
				UniversalGetter.getContext(), this, this.edizioniPaged);
		this.pager.setAdapter(this.adapter);
		// Closes the loading dialog opened in init, now that the pager has its adapter.
		if (this.progress != null)
			this.progress.dismiss();
	}

	@SuppressWarnings("deprecation")
	private void forceOrientation() {
		// SENSOR_PORTRAIT only exists after Froyo (API 8), so that version and older lock to plain
		// portrait; newer ones allow both portrait directions.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO)
			UniversalGetter.getActivity().setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else
			UniversalGetter.getActivity().setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
	}

	@Override
	public void initView(final int position, final View itemView,
			final ArrayList<Edizione> item) {
		RelativeLayout paged = new RelativeLayout(this.getContext());

		View page0 = null;
		RelativeLayout.LayoutParams params = null;

		// Pages from reloadCarousel always hold at least one edition, so page0 exists to act as
		// the anchor for the cells after it.
		if (item.size() > 0) {
			page0 = new Layout3Page(UniversalGetter.getContext(), item.get(0));
			page0.setId(IDUtils.getNewID());
			params = new RelativeLayout.LayoutParams(DeviceUtils.getWidth()
					/ 2, this.pager.getHeight() / 2);
			paged.addView( page0, params );
		}

		View page1 = null;
		if (item.size() > 1) {
			page1 = new Layout3Page(UniversalGetter.getContext(), item.get(1));
			page1.setId(IDUtils.getNewID());
			params = new RelativeLayout.LayoutParams(DeviceUtils.getWidth()
					/ 2, this.pager.getHeight() / 2);
			// The top-right cell sits RIGHT_OF the top-left one.
			params.addRule(RelativeLayout.RIGHT_OF, page0.getId());
			paged.addView(page1, params);
		} else {
			// A missing edition is replaced by an empty LinearLayout with an id, so the later
			// cells still have a view to anchor BELOW or RIGHT_OF.
			page1 = new LinearLayout( UniversalGetter.getContext() );
			page1.setId(IDUtils.getNewID());
			params = new RelativeLayout.LayoutParams(DeviceUtils.getWidth()
					/ 2, this.pager.getHeight() / 2);
			params.addRule(RelativeLayout.RIGHT_OF, page0.getId());
			paged.addView(page1, params);
		}

		View page2 = null;
		if (item.size() > 2) {
			page2 = new Layout3Page(UniversalGetter.getContext(), item.get(2));
			page2.setId(IDUtils.getNewID());
			params = new RelativeLayout.LayoutParams(DeviceUtils.getWidth()
					/ 2, this.pager.getHeight() / 2);
			// The bottom-left cell sits BELOW the top-left one.
			params.addRule(RelativeLayout.BELOW, page0.getId());
			paged.addView(page2, params);
		} else {
			page2 = new LinearLayout( UniversalGetter.getContext() );
			page2.setId(IDUtils.getNewID());
			params = new RelativeLayout.LayoutParams(DeviceUtils.getWidth()
					/ 2, this.pager.getHeight() / 2);
			params.addRule(RelativeLayout.BELOW, page0.getId());
			paged.addView(page2, params);
		}

		if (item.size() > 3) {
			View page3 = new Layout3Page(UniversalGetter.getContext(),
					item.get(3));
			page3.setId(IDUtils.getNewID());
			params = new RelativeLayout.LayoutParams(DeviceUtils.getWidth()
					/ 2, this.pager.getHeight() / 2);
			// The bottom-right cell needs two anchors: right of the bottom-left cell and below the
			// top-right one.
			params.addRule(RelativeLayout.RIGHT_OF, page2.getId());
			params.addRule(RelativeLayout.BELOW, page1.getId());
			paged.addView(page3, params);
		} else {
			View page3 = new LinearLayout( UniversalGetter.getContext() );
			page3.setId(IDUtils.getNewID());
			params = new RelativeLayout.LayoutParams(DeviceUtils.getWidth()
					/ 2, this.pager.getHeight() / 2);
			params.addRule(RelativeLayout.RIGHT_OF, page2.getId());
			params.addRule(RelativeLayout.BELOW, page1.getId());
			paged.addView(page3, params);
		}

		((ViewGroup) itemView).addView(paged);
	}
}
