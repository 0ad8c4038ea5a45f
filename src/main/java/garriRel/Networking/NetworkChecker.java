/*
 * Tracks whether the device has a Wi-Fi or mobile connection and notifies registered listeners
 * when that flag flips. The flag is refreshed only when checkConnection runs: at construction,
 * again in getInstance, and whenever a caller invokes it. That method compares the fresh result
 * with the stored flag and fires a ConnectionStateChangedEvent before storing the new value. The
 * static Wi-Fi and mobile helpers query ConnectivityManager directly. All of these need
 * UniversalGetter to hold a Context or Activity. clearInstance drops the singleton, so the next
 * getInstance builds a new one whose flag starts false.
 */
package garriRel.Networking;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import garriRel.Events.ConnectionStateChangedEvent;
import garriRel.Events.EventListenerList;
import garriRel.Events.Listeners.ConnectionStateChangedListener;
import garriRel.Helper.UniversalGetter;

public class NetworkChecker {
    private static NetworkChecker instance = null;
    private boolean connected              = false;
    /**
     * Each instance keeps its own list, so listeners added before clearInstance do not carry over
     * to the next instance.
     */
    protected EventListenerList connectionListeners = new EventListenerList();

    private NetworkChecker() {
        checkConnection();
    }

    public static NetworkChecker getInstance() {
        if (instance == null) {
            instance = new NetworkChecker();
            // The constructor has already checked, so this call normally finds no change. No
            // listener can be registered yet, so neither check reaches one.
            instance.checkConnection();
        }

        return instance;
    }
    
    public static void clearInstance(){
        instance = null;
    }
    
    public boolean isConnected() {
        return connected;
    }

    public static boolean isWifiConnected() {
        boolean result = false;
        
        try {
            ConnectivityManager mgr = 
                    ((ConnectivityManager) UniversalGetter.getContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE));
            
            NetworkInfo wifiInfo    = mgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // Any failure, such as a missing Context or a null NetworkInfo on a device without
            // Wi-Fi, leaves the result false.
            result                  = wifiInfo.isConnectedOrConnecting();
        }
        catch (Exception e) { /*Nulla da fare*/ }
        
        return result;
    }

    public static boolean isOthersConnected() {
         boolean result = false;
        
        try {
            ConnectivityManager mgr = 
                    ((ConnectivityManager) UniversalGetter.getContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE));
            
            NetworkInfo mobileInfo    = mgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            // Same pattern for mobile data: any exception yields false.
            result                  = mobileInfo.isConnectedOrConnecting();
        }
        catch (Exception e) { /*Nulla da fare*/ }
        
        return result;
    }

    /**
     * synchronized so that concurrent checks cannot both see the same old flag and fire duplicate
     * events.
     */
    public synchronized void checkConnection() {
        boolean result = false;
        
        // If getContext returns null, the exception is swallowed, connected keeps its old value
        // and nothing fires.
        try {
            ConnectivityManager mgr = 
                   (ConnectivityManager) UniversalGetter.getContext()
                   .getSystemService(Context.CONNECTIVITY_SERVICE);
            
            NetworkInfo wifiInfo    = mgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobileInfo  = mgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            
            // Either is null on a device without that radio.
            if(wifiInfo != null && wifiInfo.isConnectedOrConnecting()){
                // Wi-Fi is tested first; mobile is consulted only when Wi-Fi is absent or down.
                result = true;
            }else if(mobileInfo != null && mobileInfo.isConnectedOrConnecting()){
                result = true;
            }
            
            // Fires before connected is updated, so a listener calling isConnected still sees the
            // old value. For example, when Wi-Fi drops and mobile is off, the event carries false
            // while isConnected still returns true.
            if(result != connected){
                fireConnectionStateChangedEvent(new ConnectionStateChangedEvent(this, result));
                connected = result;
            }
        }
        catch (Exception e) { /*Nulla da fare*/ }
    }

    public void addConnectionStateChangedListener(ConnectionStateChangedListener listener) {
        connectionListeners.add(ConnectionStateChangedListener.class, listener);
    }

    public void removeConnectionStateChangedListener(ConnectionStateChangedListener listener) {
        connectionListeners.remove(ConnectionStateChangedListener.class, listener);
    }
    
    protected void fireConnectionStateChangedEvent(ConnectionStateChangedEvent evt) {
        // Reads the array as pairs, with slot i holding the registered class and slot i+1 the
        // listener, so the loop steps by two.
        Object[] listeners = connectionListeners.getListenerList();
        
        for (int i = 0; i < listeners.length; i += 2) {
            if (listeners[i] == ConnectionStateChangedListener.class) {
                ((ConnectionStateChangedListener) listeners[i + 1]).connectionStateChanged(evt);
            }
        }
    }
}
