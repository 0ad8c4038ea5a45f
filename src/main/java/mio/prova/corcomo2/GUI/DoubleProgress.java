/*
 * Builds a thin horizontal progress bar that can also show a spinner, a status text and a
 * percentage above it, all laid out by RelativeLayout rules that point at the bar's id. Each
 * constructor creates the bar and then calls init, which adds the child views and, unless full
 * fields are wanted, hides all of them except the bar. setProgress sends the value either to the
 * bar and percent label or, on Android 4.0.4 with full fields, to one reused Toast that shows the
 * status text with the percentage.
 */
package mio.prova.corcomo2.GUI;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import garriRel.Helper.UniversalGetter;
import garriRel.Utils.IDUtils;
import garriRel.Utils.UnitUtils;

import mio.prova.corcomo2.R;

/**
 * Barra di avanzamento con indicatore, percentuale e testo di stato.
 * Su Android 4.0.4 lo stato viene mostrato con un Toast.
 */
public class DoubleProgress extends RelativeLayout {
	/**
	 * Created lazily by setProgress and then reused, so each update changes the text of one toast
	 * instead of stacking new ones.
	 */
	private Toast toast;
	
	public static final int HEIGHT = 0;
	/**
	 * The 40dp row holding the spinner and labels plus the 6dp bar gives 46dp.
	 */
	public static final int VIEW_HEIGHT = 46;
	public static final int PROGRESS_BAR_HEIGHT = 6;
	/**
	 * Height in dp, turned into pixels by getContainerHeight; it starts at VIEW_HEIGHT and init
	 * lowers it to PROGRESS_BAR_HEIGHT when only the bar stays visible.
	 */
	private int containerHeight;
	private ProgressBar progressBar = null;
	private ProgressBar progressView = null;
	private TextView percentLabel = null;
	private TextView statusLabel = null;
	/**
	 * Picks the full layout; only the four-argument constructor can set it to true.
	 */
	private boolean fullFields = false;
	
	/**
	 * The constructors must create progressBar before init, because init styles it and anchors
	 * every other child to it.
	 */
	public DoubleProgress(Context context) {
		super(context);
		containerHeight = VIEW_HEIGHT;
		fullFields = false;
		progressBar = new ProgressBar(context);
		init();
	}
	
