/*
 * Callback for JSON downloads, with one entry point for each parsed shape and one for text that
 * could not be parsed. JSONWrapper parses a string once, trying an object first and an array
 * second. It records whether either parse worked, so the caller knows which getter fits.
 */
package garriRel.ContentCenter.Listeners;

import garriRel.ContentCenter.ContentRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public interface ContentRequestJSONCallback extends ContentRequestCallback {

    void onDownloadFinished(JSONObject downloadedJSONObect, ContentRequest request);
    void onDownloadFinished(JSONArray downloadedJSONArray, ContentRequest request);
    void onDownloadFinished(JSONWrapper downloadeJSONDemiWrapper, ContentRequest request);
    void onDownloadFinishedButFailedParsing(String downloadedData, ContentRequest request);

    static class JSONWrapper {//appoggio
        Object obj;
        boolean hadProblems = false;
        String text;
        /**
         * Example: "[1,2]" fails as a JSONObject, then parses as a JSONArray, and hadProblems
         * stays false; "abc" fails both, which leaves obj null and hadProblems true.
         */
        public JSONWrapper(String s) {
            text = s;
            try {
                obj = new JSONObject(s);
            } catch (JSONException e) {
                e.printStackTrace();
                try {
                    obj = new JSONArray(s);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    hadProblems = true;
                }
            }
        }
        /**
         * Needs obj to be non-null, so call it only after allOk() returns true.
         */
        public Class getObjectClass() {
            return obj.getClass();
        }
        public JSONObject getObject() {
            return (JSONObject)obj;
        }
        public JSONArray getArray() {
            return (JSONArray) obj;
        }
        public Object getWrappedObject() {
            return obj;
        }
        public boolean allOk() {
            return !hadProblems;
        }
        /** The text that was parsed. */
        public String getText() {
            return text;
        }
    }
}
