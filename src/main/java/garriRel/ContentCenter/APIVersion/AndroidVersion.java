package garriRel.ContentCenter.APIVersion;

import android.os.Build;

/**
 * Tells which download strategy fits the running Android version.
 */
public class AndroidVersion {
	/** True below HONEYCOMB (3.x): API10 is used, else API11. */
	public static boolean lessThan3x = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
}
