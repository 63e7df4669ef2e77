package app.media;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.util.Objects;

import se.meltafen.vrtv.VRTVApplication;

/**
 * All tasks share the loader's synchronized getThumbnail, so they generate one at a time. target
 * is handed back unchanged, so the callback can tell which view the bitmap was for.
 */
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
        String uri = request.uri;
        // Uses the application context, not the target view's.
        Bitmap result = ThumbnailLoader.getInstance().getThumbnail(request, VRTVApplication.context);
        String uri1 = request.uri;
        Objects.toString(result);
        return result;
    }

    @Override
    public final void onPostExecute(Object bitmap) {
        Bitmap result = (Bitmap) bitmap;
        callback.onThumbnailReady(result, target);
    }
}
