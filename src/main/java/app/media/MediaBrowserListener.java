/*
 * Receives libVLC MediaBrowser callbacks, wraps each IMedia in a new MediaItem, and posts an
 * AdapterUpdater to the fragment's activity so the adapter is changed on the UI thread.
 */
package app.media;

import android.app.Activity;

import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.util.MediaBrowser;

public final class MediaBrowserListener implements MediaBrowser.EventListener {
    public final BrowserFragment fragment;

    public MediaBrowserListener(BrowserFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onMediaAdded(int index, IMedia media) {
        MediaItem item = new MediaItem(media);
        Activity activity = fragment.activity;

        // Without an attached activity there is no UI thread to post to, so the event is
        // discarded.
        if (activity != null) {
            activity.runOnUiThread(new AdapterUpdater(this, item, 0));
        }
    }

    @Override
    public void onMediaRemoved(int index, IMedia media) {
        // A fresh MediaItem is built for removal too, so AdapterUpdater finds the displayed entry
        // through equals rather than identity.
        MediaItem item = new MediaItem(media);
        Activity activity = fragment.activity;

        if (activity != null) {
            activity.runOnUiThread(new AdapterUpdater(this, item, 1));
        }
    }

    @Override
    public void onBrowseEnd() { }
}
