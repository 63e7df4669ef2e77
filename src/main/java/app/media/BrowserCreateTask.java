/*
 * Creates the FileBrowser's MediaBrowser from the shared LibVLC instance; FileBrowser's
 * constructor queues this task on its discover thread.
 */
package app.media;

import org.videolan.libvlc.util.MediaBrowser;

public final class BrowserCreateTask implements Runnable {
    public final FileBrowser helper;

    @Override
    public final void run() {
        helper.browser = new MediaBrowser(LibVlcFactory.getInstance(), helper.listener);
    }

    public BrowserCreateTask(FileBrowser helper) {
        this.helper = helper;
    }

}
