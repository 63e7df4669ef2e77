/*
 * Keeps one process-wide network share discovery session. getInstance builds a new session
 * whenever none exists or the current one is released, and release tears the current one down. A
 * session pairs a ShareBrowserListener with a libVLC MediaBrowser that starts discovering shares
 * at once. Discovered items collect in the static discoveredItems list, which release empties.
 * Release locks on the listener and checks the released flag both before and after locking.
 */
package app.media;

import java.util.ArrayList;

import org.videolan.libvlc.util.MediaBrowser;

public final class NetworkShareBrowser {
    public ShareBrowserListener listener;
    public static NetworkShareBrowser instance;
    public static final ArrayList<MediaItem> discoveredItems = new ArrayList<>();

    public static void release() {
        NetworkShareBrowser shareBrowser = instance;

        if (shareBrowser == null) {
            return;
        }

        ShareBrowserListener listener = shareBrowser.listener;
        // The unlocked read lets an already released session return without locking. The flag is
        // read again under the lock before any teardown, so a second caller that waited on the
        // lock also returns early.
        boolean released = listener.released;

        if (released) {
            return;
        }

        synchronized (listener) {
            released = listener.released;

            if (released) {
                return;
            }

            listener.released = true;
            listener.listeners.clear();
            discoveredItems.clear();
            MediaBrowser browser = listener.browser;
            if (browser != null) {
                browser.release();
                listener.browser = null;
            }
        }
    }

    public static NetworkShareBrowser getInstance() {
        NetworkShareBrowser shareBrowser = instance;
        boolean released = true;
        if (shareBrowser != null) {
            shareBrowser = instance;
            released = shareBrowser.listener.released;
        }

        // A missing or released session is replaced by a new one, and a live session is returned
        // unchanged.
        if (released) {
            shareBrowser = new NetworkShareBrowser();

            ShareBrowserListener listener = new ShareBrowserListener();
            // The listener list exists before the MediaBrowser is created, because that browser
            // delivers its events to listener.
            listener.listeners = new ArrayList<>();

            listener.browser = new MediaBrowser(LibVlcFactory.getInstance(), listener);
            // Discovery starts before the new session is stored in instance.
            listener.browser.discoverNetworkShares();
            shareBrowser.listener = listener;
            instance = shareBrowser;
        }

        return instance;
    }
}
