/*
 * Listener that is told when a content request succeeds, with the request and the
 * FilesystemManager.FileSpecs of the local file.
 */
package garriRel.ContentCenter.Listeners;

import garriRel.ContentCenter.ContentRequest;
import garriRel.ContentCenter.FilesystemManager;

public interface ContentRequestSuccessListener {
    void onContentRequestSuccessListener(ContentRequest request, FilesystemManager.FileSpecs localFile);
}
