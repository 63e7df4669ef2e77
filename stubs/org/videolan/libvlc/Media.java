// Stand-in for libVLC, written for this JVM host: the real engine is native Android code that
// can't load here. Only the members the app uses are provided.
package org.videolan.libvlc;

import android.net.Uri;

import org.videolan.libvlc.interfaces.IMedia;

import java.io.File;

/**
 * A media location. Nothing is parsed or decoded, so it has no tracks and sends no events; the
 * options and decoder choice have no use here.
 */
public class Media implements IMedia {
	private static final int TYPE_FILE = 1;
	private static final int TYPE_FOLDER = 2;

	private final Uri uri;

	/** A path, or a location that has a scheme (scheme://...). */
	public Media(LibVLC libVLC, String path) {
		this(libVLC, path.matches("^[a-zA-Z][a-zA-Z0-9+.-]*://.*") ? Uri.parse(path) : Uri.fromFile(new File(path)));
	}

	public Media(LibVLC libVLC, Uri uri) {
		this.uri = uri;
	}

	@Override
	public Uri getUri() {
		return uri;
	}

	@Override
	public String getMeta(int id) {
		if (id != Meta.Title) {
			return null;
		}
		String segment = uri.getLastPathSegment();
		if (segment != null) {
			return segment;
		}
		return uri.getHost() != null ? uri.getHost() : uri.toString();
	}

	/** A location that is an existing directory on this host is a folder, anything else a file. */
	@Override
	public int getType() {
		String scheme = uri.getScheme();
		String path = uri.getPath();
		if ((scheme == null || scheme.equals("file")) && path != null && !path.isEmpty() && new File(path).isDirectory()) {
			return TYPE_FOLDER;
		}
		return TYPE_FILE;
	}

	@Override
	public int getTrackCount() {
		return 0;
	}

	@Override
	public Track getTrack(int index) {
		return null;
	}

	public void addOption(String option) {
	}

	public void setHWDecoderEnabled(boolean enabled, boolean force) {
	}

	@Override
	public void setEventListener(EventListener listener) {
	}

	@Override
	public void release() {
	}
}
