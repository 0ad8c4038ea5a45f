package garriRel.Utils;

import android.content.Context;
import android.content.res.Configuration;
import android.provider.Settings;
import android.view.Display;
import android.view.WindowManager;

import garriRel.Helper.UniversalGetter;

import java.lang.reflect.Method;

public class DeviceUtils {

	private static String androidID=null;
	
	static{
		try{
			  // Read once when the class loads; any failure leaves androidID null, and getDeviceID
			  // then returns null.
			  androidID = Settings.Secure.getString(UniversalGetter.getContext().getContentResolver(), Settings.Secure.ANDROID_ID); 
		}catch(Exception x){}
	}
	
	/**
	 * Checks if is tablet device3 dot0.
	 * 
	 * @return true, if is tablet device3 dot0
	 */
	public static boolean isTabletDevice3dot0() {
		boolean xlarge = false;
		// Below Honeycomb this always returns false without touching the configuration.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
			Configuration con=UniversalGetter.getContext().getResources().getConfiguration();
			try {
				// The method is found by reflection; any failure is printed and leaves the result
				// false.
				Method mIsLayoutSizeAtLeast = con.getClass().getMethod("isLayoutSizeAtLeast", int.class);
				xlarge = (Boolean) mIsLayoutSizeAtLeast.invoke(con, Configuration.SCREENLAYOUT_SIZE_XLARGE);
			} catch (Exception x) {
				x.printStackTrace();
			} 
		}
		return xlarge;
	}

	/**
	 * Checks if is device3 dot0.
	 * 
	 * @return true, if is device3 dot0
	 */
	public static boolean isDevice3dot0() {
		boolean is3dot0 = false;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
			is3dot0=true;
		}
		return is3dot0;
	}
	
	/**
	 * Gets the screen orientation.
	 * 
	 * @return the screen orientation
	 */
	public static int getScreenOrientation() {
		// This needs a current activity from UniversalGetter, and the display is read even when
		// the orientation is already known.
		Display display = UniversalGetter.getActivity().getWindowManager().getDefaultDisplay();
		int orientation =UniversalGetter.getContext().getResources().getConfiguration().orientation;
		// Sometimes you may get undefined orientation Value is 0,
		// in that case fall back to the display's dimensions
		if (orientation ==Configuration.ORIENTATION_UNDEFINED) {

			// A square display leaves the orientation undefined (0).
			if (display.getWidth() !=display.getHeight()) {
				if (display.getWidth() < display.getHeight()) {
					orientation = Configuration.ORIENTATION_PORTRAIT;
				}else{
					orientation = Configuration.ORIENTATION_LANDSCAPE;
				}
			}
		}
		return orientation; // return value 1 is portrait and 2 is Landscape Mode
	}

	
	/**
	 * Gets the device id.
	 * 
	 * @return the device id
	 */
	public static String getDeviceID(){
		return androidID;
	}

	
	/**
	 * Gets the width.
	 * 
	 * @return the width
	 */
	public static int getWidth(){
		// 1024 is returned whenever the display cannot be read.
		int w=1024;
		try{
			Display display  = ((WindowManager) UniversalGetter.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			w=display.getWidth();
		}catch(Exception x){}
		return w;
	}

	/**
	 * Gets the height.
	 * 
	 * @return the height
	 */
	public static int getHeight(){
		// 1024 is returned whenever the display cannot be read.
		int h=1024;
		try{
			Display display  = ((WindowManager) UniversalGetter.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			h=display.getHeight();
		}catch(Exception x){}
		return h;
	}

}
