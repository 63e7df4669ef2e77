package render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Decodes a still image off the UI thread, shows it in the view and reports its size. */
public final class ImageLoadTask extends AsyncTask<Void, Void, Bitmap> {
    public final Context context;
    public final String uri;
    public final ImageView target;
    public final RenderListener listener;

    public ImageLoadTask(Context context, String uri, ImageView target, RenderListener listener) {
        this.context = context;
        this.uri = uri;
        this.target = target;
        this.listener = listener;
    }

    @Override
    protected Bitmap doInBackground(Void... none) {
        Uri location = Uri.parse(uri);
        // A file location or bare path is read directly, any other through the content resolver.
        try (InputStream in = location.getScheme() == null || "file".equals(location.getScheme())
                ? new FileInputStream(location.getPath())
                : context.getContentResolver().openInputStream(location)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException | RuntimeException e) {
            Log.e("VRTV", "Image not loaded: " + uri, e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null) {
            target.setImageBitmap(bitmap);
            listener.onImageSizeChanged(bitmap.getWidth(), bitmap.getHeight());
        }
    }
}
