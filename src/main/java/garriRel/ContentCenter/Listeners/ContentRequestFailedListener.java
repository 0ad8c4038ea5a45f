/*
 * Callback through which a content request reports that it failed, with a FailType saying which
 * kind of failure.
 */
package garriRel.ContentCenter.Listeners;

import garriRel.ContentCenter.ContentRequest;

public interface ContentRequestFailedListener {
    enum FailType {
        INVALID_MIME, DATA_LENGHT, READ_ERROR, IO_EXCEPTION, MALFORMED_URL, INVALID_SIZE, ON_SAVE, CANCELED
    }
    void onContentRequestFailed(ContentRequest request, FailType ft);
}
