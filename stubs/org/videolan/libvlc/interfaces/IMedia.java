// Stand-in for libVLC, written for this JVM host: the real engine is native Android code that
// can't load here. Only the members the app uses are provided.
package org.videolan.libvlc.interfaces;

import android.net.Uri;

/**
 * A media location. The stand-in decodes nothing, so a media has no tracks and sends no events.
 */
public interface IMedia {

	/** Meta keys for getMeta. */
	final class Meta {
		public static final int Title = 0;

		private Meta() {
		}
	}

	/** An elementary stream of a media; type 1 is video. */
	class Track {
		public final int type;

		public Track(int type) {
			this.type = type;
		}
	}

	class VideoTrack extends Track {
		public final int width;
		public final int height;

		public VideoTrack(int width, int height) {
			super(1);
			this.width = width;
			this.height = height;
		}
	}

	class Event extends AbstractVLCEvent {
		public Event(int type) {
			super(type);
		}
	}

	interface EventListener {
		void onEvent(AbstractVLCEvent event);
	}

	Uri getUri();

	/** Meta.Title answers the last path segment of the location. */
	String getMeta(int id);

	/** 2 for a folder, 1 for a file. */
	int getType();

	int getTrackCount();

	Track getTrack(int index);

	void setEventListener(EventListener listener);

	void release();
}
