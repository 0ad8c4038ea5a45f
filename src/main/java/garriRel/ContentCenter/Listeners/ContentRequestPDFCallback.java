/*
 * Callback that receives a downloaded file on disk along with its request.
 */
package garriRel.ContentCenter.Listeners;

import garriRel.ContentCenter.ContentRequest;

import java.io.File;

public interface ContentRequestPDFCallback extends ContentRequestCallback {
    void onDownloadFinished(File file, ContentRequest request);
}
