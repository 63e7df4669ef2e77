// Stand-in for libVLC, written for this JVM host: the real engine is native Android code that
// can't load here. Only the members the app uses are provided.
package org.videolan.libvlc.interfaces;

import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Video output of a MediaPlayer. The stand-in draws nothing; it only keeps the views, surfaces,
 * window size and callbacks it is given.
 */
public interface IVLCVout {

	interface Callback {
		void onSurfacesCreated(IVLCVout vout);

		void onSurfacesDestroyed(IVLCVout vout);
	}

	interface OnNewVideoLayoutListener {
		void onNewVideoLayout(IVLCVout vout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen);
	}

	void setVideoView(SurfaceView videoView);

	void setVideoSurface(Surface videoSurface, SurfaceHolder surfaceHolder);

	void setSubtitlesView(SurfaceView subtitlesView);

	void setSubtitlesSurface(Surface subtitlesSurface, SurfaceHolder surfaceHolder);

	/** Calls onSurfacesCreated on every added callback. */
	void attachViews(OnNewVideoLayoutListener onNewVideoLayoutListener);

	/** Calls onSurfacesDestroyed on every added callback if views were attached. */
	void detachViews();

	boolean areViewsAttached();

	void addCallback(Callback callback);

	void removeCallback(Callback callback);

	void setWindowSize(int width, int height);
}
