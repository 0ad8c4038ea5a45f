/*
 * Builds one carousel thumbnail for an edition or page object. It does this as a RelativeLayout
 * container that holds the cover image; for editions it adds a cloud icon and a download progress
 * bar, then a hidden delete button and a date/title label, with URLs, icons and colours read from
 * the settings store. The image is created at build time but loaded lazily: visibilityStateChanged
 * loads it when the item is shown and unloads it when hidden, tracking this in loaded, and tells
 * the parent adapter once loading finishes. The delete button only records a click in a flag that
 * the owner reads and resets through the accessor pair.
 */
package GUI;

import Configs.DeviceInfo;

import VNPObjects.Edizione;
import VNPObjects.Pagina;
import VNPObjects.Thumbable;

import GarleNo.VNPDatabaseCenter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import garriRel.ContentCenter.ContentCenter;
import garriRel.ContentCenter.ContentRequest;
import garriRel.ContentCenter.MIME;
import garriRel.Events.ItemVisibleEvent;
import garriRel.Helper.Develop;
import garriRel.Utils.DeviceUtils;
import garriRel.Utils.IDUtils;
import garriRel.Utils.UnitUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import mio.prova.corcomo2.GUI.DoubleProgress;
import mio.prova.corcomo2.R;
import mio.prova.corcomo2.VNPApplication;

public class CarouselThumb<T extends Thumbable> extends Thumb<T>{

    /**
     * Stays WRAP_CONTENT unless the five-argument constructor sets it; it sizes the image and
     * places the delete button.
     */
    private int width = ViewGroup.LayoutParams.WRAP_CONTENT;
    private int height = ViewGroup.LayoutParams.WRAP_CONTENT;
    private ImageThumb image = null;
    /**
     * True between a call to image.load and the matching image.unload, so repeated visibility
     * events do not load or unload twice.
     */
    private boolean loaded = false;
    /**
     * Adapter refreshed when the image finishes loading; null turns that notification off.
     */
    private BaseAdapter parent = null;
    private TextView label = null;
    private RelativeLayout container = null;
    private ImageView cloudImageView = null;
    private ImageView deleteButton = null;
    private DoubleProgress progressBar = null;
    /**
     * Set only by a tap on the delete button; nothing here clears it except
     * setClickedOnDeleteButton.
     */
    private boolean clickedOnDeleteButton=false;



    public CarouselThumb(Context context) {
        super(context);
        initView();
    }

    /**
     * The object must be set before initView runs, because initView reads getObject to decide what
     * to build.
     */
    public CarouselThumb(Context context, int width, int height, BaseAdapter parent, T edizione){
        super(context);
        this.height = height;
        this.width = width;
        this.parent = parent;
        this.setMeasuredDimension(width, height);
        setObject(edizione);
        initView();
    }

    public CarouselThumb(Context context, AttributeSet attrs) {
        super(context,attrs);
        initView();
    }

