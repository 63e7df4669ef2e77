/*
 * Lists one uri through libVLC's MediaBrowser, creating the helper's browser with its listener if
 * none is set yet. Results go to that listener, not back through this task.
 */
package app.media;

import android.net.Uri;
import android.preference.PreferenceManager;

import org.videolan.libvlc.util.MediaBrowser;

public final class BrowseUriTask implements Runnable {
    public final FileBrowser helper;
    public final Uri uri;

    @Override
    public final void run() {
        FileBrowser helper = this.helper;
        // Browse flags: 5 also lists hidden files, 1 does not
        int flags = PreferenceManager.getDefaultSharedPreferences(helper.context).getBoolean("pref_hiddenFiles", false) ? 5 : 1;

        // Covers the case where the browser field is still unset when this task runs.
        if (helper.browser == null) {
            helper.browser = new MediaBrowser(LibVlcFactory.getInstance(), helper.listener);
        }

        helper.browser.browse(this.uri, flags);
    }

    public BrowseUriTask(FileBrowser helper, Uri uri) {
        this.helper = helper;
        this.uri = uri;
    }

}
