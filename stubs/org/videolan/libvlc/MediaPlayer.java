// Stand-in for libVLC, written for this JVM host: the real engine is native Android code that
// can't load here. Only the members the app uses are provided.
package org.videolan.libvlc;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.videolan.libvlc.interfaces.AbstractVLCEvent;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;

import java.util.HashMap;

/**
 * A player that decodes nothing: it has no audio or subtitle tracks, its length is what the host
 * tells of the media, and its time runs with the clock while it plays. Starting playback sends
 * Playing (260) once, then TimeChanged (267) every 250 ms until it is paused, stopped or
 * released. A location that names a user but no password is played only after the login asked
 * through the Dialog callbacks is answered; without callbacks EncounteredError (266) is sent.
 * Events are delivered on the main looper.
 */
public class MediaPlayer {
	private static final int EVENT_PLAYING = 260;
	private static final int EVENT_ENCOUNTERED_ERROR = 266;
	private static final int EVENT_TIME_CHANGED = 267;
	private static final long TICK_MS = 250;
	private static final TrackDescription[] NO_TRACKS = new TrackDescription[0];

	public static class Event extends AbstractVLCEvent {
		private final long timeChanged;

		public Event(int type, long timeChanged) {
			super(type);
			this.timeChanged = timeChanged;
		}

		public long getTimeChanged() {
			return timeChanged;
		}
	}

	public interface EventListener {
		void onEvent(AbstractVLCEvent event);
	}

	public static class TrackDescription {
		public final int id;
		public final String name;

		public TrackDescription(int id, String name) {
			this.id = id;
			this.name = name;
		}
	}

	private final LibVLC libVLC;
	private final VideoOutput vout = new VideoOutput();
	/** Only this player posts to it, so release can drop everything still queued. */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable ticker = this::tick;
	private volatile EventListener eventListener;
	private volatile boolean released;
	private IMedia media;
	private boolean playing;
	/** Set while a login is asked for the current media; a new play, stop or media drops it. */
	private Object pendingLogin;
	private boolean loggedIn;
	private long baseTime;
	private long startWallClock;
	private long startUptime;

	public MediaPlayer(LibVLC libVLC) {
		this.libVLC = libVLC;
	}

	public void setEventListener(EventListener listener) {
		eventListener = listener;
	}

	/** Stops playback and takes the new media. */
	public synchronized void setMedia(IMedia media) {
		if (released) {
			return;
		}
		halt();
		baseTime = 0;
		loggedIn = false;
		this.media = media;
	}

	public synchronized IMedia getMedia() {
		return media;
	}

	public synchronized void play() {
		if (released || playing || media == null) {
			return;
		}
		if (!loggedIn && Dialog.needsLogin(media.getUri())) {
			final Object request = new Object();
			if (Dialog.requestLogin(libVLC, media.getUri(), location -> onLogin(request))) {
				pendingLogin = request;
			} else {
				post(new Event(EVENT_ENCOUNTERED_ERROR, 0));
			}
			return;
		}
		start();
	}

	/** A pause while the login is asked leaves the request standing. */
	public synchronized void pause() {
		if (playing) {
			baseTime = currentTime();
			playing = false;
			handler.removeCallbacks(ticker);
		}
	}

	public synchronized void stop() {
		halt();
		baseTime = 0;
	}

	public synchronized boolean isPlaying() {
		return playing;
	}

	public synchronized long getTime() {
		return currentTime();
	}

	public synchronized long setTime(long time) {
		baseTime = Math.max(0, time);
		startClock();
		return baseTime;
	}

	/**
	 * Nothing is decoded here: the length is the media's duration as the host describes it to
	 * Android's MediaMetadataRetriever, 0 when it tells none.
	 */
	public synchronized long getLength() {
		if (media == null) {
			return 0;
		}
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(media.getUri().toString(), new HashMap<String, String>());
			String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			return duration == null ? 0 : Long.parseLong(duration);
		} catch (RuntimeException e) {
			return 0;
		} finally {
			try {
				retriever.release();
			} catch (Exception ignored) {
			}
		}
	}

	public IVLCVout getVLCVout() {
		return vout;
	}

	public int getAudioTracksCount() {
		return 0;
	}

	public TrackDescription[] getAudioTracks() {
		return NO_TRACKS;
	}

	public int getAudioTrack() {
		return -1;
	}

	/** With no tracks only -1 (none) can be selected. */
	public boolean setAudioTrack(int index) {
		return index == -1;
	}

	public int getSpuTracksCount() {
		return 0;
	}

	public TrackDescription[] getSpuTracks() {
		return NO_TRACKS;
	}

	public int getSpuTrack() {
		return -1;
	}

	/** With no tracks only -1 (none) can be selected. */
	public boolean setSpuTrack(int index) {
		return index == -1;
	}

	public void setAspectRatio(String aspect) {
	}

	public void setScale(float scale) {
	}

	public void setVideoTrackEnabled(boolean enabled) {
	}

	/** Stops, drops the media and any queued event; later calls do nothing. */
	public synchronized void release() {
		if (released) {
			return;
		}
		released = true;
		halt();
		eventListener = null;
		handler.removeCallbacksAndMessages(null);
		media = null;
	}

	private synchronized void onLogin(Object request) {
		if (released || pendingLogin != request) {
			return;
		}
		pendingLogin = null;
		loggedIn = true;
		if (!playing) {
			start();
		}
	}

	private void start() {
		playing = true;
		startClock();
		post(new Event(EVENT_PLAYING, 0));
		handler.postDelayed(ticker, TICK_MS);
	}

	private void halt() {
		pendingLogin = null;
		if (playing) {
			playing = false;
			handler.removeCallbacks(ticker);
		}
	}

	private void startClock() {
		startWallClock = System.currentTimeMillis();
		startUptime = SystemClock.uptimeMillis();
	}

	/**
	 * Time runs with the wall clock. Under a test looper whose SystemClock is advanced by hand,
	 * that clock counts too: whichever ran further is taken.
	 */
	private long currentTime() {
		if (!playing) {
			return baseTime;
		}
		long wall = System.currentTimeMillis() - startWallClock;
		long uptime = SystemClock.uptimeMillis() - startUptime;
		return baseTime + Math.max(0, Math.max(wall, uptime));
	}

	private void tick() {
		long time;
		synchronized (this) {
			if (!playing || released) {
				return;
			}
			time = currentTime();
			handler.postDelayed(ticker, TICK_MS);
		}
		deliver(new Event(EVENT_TIME_CHANGED, time));
	}

	private void post(final Event event) {
		handler.post(() -> deliver(event));
	}

	/** Runs on the main looper without holding the lock, so listeners may call back in. */
	private void deliver(Event event) {
		EventListener listener = eventListener;
		if (listener != null && !released) {
			listener.onEvent(event);
		}
	}
}
