/*
 * Listener that is told when a content request starts, and receives that request.
 */
package garriRel.ContentCenter.Listeners;

import garriRel.ContentCenter.ContentRequest;

public interface ContentRequestStartedListener {
    void onContentRequestStarted(ContentRequest request);
}