    public CarouselThumb(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView(){
        this.container = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Margins are in raw pixels, so the 10-pixel side gap does not scale with screen density.
        params.setMargins(10, 0, 10, 0);
        addView(container, params);
        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        setLayoutParams(params);
        // The rest reads getObject(), which only the constructor that takes the object sets before
        // initView; built without one (in code or from a layout) the thumb stays an empty container.
        if(getObject() == null) return;
        Develop.log(getClass(), getObject().getThumbUrl());
        String url = getObject().getThumbUrl();
        // An empty thumb URL falls back to a settings template. For example, the template
        // "…/$2/$1.jpg" with key "240115" and directory "abc" becomes "…/abc/240115.jpg". The
        // getClass() comparison matches the exact class only, so a subclass of Edizione takes
        // neither branch.
        if(url.equals("") && getObject().getClass() == Edizione.class){
            Edizione newEdizione = (Edizione)getObject();
            url = (String) VNPDatabaseCenter.getInstance().getSetting("imgEdizioneCompleta");
            url = url.replace("$1", newEdizione.getKey()).replace("$2", newEdizione.getHeading().getDirectory());
        } else if(url.equals("") && getObject().getClass() == Pagina.class){
            Pagina pagina = (Pagina)getObject();
            url = (String)VNPDatabaseCenter.getInstance().getSetting("imgPaginaSpecifica");
            // The page template additionally gets the page number in place of $3.
            url = url.replace("$1", pagina.getEdizione().getKey()).replace("$2", pagina.getEdizione().getHeading().getDirectory()).replace("$3", String.valueOf(pagina.getPageNumber()));
        }

        // The image is only constructed here; loading waits for visibilityStateChanged.
        image = new ImageThumb<>(getContext(), url,true);
        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(width, height);
        image.setId(IDUtils.getNewID());
        params2.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        params2.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        /* Add to container */
        container.addView(image, params2);

        if(getObject().getClass() == Edizione.class) {

            // Defaults to "center". Any value other than the three handled ones adds no position
            // rule, so RelativeLayout leaves the icon at its top-left corner.
            String cloudImageAlignment = VNPDatabaseCenter.getInstance().getSetting("cloudImageAlignment","center").toString();
            String iconaRemotaURL = (String)VNPDatabaseCenter.getInstance().getSetting("CloudPreferiti");
            Bitmap cloudBmp = ((BitmapDrawable)getResources().getDrawable(R.drawable.nuvoletta)).getBitmap();
            if(iconaRemotaURL != null && iconaRemotaURL.length() > 0){
                ContentRequest request = new ContentRequest();
                request.url = iconaRemotaURL;
                request.mime = MIME.IMAGE;
                request.cache = ContentRequest.CacheStates.CACHE;
                // A configured remote icon replaces the bundled cloud bitmap, and the returned
                // object is used directly as the bitmap.
                cloudBmp = (Bitmap)ContentCenter.getInstance().newRequest(request);
            }
            params2 = new RelativeLayout.LayoutParams(UnitUtils.dpToPX(60), UnitUtils.dpToPX(60));
            if(cloudImageAlignment.equals("center")) {
                params2.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                params2.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            } else if(cloudImageAlignment.equals("topLeft")) {
                params2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                params2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            } else if(cloudImageAlignment.equals("topRight")) {
                params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            }
            this.cloudImageView = new ImageView(getContext());
            this.cloudImageView.setImageBitmap(cloudBmp);
            cloudImageView.setId(IDUtils.getNewID());
            cloudImageView.setScaleType(ImageView.ScaleType.FIT_XY);

            container.addView(cloudImageView, params2);

            /* Adding the progressBar */

            params2 = new RelativeLayout.LayoutParams(UnitUtils.dpToPX(60), UnitUtils.dpToPX(66));
            if(cloudImageAlignment.equals("center")) {
                params2.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                params2.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            } else if(cloudImageAlignment.equals("topLeft")) {
                params2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                params2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            } else if(cloudImageAlignment.equals("topRight")) {
                params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            }

            progressBar = new DoubleProgress(getContext(), null, android.R.attr.progressBarStyleHorizontal);
            progressBar.setMax(100);
            container.addView(progressBar, params2);


            /* COMPOSING THE THUMB PROGRESSBAR INFO */
            Edizione edition = (Edizione) this.getObject();

            // Download share in percent, truncated toward zero. For example, 3 blocks of 10 pages
            // with lastPage 40 give 100*30/40 = 75. The division is in float, so a lastPage of 0
            // yields Infinity (cast to Integer.MAX_VALUE, shown as complete), or NaN when the
            // numerator is also 0 (cast to 0).
            int percentage = (int)(100.0f * ((float)edition.getPdfBlocksCount() * edition.getDownloadedPdfBlockSize()/edition.getLastPage()));

            /* END OF PROGRESSBAR SETTING */

            Log.d("TEST PERCENTAGE --> " + percentage,"PDF BLOCKS COUNT: "+edition.getPdfBlocksCount() +", PDF BLOCK SIZE: "+edition.getDownloadedPdfBlockSize()+", LAST PAGE: "+edition.getLastPage());

            // Incomplete downloads show the cloud and progress bar and fade the image by (50 +
            // 2p)/255. For example, p = 0 gives about 0.20, p = 75 gives 200/255 ≈ 0.78, and p =
            // 99 gives about 0.97.
            if(percentage <= 99){
                cloudImageView.setVisibility(View.VISIBLE);
                progressBar.setProgress(percentage);
                progressBar.setVisibility(View.VISIBLE);
                // View.setAlpha(float) exists only from Honeycomb on; older devices keep the image
                // opaque.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
                    this.image.setAlpha((50f+(percentage*2))/255.0f);
                }
            } else {
                cloudImageView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
                    this.image.setAlpha(1f);
                }

            }
        }