	public DoubleProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		containerHeight = VIEW_HEIGHT;
		progressBar = new ProgressBar(context, attrs);
		fullFields = false;
		init();
	}
	
	public DoubleProgress(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
		containerHeight = VIEW_HEIGHT;
		fullFields = false;
		progressBar = new ProgressBar(context, attrs, defStyle);
		init();
	}
	
	public DoubleProgress(Context context, AttributeSet attrs, int defStyle, boolean fullFields) {
		super(context, attrs);
		containerHeight = VIEW_HEIGHT;
		this.fullFields = fullFields;
		progressBar = new ProgressBar(context, attrs, defStyle);
		init();
	}
	
	private void init() {
		progressBar.setProgress(0);
		// Ids are given before any later rule calls getId, since RelativeLayout matches its rules
		// to ids.
		progressBar.setId(IDUtils.getNewID());
		progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_bar_states));
		setBackgroundColor(Color.parseColor("#AA000000"));
		// The bar sits at the bottom at 6dp high, and every other child is placed ABOVE it.
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, UnitUtils.dpToPX(PROGRESS_BAR_HEIGHT));
		params.addRule(ALIGN_PARENT_BOTTOM, TRUE);
		addView(progressBar, params);
		
		progressView = new ProgressBar(getContext());
		progressView.setId(IDUtils.getNewID());
		LayoutParams params3 = new LayoutParams(UnitUtils.dpToPX(40), UnitUtils.dpToPX(40));
		params3.addRule(ALIGN_PARENT_LEFT, TRUE);
		params3.addRule(ABOVE, progressBar.getId());
		addView(progressView, params3);
		
		TextView percent = new TextView(getContext());
		percent.setText("%");
		percent.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		percent.setId(IDUtils.getNewID());
		LayoutParams params4 = new LayoutParams(LayoutParams.WRAP_CONTENT, UnitUtils.dpToPX(40));
		params4.addRule(ALIGN_PARENT_RIGHT, TRUE);
		params4.addRule(ABOVE, progressBar.getId());
		addView(percent, params4);
		
		percentLabel = new TextView(getContext());
		percentLabel.setText("0");
		percentLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		percentLabel.setId(IDUtils.getNewID());
		LayoutParams params1 = new LayoutParams(UnitUtils.dpToPX(50), UnitUtils.dpToPX(40));
		params1.addRule(LEFT_OF, percent.getId());
		params1.addRule(ABOVE, progressBar.getId());
		addView(percentLabel, params1);
		
		statusLabel = new TextView(getContext());
		statusLabel.setText("");
		statusLabel.setGravity(Gravity.CENTER);
		LayoutParams params2 = new LayoutParams(LayoutParams.MATCH_PARENT, UnitUtils.dpToPX(40));
		// The status text fills the space between the spinner and the number; it needs no id
		// because no rule points at it.
		params2.addRule(RIGHT_OF, progressView.getId());
		params2.addRule(LEFT_OF, percentLabel.getId());
		params2.addRule(ABOVE, progressBar.getId());
		addView(statusLabel, params2);
				
		// Senza campi completi (o su 4.0.4) resta visibile solo la barra sottile
		if (!fullFields || Build.VERSION.RELEASE.equals("4.0.4")) {
			setBackgroundColor(Color.TRANSPARENT);
			// getContainerHeight then returns only the bar's height, for example 6dp instead of
			// 46dp.
			containerHeight = PROGRESS_BAR_HEIGHT;
			percent.setVisibility(GONE);
			percentLabel.setVisibility(GONE);
			progressView.setVisibility(GONE);
			statusLabel.setVisibility(GONE);
		}
		
		// Su 4.0.4 con campi completi l'avanzamento viene mostrato tramite Toast
		if (fullFields && Build.VERSION.RELEASE.equals("4.0.4")) {
			// Here nothing in the view stays visible, and setProgress reports only through the
			// Toast.
			progressBar.setVisibility(GONE);
		}
	}
	
	/**
	 * Ritorna l'altezza attuale del progress bar
	 * @return l'altezza del progress bar
	 */
	public int getContainerHeight() {
		// For example, thin mode gives dpToPX(6) and full mode gives dpToPX(46).
		return UnitUtils.dpToPX(containerHeight);
	}
	
	public void setProgress(int newProgress) {
		if (fullFields && Build.VERSION.RELEASE.equals("4.0.4")) {
			// In toast mode, values above 100 are dropped; with status "Download" and 42, the
			// toast reads "Download 42%".
			if (newProgress <= 100) {
				if (toast == null) {
					// The Toast uses the context from UniversalGetter, not this view's context.
					toast = Toast.makeText(UniversalGetter.getContext(), statusLabel.getText() + " " + newProgress + "%", Toast.LENGTH_LONG);
				}
				toast.setText(statusLabel.getText() + " " + newProgress + "%");
				toast.setDuration(Toast.LENGTH_LONG);
				// The offsets of 10 are in pixels from the top-right corner.
				toast.setGravity(Gravity.RIGHT | Gravity.TOP, 10, 10);
				toast.show();
			}
		} else {
			progressBar.setProgress(newProgress);
			// The bar still gets values above 100, but the label keeps its last value of 100 or
			// less.
			if (newProgress <= 100)
				percentLabel.setText("" + newProgress);
		}
	}
	
	public void setStatusText(String newStatus) {
		// In toast mode, the new text shows up only as the prefix of the next setProgress toast.
		statusLabel.setText(newStatus);
	}
	
	public void setSecondaryProgress(int progress) {
		progressBar.setSecondaryProgress(progress);
	}
	
	public void setMax(int max) {
		// The percent label shows the raw value and is not scaled by max: after setMax(200),
		// setProgress(100) shows "100" while the bar is half full.
		progressBar.setMax(max);
	}

	public void setIndeterminate(boolean indeterminate) {
		progressBar.setIndeterminate(indeterminate);
	}
}
