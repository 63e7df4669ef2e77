package app.media;

import java.util.HashMap;

/** MIME types of media files by their extension. */
public final class MimeUtils {
	private static final HashMap<String, String> types = new HashMap<>();

	public static synchronized void init() {
		if (!types.isEmpty())
			return;
		for (String extension : new String[] { "mp4", "m4v", "mkv", "webm", "avi", "mov", "3gp", "ts", "wmv", "flv", "mpg", "mpeg" })
			types.put(extension, "video/" + extension);
		for (String extension : new String[] { "jpg", "jpeg", "png", "gif", "bmp", "webp" })
			types.put(extension, "image/" + extension);
		for (String extension : new String[] { "mp3", "ogg", "wav", "flac", "aac", "m4a", "opus" })
			types.put(extension, "audio/" + extension);
	}

	/** The MIME type of the file a URI or path names, or null when it is not known. */
	public static String getMimeType(String uri) {
		if (uri == null)
			return null;
		init();
		int dot = uri.lastIndexOf('.');
		if (dot < 0 || uri.indexOf('/', dot) >= 0)
			return null;
		return types.get(uri.substring(dot + 1).toLowerCase());
	}
}
