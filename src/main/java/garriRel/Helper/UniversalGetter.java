/*
 * Static holder for an Activity and a Context shared across the app. getContext returns the
 * Activity when one is set and the plain Context otherwise. setInstancer also clears any stored
 * Context.
 */
package garriRel.Helper;

import android.app.Activity;
import android.content.Context;

public class UniversalGetter {
    private static Activity activity = null;
    private static Context context   = null;
    
    public static void setInstancer(Activity instanced) {
        activity = instanced;
        context  = null;
    }
    
    public static Context getContext() {
        return (activity == null ? context : activity);
    }
    
    public static void setContext(Context ctx) {
        context = ctx;
    }

    public static Activity getActivity() {
        return activity;
    }
}
