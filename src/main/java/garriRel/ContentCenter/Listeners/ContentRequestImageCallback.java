/*
 * Callback that receives a downloaded image as a Bitmap, along with the request that fetched it.
 */
package garriRel.ContentCenter.Listeners;

import android.graphics.Bitmap;

import garriRel.ContentCenter.ContentRequest;

public interface ContentRequestImageCallback extends ContentRequestCallback {
    void onDownloadFinished(Bitmap downloadedBitmap, ContentRequest request);
}
