// Stand-in for libVLC, written for this JVM host: the real engine is native Android code that
// can't load here. Only the members the app uses are provided.
package org.videolan.libvlc;

import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.videolan.libvlc.interfaces.IVLCVout;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The IVLCVout of a MediaPlayer. It draws nothing: it keeps what it is given and tells the
 * callbacks when views are attached and detached. The callbacks run on the calling thread.
 */
final class VideoOutput implements IVLCVout {
	private final CopyOnWriteArrayList<Callback> callbacks = new CopyOnWriteArrayList<>();
	private SurfaceView videoView;
	private Surface videoSurface;
	private SurfaceHolder videoHolder;
	private SurfaceView subtitlesView;
	private Surface subtitlesSurface;
	private SurfaceHolder subtitlesHolder;
	private OnNewVideoLayoutListener layoutListener;
	private int windowWidth;
	private int windowHeight;
	private volatile boolean attached;

	@Override
	public synchronized void setVideoView(SurfaceView videoView) {
		this.videoView = videoView;
	}

	@Override
	public synchronized void setVideoSurface(Surface videoSurface, SurfaceHolder surfaceHolder) {
		this.videoSurface = videoSurface;
		this.videoHolder = surfaceHolder;
	}

	@Override
	public synchronized void setSubtitlesView(SurfaceView subtitlesView) {
		this.subtitlesView = subtitlesView;
	}

	@Override
	public synchronized void setSubtitlesSurface(Surface subtitlesSurface, SurfaceHolder surfaceHolder) {
		this.subtitlesSurface = subtitlesSurface;
		this.subtitlesHolder = surfaceHolder;
	}

	@Override
	public void attachViews(OnNewVideoLayoutListener onNewVideoLayoutListener) {
		synchronized (this) {
			layoutListener = onNewVideoLayoutListener;
			attached = true;
		}
		for (Callback callback : callbacks) {
			callback.onSurfacesCreated(this);
		}
	}

	@Override
	public void detachViews() {
		synchronized (this) {
			if (!attached) {
				return;
			}
			attached = false;
			layoutListener = null;
		}
		for (Callback callback : callbacks) {
			callback.onSurfacesDestroyed(this);
		}
	}

	@Override
	public boolean areViewsAttached() {
		return attached;
	}

	@Override
	public void addCallback(Callback callback) {
		if (callback != null) {
			callbacks.addIfAbsent(callback);
		}
	}

	@Override
	public void removeCallback(Callback callback) {
		callbacks.remove(callback);
	}

	@Override
	public synchronized void setWindowSize(int width, int height) {
		windowWidth = width;
		windowHeight = height;
	}
}
