// Stand-in for libVLC, written for this JVM host: the real engine is native Android code that
// can't load here. Only the members the app uses are provided.
package org.videolan.libvlc;

import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.videolan.libvlc.interfaces.IVLCVout;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The IVLCVout of a MediaPlayer. It draws nothing, so its views, surfaces and size go unused: it
 * tells the callbacks when views are attached and detached. The callbacks run on the calling thread.
 */
final class VideoOutput implements IVLCVout {
	private final CopyOnWriteArrayList<Callback> callbacks = new CopyOnWriteArrayList<>();
	private volatile boolean attached;

	@Override
	public void setVideoView(SurfaceView videoView) {
	}

	@Override
	public void setVideoSurface(Surface videoSurface, SurfaceHolder surfaceHolder) {
	}

	@Override
	public void setSubtitlesView(SurfaceView subtitlesView) {
	}

	@Override
	public void setSubtitlesSurface(Surface subtitlesSurface, SurfaceHolder surfaceHolder) {
	}

	@Override
	public void attachViews(OnNewVideoLayoutListener onNewVideoLayoutListener) {
		attached = true;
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
	public void setWindowSize(int width, int height) {
	}
}
