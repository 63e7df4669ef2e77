/*
 * Receives a loaded thumbnail bitmap along with its requested target.
 */
package app.media;

import android.graphics.Bitmap;

public interface ThumbnailCallback {
    void onThumbnailReady(Bitmap result, Object target);
}
