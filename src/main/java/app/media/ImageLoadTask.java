/*
 * Loads a media item's thumbnail off the UI thread while a spinner shows, then fades in either the
 * bitmap or a generic icon picked from the item's MIME type. The background step also classifies
 * the bitmap with PanoramaGeometry, and onPostExecute uses that result to update the parent
 * fragment's status text. It then pushes that status into ImageCache, refreshes it, and re-shows
 * the item if it is still the selected one. The ImageView arrives as the execute argument and is
 * kept in a field so the post step can reach it.
 */
package app.media;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import cache.ImageCache;

import se.meltafen.vrtv.R;

public final class ImageLoadTask extends AsyncTask {
    public ProgressBar progressBar;
    public ImageView imageView;
    public StatusMessages colorScheme;

    public final BrowserFragment parent;
    public final View view;
    public final MediaItem item;
    public final BrowserFragment fragment;

    @Override
    public void onPreExecute() {
        progressBar = (ProgressBar) view.findViewById(R.id.thumbnail_progress);
        progressBar.setVisibility(View.VISIBLE);
    }

    public ImageLoadTask(BrowserFragment fragment, MediaItem item, View view, BrowserFragment parent) {
        this.fragment = fragment;
        this.item = item;
        this.view = view;
        this.parent = parent;
    }

    @Override
    public Object doInBackground(Object[] objs) {
        // The argument array itself must be an ImageView[], as in execute(new ImageView[]{view}),
        // because the cast applies to the array and not to its first element.
        imageView = ((ImageView[])objs)[0];
        final Bitmap thumbnail = ThumbnailLoader.getInstance().getThumbnail(item, fragment.activity);

        if (thumbnail != null) {
            colorScheme = PanoramaGeometry.classifyBitmap(thumbnail);
        }

        return thumbnail;
    }

    @Override
    public void onPostExecute(Object obj) {
        final Bitmap thumbnail = (Bitmap)obj;

        progressBar.setVisibility(View.INVISIBLE);
        // Alpha is zeroed before any image is set so that the 200 ms animation below fades it in
        // from fully transparent.
        imageView.setAlpha(0.0f);

        if (thumbnail != null) {
            imageView.setImageBitmap(thumbnail);
        } else {
            // With no thumbnail, a null MIME type or one outside image, audio and video leaves the
            // view's previous drawable in place.
            final String mime = MimeUtils.getMimeType(item.uri);
            if(mime != null) {
                if(mime.startsWith("image")) {
                    imageView.setImageResource(R.drawable.thumbnail_image);
                } else if (mime.startsWith("audio")) {
                    imageView.setImageResource(R.drawable.thumbnail_audio);
                } else if (mime.startsWith("video")) {
                    imageView.setImageResource(R.drawable.thumbnail_video);
                }
            }
        }

        imageView.animate().alpha(1.0f).setDuration(200L).setListener(null);

        if (parent != null && colorScheme != null && parent.status != null && parent.getActivity() != null) {
            int code = colorScheme.code;
            // Code 1 keeps the existing status text, and any other code replaces it.
            if (code != 1) {
                parent.status.text = StatusMessages.getStatusText(code, parent.getResources());
            }

            ImageCache.getInstance().setStatus(parent.status);
            ImageCache.getInstance().refresh(parent.activity);

            ViewGroup container = parent.container;
            if (container != null && container.indexOfChild(parent.listView) != -1) {
                MediaItem selectedItem = parent.selectedItem;
                // This is a reference comparison, so only the exact MediaItem instance this task
                // loaded counts as selected.
                if (selectedItem == item) {
                    parent.showItem(selectedItem);
                }
            }
        }
    }
}
