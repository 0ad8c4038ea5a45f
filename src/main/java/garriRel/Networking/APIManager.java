/*
 * Runs HTTP GET requests on an AsyncTask and hands the body text to a listener; getTinyUrl uses
 * this to shorten a URL through the TinyURL API. getTinyUrl fills a GetterItem with the url,
 * listener, flags and parser, then executes a fresh Getter. doInBackground joins the response
 * lines and substitutes the error JSON on any exception. onPostExecute then runs the item's parser
 * on a new thread, and the parser forwards the text to the listener. Callers reach the class
 * through the lazily created instance from getInstance.
 */
package garriRel.Networking;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.Settings;

import garriRel.Helper.UniversalGetter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

/**
 * Singleton!
 */

public class APIManager {
    /**
     * JSON template returned as the response on any request failure; $Error$ becomes the exception
     * message, quoted as a JSON string (empty when there is none).
     */
    private static String errorJsonString = "{\"Status\":\"KO\",\"Message\":\"$Error$\"}";
    /**
     * $Url is replaced by the encoded target address. The service replies with the shortened URL
     * as the plain response body.
     */
    private static String tinyUrl         = "http://tinyurl.com/api-create.php?url=$Url";
    private        static APIManager instance    = null;
    /**
     * new Handler() binds to the Looper of the constructing thread, so the first getInstance call
     * needs a thread that has one.
     */
    private final Handler handler = new Handler();

    private APIManager() {
    }

    public void getTinyUrl(String url, APIManagerResponseListener listener){
        Getter getterTask          = new Getter();
        GetterItem getter          = new GetterItem();
        
        // The url is encoded, so its own query and fragment reach the service.
        getter.url                 = tinyUrl.replace("$Url", Uri.encode(url));
        getter.listener            = listener;
        // No header scan and no getRequest rewrite for this request; both flags default to true in
        // GetterItem.
        getter.needsCookie         = false;
        getter.needsCrypt          = false;
        // Forwards the raw text to the String overload of the listener, never the JSONObject one.
        // On failure that text is the error JSON.
        getter.parser              = new APIManagerResponseParser() {
            @Override
            public void responseReceived(GetterItem getter) {
                getter.listener.responseReceived(getter.response);
            }
        };

        // Each call builds a new task, because an AsyncTask instance can be executed only once.
        getterTask.execute(getter);
    }

    /**
     * Returns the URL unchanged. doInBackground calls it only when needsCrypt is set.
     */
    public String getRequest(String urlString) {
        return urlString;
    }


    public String getId() {
        // Reads ANDROID_ID through Settings.System using the key constant from Settings.Secure.
        // UniversalGetter must already hold an Activity or Context, or getContext() returns null
        // here.
        return Settings.System.getString(UniversalGetter.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);

    }

    private String parseUrl(String url) {
        return url;
    }

    /**
     * Ritorna un'istanza (o la crea) dell'APIManager che può essere utilizzato da tutta la classe
     *
     * @return APIManager singleton
     */
    public static APIManager getInstance() {
        // Created on first use and reused by every later call.
        if (instance == null) {
            instance = new APIManager();
        }

        return instance;
    }

    public String getCookie() {
        return null;
    }

    /**
     * Internal hook that decides how a finished GetterItem's response reaches its listener; it
     * runs off the UI thread.
     */
    private interface APIManagerResponseParser {
        public void responseReceived(GetterItem getter);
    }

    /**
     * Callers implement both overloads, but getTinyUrl delivers only through the String one.
     */
    public static interface APIManagerResponseListener {
        public void responseReceived(String response);
        
        public void responseReceived(JSONObject response);
    }

    private enum ErrorType {
        PARSE, NETWORK
    }


    /**
     * Takes one GetterItem, fills in its response and returns the same object to onPostExecute;
     * only the first array element is used.
     */
    private class Getter extends AsyncTask<GetterItem, String, GetterItem> {
        /**
         * Walks header fields by index until both key and value are null. On HTTP, index 0 is the
         * status line, whose key is null but whose value is not, so the loop goes past it.
         */
        private void getCookie(URLConnection conn) {
            for (int i = 0; ; i++) {
                String headerName = conn.getHeaderFieldKey(i);
                String headerValue = conn.getHeaderField(i);

                if (headerName == null && headerValue == null) {
                    break;
                }
            }
        }

        @Override
        protected GetterItem doInBackground(GetterItem... getterItem) {
            String finalUrl = getterItem[0].url;
            if (getterItem[0].needsCrypt) {
                finalUrl = getRequest(finalUrl);
            }

            // Collects the body; it is replaced wholesale if any step below throws.
            StringBuffer htmlCode = new StringBuffer();

            try {
                URL url = new URL(finalUrl);
                URLConnection connection = url.openConnection();

                if (getterItem[0].needsCookie) {
                    getCookie(connection);
                }

                BufferedReader in = new BufferedReader(
                        new InputStreamReader(connection.getInputStream()), 8192);

                String inputLine;

                // readLine strips line terminators, so a body of "a\nb" is stored as "ab".
                while ((inputLine = in.readLine()) != null) {
                    htmlCode.append(inputLine);
                }

                in.close();
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception, including a malformed URL, discards the partial body. For
                // example, the message "timeout" gives {"Status":"KO","Message":"timeout"}.
                htmlCode = new StringBuffer(errorJsonString.replace("\"$Error$\"", JSONObject.quote(e.getMessage())));
            }

            getterItem[0].response = htmlCode.toString();

            return getterItem[0];
        }

        @Override
        protected void onPostExecute(final GetterItem getterItem) {
            // Without a listener or a parser nothing is delivered; a null listener passed to
            // getTinyUrl stops here.
            if(getterItem.listener == null || getterItem.parser == null) return;
            // The parser runs on a new background thread, not the UI thread, so listeners that
            // touch views must post back themselves.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    getterItem.parser.responseReceived(getterItem);
                }
            }).start();
        }
    }

    /**
     * Request state that travels through the task: its inputs are set before execute, and its
     * response is filled by doInBackground.
     */
    private final class GetterItem {
        public APIManagerResponseListener listener;
        public String url;
        public String response;
        private boolean needsCookie = true;
        private boolean needsCrypt = true;
        private APIManagerResponseParser parser;

        public APIManagerResponseParser getParser() {
            return parser;
        }

        public void setParser(APIManagerResponseParser parser) {
            // A null argument is ignored, so the previous parser is kept.
            if(parser != null) this.parser = parser;
        }
    }
}
