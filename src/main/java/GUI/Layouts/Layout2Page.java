/*
 * Builds one edition's page as a RelativeLayout with four parts: a title label, a purchase or read
 * button whose state follows the edition's ownership, a description on tablets only, and a
 * thumbnail with a stretched shadow inside a nested preview container. init() fetches two images
 * and reads colors and sizes from the settings singleton. It then adds the views so that later
 * layout rules can point at the ids of earlier ones. Tablets stack label, button and description
 * in one column beside the preview, while phones put label and button across the top and center
 * the preview below the label. unload() drops the thumbnail and child views and hands both fetched
 * bitmaps back to ContentCenter.
 */
package GUI.Layouts;

import Configs.DeviceInfo;

import GUI.ImageThumb;

import VNPObjects.Edizione;

import GarleNo.VNPDatabaseCenter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import garriRel.ContentCenter.ContentCenter;
import garriRel.ContentCenter.ContentRequest;
import garriRel.ContentCenter.MIME;
import garriRel.Helper.UniversalGetter;
import garriRel.Utils.DeviceUtils;
import garriRel.Utils.IDUtils;
import garriRel.Utils.UnitUtils;

import mio.prova.corcomo2.VNPApplication;

public class Layout2Page extends LayoutPage {

    private TextView sfoglia = null;
    /**
     * Shows the price, preview, download or read state; its id is the anchor that most other views
     * are positioned against.
     */
    private PurchasableButtonView sfogliaPurchase = null;
    private TextView sfogliaReimpaginato = null;
    private ImageView shadow = null;
    private TextView label = null;
    private TextView description = null;
    /**
     * Settings source for every style lookup in init(); it is assigned before any of them run.
     */
    private VNPDatabaseCenter databaseInstance = null;

    public Layout2Page(Context context, Edizione edition) {
        super(context, edition);

    }

