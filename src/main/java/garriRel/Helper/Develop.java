package garriRel.Helper;

import android.util.Log;

public class Develop {
    private static boolean debug = true;
    /**
     * @param value Activate or Deactivate debug mode
     */
    public static void setDebugActive(boolean value){
        debug = value;
    }
    /**
     * Say if we are in debug mode
     * @return true if debug mode is active
     */
    public static boolean isDebugActive(){
        return debug;
    }

    /**
     * Logs only in debug mode, and debug is on by default.
     */
    public static void log(Class tagClass, String message){
        if(isDebugActive()){
            String tagName = tagClass.getSimpleName();

            // Solve the Problem of inner Classes
            if(tagName.equals("")) {
                tagName = tagClass.getEnclosingClass().getSimpleName();
            }
            Log.v(tagName, message);
        }
    }

    public static void log(Class tagClass, String message,Exception e){
        if(isDebugActive()){
            String tagName = tagClass.getSimpleName();

            // Solve the Problem of inner Classes
            if(tagName.equals("")) {
                tagName = tagClass.getEnclosingClass().getSimpleName();
            }
            Log.e(tagName, message,e);
        }
    }
}
