/*
 * Receives libVLC MediaBrowser events, mirrors added and removed media into
 * NetworkShareBrowser.discoveredItems, and forwards each event to every registered listener in
 * list order. Browse end is ignored.
 */
package app.media;

import java.util.ArrayList;

import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.util.MediaBrowser;

public final class ShareBrowserListener implements MediaBrowser.EventListener {
    public MediaBrowser browser;
    public ArrayList<MediaBrowser.EventListener> listeners;
    public boolean released;



    public ShareBrowserListener() {

    }

    @Override
    public final void onMediaAdded(int index, final IMedia media) {
        NetworkShareBrowser.discoveredItems.add(new MediaItem(media));
        for (MediaBrowser.EventListener listener : this.listeners)
        {
            listener.onMediaAdded(index, media);
        }
    }

    @Override
    public final void onMediaRemoved(int index, final IMedia media) {
        // ArrayList.remove drops the first element equal to this new wrapper under MediaItem's
        // equals, and removes nothing if none matches.
        NetworkShareBrowser.discoveredItems.remove(new MediaItem(media));
        for (MediaBrowser.EventListener listener : this.listeners)
            listener.onMediaRemoved(index, media);
    }

    @Override
    public final void onBrowseEnd() {
    }
}
