package app.media;

import java.util.ArrayList;

import org.videolan.libvlc.util.MediaBrowser;

public final class NetworkShareBrowser {
    public ShareBrowserListener listener;
    public static NetworkShareBrowser instance;
    public static final ArrayList<MediaItem> discoveredItems = new ArrayList<>();

    /**
     * released is checked again under the listener's lock so only one caller tears down. Once it
     * is set, getInstance builds a fresh browser.
     */
    public static void release() {
        NetworkShareBrowser x = instance;

        if (x == null) {
            return;
        }

        ShareBrowserListener listener = x.listener;
        boolean y = listener.released;

        if (y) {
            return;
        }

        synchronized (listener) {
            y = listener.released;

            if (y) {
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
        NetworkShareBrowser x = instance;
        boolean y = true;
        if (x != null) {
            x = instance;
            y = x.listener.released;
        }

        if (y) {
            x = new NetworkShareBrowser();

            ShareBrowserListener z = new ShareBrowserListener();
            // The listener list exists before the MediaBrowser is created, because that browser
            // delivers its events to z.
            z.listeners = new ArrayList<>();

            z.browser = new MediaBrowser(LibVlcFactory.getInstance(), z);
            z.browser.discoverNetworkShares();
            x.listener = z;
            instance = x;
        }

        return instance;
    }
}
