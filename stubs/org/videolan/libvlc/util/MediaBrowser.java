// Stand-in for libVLC, written for this JVM host: the real engine is native Android code that
// can't load here. Only the members the app uses are provided.
//
// Browsing lists folders of this host only (a file: URI or a plain path). This host has no local
// network to discover, so discoverNetworkShares announces nothing.
package org.videolan.libvlc.util;

import android.net.Uri;

import org.videolan.libvlc.Dialog;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.interfaces.IMedia;

import java.io.File;
import java.util.Arrays;

/**
 * Lists a location through its listener: onMediaAdded for each entry, in name order, then
 * onBrowseEnd. The callbacks run on the thread that called browse. A location that names a user
 * but no password is listed only after the login asked through the Dialog callbacks is answered;
 * the listing then runs on the thread that calls postLogin. Without callbacks the browse ends
 * with no entries.
 */
public class MediaBrowser {
	/** Browse flag that also lists names with a leading dot. */
	private static final int FLAG_SHOW_HIDDEN_FILES = 4;

	public interface EventListener {
		void onMediaAdded(int index, IMedia media);

		void onMediaRemoved(int index, IMedia media);

		void onBrowseEnd();
	}

	private final LibVLC libVLC;
	private final EventListener listener;
	private volatile boolean released;

	public MediaBrowser(LibVLC libVLC, EventListener listener) {
		this.libVLC = libVLC;
		this.listener = listener;
	}

	public void browse(Uri uri, int flags) {
		if (released) {
			return;
		}
		if (Dialog.needsLogin(uri)) {
			if (!Dialog.requestLogin(libVLC, uri, location -> list(location, flags))) {
				list(null, flags);
			}
			return;
		}
		list(uri, flags);
	}

	/** Nothing to discover on this host: no share is ever announced. */
	public void discoverNetworkShares() {
	}

	/** No callback follows a release. */
	public void release() {
		released = true;
	}

	/** A null or unlistable location gives only onBrowseEnd. */
	private void list(Uri location, int flags) {
		File folder = localFolder(location);
		String[] names = folder == null ? null : folder.list();
		if (names != null) {
			Arrays.sort(names);
			int index = 0;
			for (String name : names) {
				if (name.startsWith(".") && (flags & FLAG_SHOW_HIDDEN_FILES) == 0) {
					continue;
				}
				if (released || listener == null) {
					return;
				}
				listener.onMediaAdded(index++, new Media(libVLC, Uri.fromFile(new File(folder, name))));
			}
		}
		if (!released && listener != null) {
			listener.onBrowseEnd();
		}
	}

	private static File localFolder(Uri location) {
		if (location == null) {
			return null;
		}
		String scheme = location.getScheme();
		String path = location.getPath();
		if ((scheme != null && !scheme.equals("file")) || path == null || path.isEmpty()) {
			return null;
		}
		return new File(path);
	}
}
