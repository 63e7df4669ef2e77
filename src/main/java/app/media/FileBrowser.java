/*
 * Builds directory listings as MediaItem lists, each starting with a ".." entry for the parent.
 * Items flagged local are browsed through libVLC's MediaBrowser on a dedicated "discover"
 * HandlerThread, so the list comes back holding only ".." and later results go to the listener.
 * Other items are read from the file system with java.io.File, filtered by the hidden-files
 * preference and sorted. The handler and browser are created on demand and shared by the tasks
 * that run on that thread.
 */
package app.media;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import org.videolan.libvlc.util.MediaBrowser;

public final class FileBrowser {
    public MediaBrowser browser;
    public Handler handler;
    /**
     * The list last built by listDirectory; the caller receives this same object.
     */
    public ArrayList items = null;
    public final Context context;
    public final MediaBrowser.EventListener listener;

    /**
     * Returns null for a null item, a null uri, or a path whose File.list returns null.
     */
    public final ArrayList listDirectory(MediaItem item) {
        if (item != null) {
            String uri = item.uri;
            if (uri != null) {
                this.items = new ArrayList();
                MediaItem parent = item.parent;
                MediaItem up;
                if (parent == null) {
                    // Without a parent, the ".." entry is a DIRECTORY item with a null uri.
                    up = new MediaItem(null, "..", MediaItem.DIRECTORY, false, null);
                } else {
                    up = new MediaItem(parent);
                    up.title = "..";
                }

                this.items.add(up);
                if (item.local) {
                    this.runOnDiscoverThread(new BrowseUriTask(this, Uri.parse(uri)));
                    return this.items;
                }

                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.context);

                boolean showHidden = preferences.getBoolean("pref_hiddenFiles", false);
                String[] names = (new File(uri)).list();

                if (names != null) {
                    int index = 0;
                    int length = names.length;

                    while (index < length) {
                        String name = names[index];
                        // Dot-prefixed names are skipped unless pref_hiddenFiles is set.
                        if (!name.startsWith(".") || showHidden) {
                            // Paths are joined with a plain "/", so "/sdcard" and "a.mp4" give
                            // "/sdcard/a.mp4", while a uri ending in "/" gives a double slash.
                            String path = uri + "/" + name;
                            File file = new File(path);
                            // Type 1 marks files.
                            MediaItem child = new MediaItem(path, name, file.isDirectory() ? MediaItem.DIRECTORY : 1, false, item);

                            child.size = file.length();
                            this.items.add(child);
                        }

                        ++index;
                    }

                    // Order comes from MediaItem's natural ordering, which also decides where the
                    // ".." entry lands.
                    Collections.sort(this.items);
                    return this.items;
                }
            }
        }

        return null;
    }

    public final void runOnDiscoverThread(Runnable runnable) {
        // The thread and its handler are made on first use and kept for every later call.
        if (this.handler == null) {
            HandlerThread thread = new HandlerThread("discover", 1);
            thread.start();

            this.handler = new Handler(thread.getLooper());
        }

        // Runs inline when already on the discover thread, so a task started from that thread
        // executes at once instead of being queued behind the current one.
        if (Looper.myLooper() == this.handler.getLooper()) {
            runnable.run();
        } else {
            this.handler.post(runnable);
        }
    }

    public FileBrowser(Context context, MediaBrowser.EventListener listener) {
        this.context = context;
        this.listener = listener;
        // The browser field is set on the discover thread, so after construction from another
        // thread it may still be null for a while.
        this.runOnDiscoverThread(new BrowserCreateTask(this));
    }

}
