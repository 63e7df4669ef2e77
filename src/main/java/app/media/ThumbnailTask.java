/*
 * Loads one thumbnail off the UI thread through the shared ThumbnailLoader, then hands the bitmap,
 * possibly null, together with the ImageView target to the callback on the UI thread.
 */
package app.media;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;


import se.meltafen.vrtv.VRTVApplication;

public final class ThumbnailTask extends AsyncTask {
    public final MediaItem request;
    public final Object target;
    public final ThumbnailCallback callback;

    public ThumbnailTask(MediaItem req, ImageView v, ThumbnailCallback callback) {
        request = req;
        target = v;
        this.callback = callback;
    }

    @Override
    public final Object doInBackground(Object[] params) {
        Void[] empty = (Void[]) params;
        // getThumbnail is synchronized, so tasks running in parallel still produce one thumbnail
        // at a time.
        Bitmap result = ThumbnailLoader.getInstance().getThumbnail(request, VRTVApplication.context);
        return result;
    }

    @Override
    public final void onPostExecute(Object bitmap) {
        callback.onThumbnailReady((Bitmap) bitmap, target);
    }
}
