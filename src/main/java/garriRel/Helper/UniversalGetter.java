package garriRel.Helper;

import android.app.Activity;
import android.content.Context;

public class UniversalGetter {
    private static Activity instance = null;
    private static Context context   = null;
    
    /**
     * Setting an activity clears the stored context, because the activity takes precedence.
     */
    public static void setInstancer(Activity instanced) {
        instance = instanced;
        context  = null;
    }
    
    public static Context getContext() {
        // Returns the activity when one is set, otherwise the plain context.
        return (instance == null ? context : instance);
    }
    
    public static void setContext(Context ctx) {
        context = ctx;
    }

    public static Activity getActivity() {
        return instance;
    }
}
