package garriRel.Utils;

import android.util.TypedValue;

import garriRel.Helper.UniversalGetter;

public class UnitUtils {
	
	// This method converts dp unit to equivalent device specific value in pixels. 
	public static int dpToPX(float dp){
		// The cast truncates, so 1.5 px becomes 1.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, UniversalGetter.getContext().getResources().getDisplayMetrics());
	}

}
