/*
 * Callback for XML downloads: it gets a parsed DOM Document on success, or the raw text when
 * parsing fails.
 */
package garriRel.ContentCenter.Listeners;

import org.w3c.dom.Document;

public interface ContentRequestXMLCallback extends ContentRequestCallback {
    void onDownloadFinished(Document downloadedXMLDocument);
    void onDownloadFinishedButFailedParsing(String downloadedData);
}
