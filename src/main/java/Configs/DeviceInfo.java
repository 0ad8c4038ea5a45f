/*
 * Measures the screen once, in a static initializer that runs the first time the class is used,
 * and exposes the results through static getters that return the cached values. The initializer
 * reads real and usable display sizes, density and manufacturer, then sorts the device into a
 * DeviceType bucket by its longer side and the deviceType resource string, choosing status bar and
 * purchase container heights to match. An activity must be reachable through
 * GarleNoAndroidActivity or UniversalGetter before first use, since the display comes from its
 * window manager.
 */
package Configs;

import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import garriRel.Helper.UniversalGetter;
import garriRel.Utils.DeviceUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import mio.prova.corcomo2.R;
import mio.prova.corcomo2.VNPApplication;
import mio.prova.corcomo2.GarleNoAndroidActivity;

public class DeviceInfo
{
	/**
	 * Tipi di dispositivi supportati da VN
	 *
	 */
	public enum DeviceType
	{
		/**
		 * Each constant carries the lowercase tag returned by both getTag and toString.
		 */
		GALAXY("galaxy"),
		GALAXYS("galaxys"),
		GALAXYB("galaxyb"),
		GALAXYHD("galaxyhd"),
		GALAXYBB("galaxybb"),
		GALAXYBP("galaxybp"),
		GALAXYBBP("galaxybbp"),
		KINDLEFIRE("galaxykindlefire"),
		KINDLEFIREHD("galaxykindlefirehd");
		
		private String tag = null;
		private DeviceType(String tag)
		{
			this.tag = tag;
		}
		
		public String getTag()
		{
			return tag;
		}
			
		@Override
		public String toString()
		{
			return getTag();
		}
	}
	private static boolean isTablet = false;
	private static int acquistaContainerHeight = 72;
	private static DeviceType deviceInfo = DeviceType.GALAXYS;
	private static int densityDpi=0;
	private static float scaleDensity=0;
	private static int portraitWidth=0;
	private static int portraitHeight=0;
	private static int memoryRAMAvailble=0;
	private static int statusBarHeight = 0;
	private static int navigationBarHeight = 0;
	
	public static float MAX_DENSITY = 3.0f;
	private static String deviceID="";
	private static String manufacturer="";
	
	
	static
	{
		// Calculate the navigation bar dimension reduction
		int navBarHeight = 0;
		DisplayMetrics dm = new DisplayMetrics();
		
		Display display = null;
		if(GarleNoAndroidActivity.getInstance()!=null)
			display = GarleNoAndroidActivity.getInstance().getWindowManager().getDefaultDisplay();
		else
			display = UniversalGetter.getActivity().getWindowManager().getDefaultDisplay();
		
		try
		{
			// From API 17 the real display size is read directly. Older versions reach
			// getRawHeight/getRawWidth by reflection; if those fail, navBarHeight stays 0.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			{
				display.getRealMetrics(dm);
				// At this point navBarHeight holds the full physical screen height, not the bar;
				// the bar size is taken as a difference further down.
				navBarHeight = dm.heightPixels;
			}
			else
			{
			    Method mGetRawH = null, mGetRawW = null;
			    mGetRawH =  Display.class.getMethod("getRawHeight");
			    mGetRawW =  Display.class.getMethod("getRawWidth");
			    int realWidth = 0, realHeight = 0;
			    try {
			        realWidth = (Integer) mGetRawW.invoke(display);
			        realHeight = (Integer) mGetRawH.invoke(display);
			        navBarHeight = realHeight;
			    } catch (IllegalArgumentException e) {
			        e.printStackTrace();
			    } catch (IllegalAccessException e) {
			        e.printStackTrace();
			    } catch (InvocationTargetException e) {
			        e.printStackTrace();
			    }
			}
		} catch (NoSuchMethodException e)
		{
			e.printStackTrace();
		}
				
		
		// Device axes-dimension independent
		DisplayMetrics metrics = UniversalGetter.getContext().getResources().getDisplayMetrics();
		densityDpi = metrics.densityDpi;
	    scaleDensity = metrics.scaledDensity;
		int height = DeviceUtils.getHeight();
		int width = DeviceUtils.getWidth();
		// Real height minus usable height: if DeviceUtils.getHeight returns 1794 on a 1920-pixel
		// screen, this gives 126. If both measurements failed, navBarHeight is still 0 and the
		// result is minus the usable height.
		navigationBarHeight = navBarHeight - height;
		manufacturer = Build.MANUFACTURER;
		
		
		// Device axes-dimension dependent
		int sizeWidth = width > height ? width : height;
		portraitHeight = width > height ? width : height;
		portraitWidth = width > height ? height : width;
		
