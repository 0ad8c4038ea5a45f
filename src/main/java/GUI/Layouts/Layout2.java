/*
 * Builds a home screen from three stacked parts: a center-cropped background image, a gallery of
 * editions that moves one page per fling, and, when the layoutCanChange setting is true, a pair of
 * layout buttons. init shows a progress dialog and builds the views, then calls the inherited
 * loadCurrentHeading. That method later calls reloadCarousel on the UI thread, which makes a
 * ListObjectAdapter over edizioni with this class as its delegate. The adapter calls initView for
 * each item container, and every Layout2Page made there is recorded in pages so that
 * reloadCarousel and unload can unload it.
 */
package GUI.Layouts;

import Configs.DeviceInfo;

import GUI.ExtendedGallery;
import GUI.Home;

import VNPObjects.Edizione;

import GarleNo.VNPDatabaseCenter;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;

import garriRel.ContentCenter.ContentCenter;
import garriRel.ContentCenter.ContentRequest;
import garriRel.ContentCenter.MIME;
import garriRel.Helper.Develop;
import garriRel.Helper.UniversalGetter;
import garriRel.Utils.IDUtils;
import garriRel.Utils.UnitUtils;

import java.util.ArrayList;
import java.util.List;

import mio.prova.corcomo2.VNPApplication;

/**
 * Home layout with one Layout2Page per edition of the current heading, one page per fling.
 */
public class Layout2 extends LayoutParent implements ListObjectAdapterDelegate<Edizione> {

	private ImageView background = null;
	/**
	 * Kept so that unload can pass it to ContentCenter.release once the image view is detached.
	 */
	private Bitmap backgroundBmp = null;
	/**
	 * This field and gridViewBmp stay null unless the layout buttons are built.
	 */
	private Bitmap singleViewBmp = null;
	private Bitmap gridViewBmp = null;
	private ExtendedGallery pager = null;
	/**
	 * Holds every page made by initView since the last unloadPages, in creation order.
	 */
	private final List<Layout2Page> pages = new ArrayList<Layout2Page>();

	/**
	 * Used only by the grid button, which asks the Home for layout 3.
	 */
	private Home parent = null;

	/**
	 * Same signature as Layout3; the Home is kept for the layout switch back to the grid.
	 */
	public Layout2(Context context, Home parent) {
		super(context);
		this.parent = parent;
		this.init();
	}

	private void init() {
		Develop.log(this.getClass(), "home layout2");
		// Dismissed in reloadCarousel once the editions are set
		progress = new ProgressDialog(UniversalGetter.getContext());
		progress.setMessage((String) VNPDatabaseCenter.getInstance().getSetting("strCaricamento"));
		progress.show();

		// Must be set before loadCurrentHeading, which copies currentHeading for its background
		// thread.
		currentHeading = VNPApplication.getInstance().getCurrentHeading();

		this.background = new ImageView(this.getContext());
		ContentRequest request = new ContentRequest();
		request.url = (String) VNPDatabaseCenter.getInstance().getSetting("backgroundHome");
		request.mime = MIME.IMAGE;
		request.cache = ContentRequest.CacheStates.CACHE;
		this.backgroundBmp = (Bitmap) ContentCenter.getInstance().newRequest(request);
		this.background.setScaleType(ScaleType.CENTER_CROP);
		this.background.setImageBitmap(this.backgroundBmp);
		this.addView(this.background, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));

		// Added after the background, so the RelativeLayout draws the pager on top of it.
		this.pager = new ExtendedGallery(this.getContext());
		this.addView(this.pager, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));

		/* Switch layout: Big is the current one, Grid goes back to Layout3 */
		VNPDatabaseCenter databaseInstance = VNPDatabaseCenter.getInstance();
		// String.valueOf lets a Boolean true and the string "true" both match, while a missing
		// setting becomes "null" and hides the buttons.
		if ("true".equals(String.valueOf(databaseInstance.getSetting("layoutCanChange")))) {
			RelativeLayout layoutChangeContainer = new RelativeLayout(this.getContext());
			ImageView gridView = new ImageView(this.getContext());
			// The generated id lets the Big button be placed LEFT_OF the grid button.
			gridView.setId(IDUtils.getNewID());
			this.gridViewBmp = layoutButtonImage("layoutButtonGrid");
			gridView.setImageBitmap(this.gridViewBmp);
			gridView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Home.switchLayout removes this view and calls its unload before it adds a
					// Layout3.
					parent.switchLayout(3);
				}
			});
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			// This margin is in raw pixels, unlike the bottom margin below, which goes through
			// dpToPX.
			params.rightMargin = 10;
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			layoutChangeContainer.addView(gridView, params);

			ImageView singleView = new ImageView(this.getContext());
			// With an alpha of 80 out of 255, the Big button is dimmed to mark the layout already
			// in use.
			singleView.setAlpha(80);
			this.singleViewBmp = layoutButtonImage("layoutButtonBig");
			singleView.setImageBitmap(this.singleViewBmp);
			params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.LEFT_OF, gridView.getId());
			layoutChangeContainer.addView(singleView, params);

			// At the bottom as in Layout3, or at the top where the edition bar is placed on top
			params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			if (databaseInstance.changeEditionLayoutOnTop()) {
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			} else {
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				// The bar sits 80 dp above the bottom on tablets and 20 dp above it elsewhere.
				params.bottomMargin = UnitUtils.dpToPX(DeviceInfo.isTablet() ? 80 : 20);
			}
			this.addView(layoutChangeContainer, params);
		}

		// This is called last because reloadCarousel sets the pager's adapter, so the pager must
		// already exist.
		this.loadCurrentHeading();
	}

	/** The image of a layout button, fetched and saved as Layout3 does. */
	private Bitmap layoutButtonImage(String setting) {
		ContentRequest request = new ContentRequest();
		request.url = (String) VNPDatabaseCenter.getInstance().getSetting(setting);
		request.mime = MIME.IMAGE;
		request.cache = ContentRequest.CacheStates.CACHE;
		// Unlike the background request, the button images are also saved to the file system.
		request.save = ContentRequest.FileSystemStates.SAVE;
		return (Bitmap) ContentCenter.getInstance().newRequest(request);
	}

	@Override
	protected void reloadCarousel() {
		// Pages built for the previous list are unloaded before the new adapter starts making
		// fresh ones.
		unloadPages();
		// The adapter reads edizioni by reference, so a list assigned later needs another
		// reloadCarousel.
		this.adapter = new ListObjectAdapter<Edizione>(UniversalGetter.getContext(), this, this.edizioni);
		this.pager.setAdapter(this.adapter);
		if (this.progress != null)
			this.progress.dismiss();
	}

	@Override
	public void initView(int position, View itemView, Edizione item) {
		// ListObjectAdapter gives a new container on every getView, so a page is never reused, and
		// each call adds one more entry to pages.
		Layout2Page page = new Layout2Page(UniversalGetter.getContext(), item);
		pages.add(page);
		((ViewGroup) itemView).addView(page, new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	private void unloadPages() {
		for (Layout2Page page : pages)
			page.unload();
		pages.clear();
	}

	@Override
	public void unload() {
		// Pages are unloaded first, then views are removed, and the bitmaps are released only
		// after their image views are detached.
		unloadPages();
		this.removeAllViews();
		ContentCenter.getInstance().release(this.backgroundBmp);
		ContentCenter.getInstance().release(this.singleViewBmp);
		ContentCenter.getInstance().release(this.gridViewBmp);
	}
}
