/*
 * Listener that gets the progress of a content request as current position, bytes read and total
 * size.
 */
package garriRel.ContentCenter.Listeners;

import garriRel.ContentCenter.ContentRequest;

public interface ContentRequestUpdateProgressListener {
    void onContentRequestUpdateProgress(ContentRequest request, int currentPosition, int bytesRead, int totalSize);
}