		Log.d("TEMP", "Size width " + portraitWidth + " - Size height " + portraitHeight);
		
		// Pixel boundaries on the longer side for the buckets below; the tablet lower bound drops
		// to 970 when DeviceUtils.isDevice3dot0 is true.
		int minTabletWidth = DeviceUtils.isDevice3dot0() ? 970 : 1024;
		int minTabWideWidth = 1180;
		int minBWidth = 2048;
		int minGalaxySIVWidth = 1824;
		statusBarHeight= 0;
		acquistaContainerHeight = 72;
		
		String deviceType = UniversalGetter.getContext().getResources().getString(R.string.deviceType);
		
		isTablet = false;

		// Only the exact string SMARTPHONE marks a phone; any other value of the deviceType
		// resource counts as a tablet.
		if(deviceType.equals("SMARTPHONE"))
			isTablet = false;
		else
			isTablet = true;

	
	
		if(isTablet)
		{

			// A tablet whose longer side is 1280 lands in GALAXYB, while one below the tablet
			// minimum keeps the GALAXYS default. getManufacturer already works here because
			// manufacturer was set above.
			if(sizeWidth >= minTabletWidth && sizeWidth < minTabWideWidth)
			{
				deviceInfo = DeviceType.GALAXY;

				if(DeviceInfo.getManufacturer().equalsIgnoreCase("amazon"))
					statusBarHeight = 90;
			}
			else if(sizeWidth >= minTabWideWidth && sizeWidth < minBWidth)
			{
				deviceInfo = DeviceType.GALAXYB;

				// Only a scaled density of exactly 2.0 together with a longer side of at least
				// 1824 promotes GALAXYB to GALAXYBB.
				if(scaleDensity==2.0)
				{
				if(sizeWidth>=minGalaxySIVWidth)
					deviceInfo = DeviceType.GALAXYBB;
				}

			}
			else if(sizeWidth >= minBWidth)
			{
				deviceInfo = DeviceType.GALAXYBB;
			}
		}else
		{
			statusBarHeight = 38;

			// On phones, 1600 meets this inclusive bound and so is GALAXYBP, and GALAXYBBP starts
			// at 1601; below 1180 only an exact 600 x 1024 portrait size changes the type.
			if(sizeWidth >= minTabWideWidth && sizeWidth <= 1600)
			{
				deviceInfo = DeviceType.GALAXYBP;
				statusBarHeight = 48;

				if(DeviceInfo.getManufacturer().equalsIgnoreCase("amazon"))
					statusBarHeight = 116;

				acquistaContainerHeight = 96;
			}
			else if(sizeWidth >= 1600)
			{
				deviceInfo = DeviceType.GALAXYBBP;
				statusBarHeight = 80;
				acquistaContainerHeight = 96;


			}
			else if (portraitWidth ==600 && portraitHeight == 1024)
			{
				deviceInfo = DeviceType.GALAXY;			

			} 
		}


		memoryRAMAvailble = VNPApplication.readMemoryRAMAvalaible();

		Log.d("MEM: ",""+memoryRAMAvailble);
		
		deviceID = DeviceUtils.getDeviceID();
	}

	/**
	 * Scales px by portraitWidth over 768, then divides by the current scaledDensity: 100 px with
	 * portraitWidth 1536 and scaledDensity 2 gives 100 * 2 / 2 = 100.
	 */
	public static float convertPixelsToDp(float px)
	{
		Resources resources = UniversalGetter.getContext().getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float baseWidth = (float)portraitWidth / 768;
		float dp = (px * baseWidth) / metrics.scaledDensity;
		return dp;
	}

	public static String getDeviceID()
	{
		return deviceID;
	}

	public static DeviceType getDeviceInfo()
	{
		return deviceInfo;
	}

	public static boolean isTablet()
	{
		return isTablet;
	}
	
	public static String getManufacturer()
	{
		return manufacturer;
	}
	
	public static int getStatusBarHeight()
	{
		return statusBarHeight;
	}
	
	public static int getSystemNavigationBarHeight()
	{
		return navigationBarHeight;
	}
	
	public static int getAcquistaContainerHeight()
	{
		return acquistaContainerHeight;
	}
	
	public static int getDensityDpi()
	{
		return densityDpi;
	}
	
	public static float getScaleDensity()
	{
		return scaleDensity;
	}
	
	public static int getPortraitWidth()
	{
		return portraitWidth;
	}
	
	
	public static int getPortraitHeight()
	{
		return portraitHeight;
	}
	
	public static int getMemoryRAMAvailable()
	{
		return memoryRAMAvailble;
	}
}
