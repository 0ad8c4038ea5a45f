/*
 * Callback that receives the result of a download as plain text, without the request.
 */
package garriRel.ContentCenter.Listeners;

public interface ContentRequestTextCallback extends ContentRequestCallback {
    void onDownloadFinished(String downloadedText);
}