    public Layout2Page(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Layout2Page(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Frees what init() acquired: it unloads the thumbnail, detaches all child views and passes
     * both fetched bitmaps to ContentCenter.release(). thumb is dereferenced without a check, so
     * init() must have run first.
     */
    public void unload() {
        thumb.unload();
        thumb = null;
        removeAllViews();
        sfoglia = null;
        ContentCenter.getInstance().release(shadowBmp);
        ContentCenter.getInstance().release(sfogliaBmp);
    }

    // No initializers: init() runs from the LayoutPage constructor, before this class's field
    // initializers, which would set these back to null and leave unload() nothing to release.
    private ImageThumb<Edizione> thumb;

    /**
     * Kept only so unload() can release the same references it got from ContentCenter.
     */
    private Bitmap shadowBmp, sfogliaBmp;

    /**
     * Holds the thumbnail and its shadow, so they are positioned as one block relative to the
     * button or the label.
     */
    private RelativeLayout previewContainer = null;

    @Override
    protected void init() {
        databaseInstance = VNPDatabaseCenter.getInstance();

        sfogliaReimpaginato = new TextView(getContext());

        // The button label image is requested with cache and save flags. Only its dimensions are
        // used: they size the button and shrink the tablet thumbnail.
        ContentRequest request = new ContentRequest();
        request.url = (String) databaseInstance.getSetting("layoutButtonLabelBig");
        request.mime = MIME.IMAGE;
        request.cache = ContentRequest.CacheStates.CACHE;
        request.save = ContentRequest.FileSystemStates.SAVE;
        sfogliaBmp = (Bitmap) ContentCenter.getInstance().newRequest(request);

        // Built with the application context from UniversalGetter rather than this view's context,
        // and given this page as its owner.
        sfogliaPurchase = new PurchasableButtonView(UniversalGetter.getContext(), this);
        // The id is assigned now because the label's rules, built before the button is added,
        // refer to it.
        sfogliaPurchase.setId(IDUtils.getNewID());
        sfogliaPurchase.setPriceValue(edition.getProductPrice());


        // Color settings stored in "0x" form are rewritten to "#" form before use, so "0xFF3366"
        // becomes "#FF3366".
        sfogliaPurchase.setPriceButtonColor(databaseInstance.getSetting("layoutPriceButtonBackgroundColorBottom").toString().replace("0x", "#"));
        sfogliaPurchase.setPriceButtonTextColor(databaseInstance.getSetting("layoutPriceButtonForegroundColor").toString().replace("0x", "#"));
        sfogliaPurchase.setAnteprimaButtonColor(databaseInstance.getSetting("layoutButtonBackgroundColorBottom").toString().replace("0x", "#"));
        sfogliaPurchase.setAnteprimaButtonTextColor(databaseInstance.getSetting("layoutButtonForegroundColor").toString().replace("0x", "#"));

        // Consultable and not owned gives DOWNLOAD, consultable and owned gives READ, and anything
        // not consultable gives PREVIEW.
        if (edition.isConsultabile() && !edition.isOwned())
            sfogliaPurchase.setStatus(PurchasableButtonView.PurchasableButtonStatus.DOWNLOAD);
        else if (edition.isConsultabile() && edition.isOwned())
            sfogliaPurchase.setStatus(PurchasableButtonView.PurchasableButtonStatus.READ);
        else
            sfogliaPurchase.setStatus(PurchasableButtonView.PurchasableButtonStatus.PREVIEW);

        // Home purchase is enabled if either the edition's heading or the edition itself enables
        // it.
        sfogliaPurchase.setHomePurchaseEnabled(edition.getHeading().isHomePurchaseEnabled() || edition.isHomePurchaseEnabled());

        // The exception is swallowed, so a missing or non-numeric setting leaves the size at 0.
        // The price, corner, title and description values are parsed the same way.
        float buttonTextSize = 0;
        try {
            buttonTextSize = Float.parseFloat(databaseInstance.getSetting("layoutButtonTextSize").toString());
        } catch (Exception e) {
        }
        float priceTextSize = 0;
        try {
            priceTextSize = Float.parseFloat(databaseInstance.getSetting("layoutButtonPriceTextSize").toString());
        } catch (Exception e) {
        }

        // Both captions get two more than the configured size: a setting of 14 gives 16, and a
        // missing setting gives 2.
        sfogliaPurchase.setTextSizeAnteprima(buttonTextSize + 2);
        sfogliaPurchase.setTextSizeAcquista(buttonTextSize + 2);
        sfogliaPurchase.setTextSizePrice(priceTextSize);

        int cornerR = 0;
        try {
            cornerR = Integer.parseInt(databaseInstance.getSetting("layoutButtonCornerRadiusValue").toString());
        } catch (Exception e) {
        }
        // The radius is offset by 6, so a setting of 4 gives 10 and a missing setting gives 6.
        sfogliaPurchase.setCornerRadius(cornerR + 6);

        label = new TextView(getContext());
        label.setText(edition.getLabel());
        label.setTypeface(VNPApplication.getInstance().getFont());
        float labelTextSize = 0;
        try {
            labelTextSize = Float.parseFloat(databaseInstance.getSetting("layoutTitleTextSize").toString());
        } catch (Exception e) {
        }

        label.setTextColor(Color.parseColor(databaseInstance.getSetting("layoutLabelColor").toString().replace("0x", "#")));
        // Only phones get the 30dp left inset, since there the label starts at the parent's left
        // edge.
        if (!DeviceInfo.isTablet())
            label.setPadding(UnitUtils.dpToPX(30), 0, 0, 0);
        label.setId(IDUtils.getNewID());
        // The configured size is treated as pixels, converted to dp, and then set in DIP units.
        label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DeviceInfo.convertPixelsToDp(labelTextSize));
        label.setSingleLine(false);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        if (DeviceInfo.isTablet()) {
            params.rightMargin = UnitUtils.dpToPX(30);
            params.addRule(RelativeLayout.ALIGN_LEFT, sfogliaPurchase.getId());
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            // The default "300" applies when the setting is absent. GALAXY and GALAXYBB devices
            // halve it, so 300 becomes 150dp before the conversion to pixels.
            float topMa = Float.parseFloat(databaseInstance.getSetting("layoutButtonAndroidTabletDistanceFromTop", "300").toString());
            if (DeviceInfo.getDeviceInfo() == DeviceInfo.DeviceType.GALAXY || DeviceInfo.getDeviceInfo() == DeviceInfo.DeviceType.GALAXYBB)
                topMa /= 2;
            params.topMargin = UnitUtils.dpToPX(topMa);
        } else {
            params.topMargin = UnitUtils.dpToPX(56);
            // On phones the label spans from the left edge up to the button, 56dp from the top.
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.addRule(RelativeLayout.LEFT_OF, sfogliaPurchase.getId());
        }

        addView(label, params);

        // Button size comes from the fetched label bitmap; while it is not saved yet the request
        // returns null (it arrives later) and the button wraps its content.
        params = sfogliaBmp == null ? new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
                : new RelativeLayout.LayoutParams(sfogliaBmp.getWidth(), sfogliaBmp.getHeight());
        if (DeviceInfo.isTablet()) {
            // GALAXYBB tablets ignore the bitmap size and use a fixed 220x60dp box. On every
            // tablet the button goes below the label at the right edge.
            if (DeviceInfo.getDeviceInfo() == DeviceInfo.DeviceType.GALAXYBB)
                params = new RelativeLayout.LayoutParams(UnitUtils.dpToPX(220), UnitUtils.dpToPX(60));
            params.addRule(RelativeLayout.BELOW, label.getId());
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        } else {
            // On phones there is no label above the button, so a 50dp top margin positions it
            // instead.
            params.topMargin = UnitUtils.dpToPX(50);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }
        params.rightMargin = UnitUtils.dpToPX(20);
        params.leftMargin = UnitUtils.dpToPX(20);
        sfogliaPurchase.setGravity(Gravity.CENTER);
        // Called after all colors, sizes, radius and status are set, so the button is drawn with
        // them.
        sfogliaPurchase.drawContent();
        addView(sfogliaPurchase, params);

        // The description goes below the button, aligned to its left edge, so label, button and
        // description form one column.
        if (DeviceInfo.isTablet()) {
            description = new TextView(getContext());
            description.setText(edition.getDescription());
            description.setTypeface(VNPApplication.getInstance().getFont());
            float descriptionTextSize = 0;
            try {
                descriptionTextSize = Float.parseFloat(databaseInstance.getSetting("layoutDescriptionTextSize").toString());
            } catch (Exception e) {
            }

            description.setTextColor(Color.parseColor(databaseInstance.getSetting("layoutDescriptionColor").toString().replace("0x", "#")));
            description.setId(IDUtils.getNewID());
            description.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DeviceInfo.convertPixelsToDp(descriptionTextSize));
            description.setSingleLine(false);

            params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_LEFT, sfogliaPurchase.getId());
            params.addRule(RelativeLayout.BELOW, sfogliaPurchase.getId());
            params.topMargin = UnitUtils.dpToPX(10);
            params.rightMargin = UnitUtils.dpToPX(30);

            addView(description, params);
        }


