package app.media;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.util.MediaBrowser;

/**
 * Runs on the discover thread so the MediaBrowser is built on the thread that later browses with
 * it. Any existing browser is replaced.
 */
public final class BrowserCreateTask implements Runnable {
    public final FileBrowser helper;

    @Override
    public final void run() {
        LibVLC libVlc = LibVlcFactory.getInstance();

        FileBrowser helper = this.helper;
        MediaBrowser.EventListener listener = helper.listener;

        helper.browser = new MediaBrowser(libVlc, listener);
    }

    public BrowserCreateTask(FileBrowser helper) {
        this.helper = helper;
    }

}