        /* Adding the deleteButton */

        params2 = new RelativeLayout.LayoutParams(UnitUtils.dpToPX(40), UnitUtils.dpToPX(40));
        params2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // The left margin of width minus 40dp pushes the button to the right edge of the thumb.
        // For example, a width of 300px with 40dp = 80px leaves a margin of 220.
        params2.setMargins(width-UnitUtils.dpToPX(40), 0, 0, 0);

        String iconaRemotaURL = (String)VNPDatabaseCenter.getInstance().getSetting("DeletePreferiti");
        Bitmap closeButton = ((BitmapDrawable) getResources().getDrawable(R.drawable.close)).getBitmap();
        if(iconaRemotaURL != null && iconaRemotaURL.length() > 0){
            ContentRequest request = new ContentRequest();
            request.url = iconaRemotaURL;
            request.mime = MIME.IMAGE;
            request.cache = ContentRequest.CacheStates.CACHE;
            closeButton = (Bitmap)ContentCenter.getInstance().newRequest(request);
        }
        this.deleteButton = new ImageView(getContext());
        deleteButton.setImageBitmap(closeButton);
        deleteButton.setId(IDUtils.getNewID());
        deleteButton.setScaleType(ImageView.ScaleType.FIT_XY);


        container.addView(deleteButton, params2);
        // Starts hidden; showDeleteButton reveals it.
        deleteButton.setVisibility(View.GONE);
         deleteButton.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View view) {
            // The click does not delete anything here; it only records the tap for whoever checks
            // isClickedOnDeleteButton.
            clickedOnDeleteButton=true;
        }
        });

        /* Adding the label */

        params2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params2.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        label = new TextView(getContext());
        String title = "";
        // Edition keys are read as yyMMdd and shown as dd/MM/yyyy, so "240115" becomes
        // "15/01/2024"; a key that fails to parse leaves the title empty.
        if(getObject().getClass() ==  Edizione.class) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd");
            Date theDate;
            try {
                theDate = sdf.parse(((Edizione) getObject()).getKey());
                SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yyyy");
                title = sdf2.format(theDate);
            } catch (ParseException e) {
                title= "";
            }
        }
        // The object gets the final say on the label and receives the formatted date (or "") as
        // input.
        title = getObject().getLabelFavouritesToDisplay(title);
        // A page whose label came back empty is labelled from its edition instead: the edition's
        // label for the date, then " P. " and the page number.
        if(title.equals("") && getObject().getClass() ==  Pagina.class){
            Pagina newPagina = (Pagina) getObject();
            SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd");
            Date theDate;
            try {
                theDate = sdf.parse(newPagina.getEdizione().getKey());
                SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yyyy");
                title = sdf2.format(theDate);
            } catch (ParseException e) {
                title= "";
            }
            title = newPagina.getEdizione().getLabelFavouritesToDisplay(title) + " P. " + newPagina.getPageNumber();
        }
        // Spaces pad the text inside the coloured background.
        label.setText(" " + title + " ");
        label.setTypeface(VNPApplication.getInstance().getFont());
        label.setId(IDUtils.getNewID());

        // Text size is set only when isDevice3dot0 holds: 18dip on tablets, 12dip otherwise.
        if(DeviceUtils.isDevice3dot0()) {
            if(DeviceInfo.isTablet()){
                label.setTextSize(TypedValue.COMPLEX_UNIT_DIP,18);
            } else {
                label.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);
            }
        }

        // These two device types get 12dip whatever the check above decided.
        if(DeviceInfo.getDeviceInfo().equals(DeviceInfo.DeviceType.GALAXYBP) || DeviceInfo.getDeviceInfo().equals(DeviceInfo.DeviceType.GALAXYBBP)){
            label.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);
        }

        // The colours fall back through three levels: thumb-specific settings, then general label
        // settings, then white on a fixed blue. "0x" is rewritten to "#" so that Color.parseColor
        // accepts values such as "0xFF0000". Any exception (a missing setting or an unparsable
        // colour) drops to the next level, which then sets both colours again.
        try{
            label.setTextColor(Color.parseColor(VNPDatabaseCenter.getInstance().getSetting("foregroundColorEtichettaThumb").toString().replaceAll("0x", "#")));
            label.setBackgroundColor(Color.parseColor(VNPDatabaseCenter.getInstance().getSetting("backgroundColorEtichettaThumb").toString().replaceAll("0x", "#")));
        } catch(Exception e){
            try {
                label.setTextColor(Color.parseColor(VNPDatabaseCenter.getInstance().getSetting("foregroundColorEtichetta").toString().replaceAll("0x", "#")));
                label.setBackgroundColor(Color.parseColor(VNPDatabaseCenter.getInstance().getSetting("backgroundColorEtichetta").toString().replaceAll("0x", "#")));
            } catch (Exception  e1){
                label.setTextColor(Color.parseColor("#FFFFFF"));
                label.setBackgroundColor(Color.parseColor("#0B77A9"));
            }
        }



        container.addView(label, params2);


        // Moves the label to the top of the container's drawing order, above the image and the
        // overlays.
        label.bringToFront();
    }

    /**
     * Lets the owner reset the tap flag after handling a delete.
     */
    public void setClickedOnDeleteButton(boolean value){
        this.clickedOnDeleteButton=value;
    }

    public boolean isClickedOnDeleteButton(){
        return this.clickedOnDeleteButton;
    }

    @Override
    public void visibilityStateChanged(ItemVisibleEvent e){

        // loaded is set right after load is requested, not in the callback, so a second visible
        // event before the image arrives does not request it again.
        if(e.needsToBeShow()){
            if (!this.loaded){
                image.load(new ImageThumb.ImageLoadedCallback() {
                    @Override
                    public void onImageLoaded() {
                        Develop.log(getClass(), "CALLBACK");
                        // Refreshing the adapter lets the list redraw with the newly loaded image.
                        if(parent != null) parent.notifyDataSetChanged();
                    }
                });
                this.loaded = true;
            }
        } else{

            // Hiding releases the image and clears loaded, so the next visible event loads it
            // again.
            if(this.loaded){
                image.unload();
                this.loaded = false;
            }

        }

    }




    /**
     * Shows the delete button that initView created hidden.
     */
    public void showDeleteButton(){
        deleteButton.setVisibility(View.VISIBLE);

    }

    public void hideDeleteButton(){
        deleteButton.setVisibility(View.GONE);

    }



    /**
     * Detaches the thumb from its adapter, drops its child views and unloads the image, so a later
     * image callback no longer notifies the adapter.
     */
    public void unload(){
        parent = null;
        container = null;
        label = null;
        removeAllViews();
        if(image != null) image.unload();
        image = null;
    }
}