        previewContainer = new RelativeLayout(getContext());
        // Loading starts at once. A tap on the thumbnail goes to onEditionClick() in the parent
        // class.
        thumb = new ImageThumb<>(getContext(), edition.getThumbUrl(), true);
        thumb.load();
        thumb.setId(IDUtils.getNewID());
        thumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onEditionClick();
            }
        });

        params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        if (DeviceInfo.isTablet()) {
            // The tablet thumb width leaves room for the button bitmap (if saved) plus 80dp of
            // margins. For example, on a 1280px wide screen with a 300px bitmap and 80dp = 120px,
            // the thumb is capped at 860px.
            thumb.setMaxWidth(DeviceUtils.getWidth() - (sfogliaBmp == null ? 0 : sfogliaBmp.getWidth()) - UnitUtils.dpToPX(80));
            thumb.setMaxHeight(DeviceUtils.getHeight() - UnitUtils.dpToPX(360));
            // The setting decides whether the tablet thumbnail sits above the button or is pinned
            // to the top. Either way it is aligned to the button's left edge.
            if (databaseInstance.changeEditionLayoutOnTop()) {
                params.addRule(RelativeLayout.ALIGN_LEFT, sfogliaPurchase.getId());
                params.addRule(RelativeLayout.ABOVE, sfogliaPurchase.getId());
            } else {
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                params.addRule(RelativeLayout.ALIGN_LEFT, sfogliaPurchase.getId());
            }
        } else {
            // On phones the thumbnail may use the full width minus 60dp and the full height minus
            // 100dp, and it is centered in the container.
            thumb.setMaxWidth(DeviceUtils.getWidth() - UnitUtils.dpToPX(60));
            thumb.setMaxHeight(DeviceUtils.getHeight() - UnitUtils.dpToPX(100));
            params.topMargin = UnitUtils.dpToPX(30);
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        }
        params.leftMargin = UnitUtils.dpToPX(20);
        params.rightMargin = UnitUtils.dpToPX(20);
        previewContainer.addView(thumb, params);

        shadow = new ImageView(getContext());
        // FIT_XY stretches the shadow over the container width, less 10dp on each side.
        shadow.setScaleType(ImageView.ScaleType.FIT_XY);
        ContentRequest shadowRequest = new ContentRequest();
        shadowRequest.url = (String) databaseInstance.getSetting("layoutOmbraBig");
        shadowRequest.mime = MIME.IMAGE;
        shadowRequest.cache = ContentRequest.CacheStates.CACHE;
        shadowRequest.save = ContentRequest.FileSystemStates.SAVE;
        // The shadow is fetched with the same cache and save flags as the button image and kept in
        // shadowBmp so unload() can release it.
        shadowBmp = (Bitmap) ContentCenter.getInstance().newRequest(shadowRequest);
        shadow.setImageBitmap(shadowBmp);
        shadow.setId(IDUtils.getNewID());

        params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);

        params.leftMargin = UnitUtils.dpToPX(10);
        params.rightMargin = UnitUtils.dpToPX(10);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // The thumbnail's id is set before this rule is built, so the shadow attaches below it.
        params.addRule(RelativeLayout.BELOW, thumb.getId());

        previewContainer.addView(shadow, params);

        params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        // On tablets the preview block sits left of the button column. On phones it sits below the
        // label and is centered.
        if (DeviceInfo.isTablet()) {
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            params.addRule(RelativeLayout.LEFT_OF, sfogliaPurchase.getId());
        } else {
            params.addRule(RelativeLayout.BELOW, label.getId());
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
        }
        addView(previewContainer, params);
    }

}
