/*
 * Wraps a libvlc MediaPlayer behind PlayerControl. init builds the player, its event listener and
 * a main-looper handler; media goes through setMedia; surfaces are bound through the vout; release
 * tears everything down and sets mediaPlayer to null. PlayerEventListener and AttachViewsTask
 * share the mediaPlayer field and stop acting once it is null. The surface-binding methods need
 * init to have run first, while most other calls tolerate a missing player.
 */
package app.media;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceView;

import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;

public final class VlcPlayer implements PlayerControl, IVLCVout.Callback, IVLCVout.OnNewVideoLayoutListener {

	/**
	 * This field is null before init succeeds and after release.
	 */
	public MediaPlayer mediaPlayer;
	public Handler handler;
	/**
	 * Read from pref_vlc_hwdecoding in init and applied to each media in setMedia.
	 */
	public boolean hardwareDecoding = true;
	public VideoPlayerListener listener;

	@Override
	public void setVideoSurface(Surface videoSurface) {
		IVLCVout javaInterface = mediaPlayer.getVLCVout();
		javaInterface.setVideoSurface(videoSurface, null);
		javaInterface.addCallback(this);
		// Attaches right away on the calling thread, unlike setSurfaces.
		javaInterface.attachViews(this);
	}

	@Override
	public final String getAudioTrackName(int trackId) {
		// trackId is a position in the description array, not a libvlc track id; a value out of
		// range gives null.
		if (mediaPlayer != null && (trackId >= 0 && trackId < mediaPlayer.getAudioTracksCount())) {
			MediaPlayer.TrackDescription t = mediaPlayer.getAudioTracks()[trackId];
			if (t != null) {
				return t.name;
			}
		}
		return null;
	}

	@Override
	public int selectNextSubtitleTrack() {
		// Moves to the next subtitle track and returns its index.
		if (mediaPlayer == null) return -1;
		// Finds the position of the current track id; if no id matches, position 0 is assumed.
		int mCurrentSpuTrack = mediaPlayer.getSpuTrack();
		MediaPlayer.TrackDescription[] spuTracks = mediaPlayer.getSpuTracks();
		int userSelectedTrack = 0;
		for (int i = 0; i < mediaPlayer.getSpuTracksCount(); ++i) {
			if (spuTracks[i].id == mCurrentSpuTrack) {
				userSelectedTrack = i;
				break;
			}
		}
		// Example: with three tracks and the current one at position 2, nextTrack becomes 3, wraps
		// to 0, and that track's id is set.
		int nextTrack = userSelectedTrack + 1;
		int spuTracksCount = mediaPlayer.getSpuTracksCount();

		// With a single track, the selection is left unchanged and 1 is returned.
		if (spuTracksCount == 1) return 1;
		if (nextTrack >= spuTracksCount) {
			nextTrack = 0;
		}
		MediaPlayer.TrackDescription[] arrtrackDescription = mediaPlayer.getSpuTracks();
		int spuTrack = -2;
		if (arrtrackDescription != null && (nextTrack >= 0 && nextTrack < arrtrackDescription.length)) {
			spuTrack = arrtrackDescription[nextTrack].id;
		}
		mediaPlayer.setSpuTrack(spuTrack);
		return nextTrack;
	}

	// PlayerControl
	@Override
	public void setSurfaces(Surface videoSurface, Surface subtitlesSurface) {
		// Attached views are detached before the new surfaces are set, and the reattach is posted
		// through AttachViewsTask, which skips it if release ran in the meantime.
		IVLCVout vlcVout = mediaPlayer.getVLCVout();
		if (vlcVout.areViewsAttached()) {
			vlcVout.detachViews();
		}
		vlcVout.setVideoSurface(videoSurface, null);
		vlcVout.setSubtitlesSurface(subtitlesSurface, null);
		vlcVout.addCallback(this);
		new Handler(Looper.getMainLooper()).post(new AttachViewsTask(this, vlcVout));
	}

	// PlayerControl
	@Override
	public void open(String mediaUrl) {
		// A null URL is only logged and nothing is opened.
		if (mediaUrl == null) {
			Log.e("VRTV", "Invalid media location");
		} else {
			Media media = new Media(LibVlcFactory.getInstance(), mediaUrl);
			setMedia(media);
			media.release();
		}
	}

	// PlayerControl
	@Override
	public void play() {
		MediaPlayer mp = mediaPlayer;
		if (mp != null) {
			mp.play();
		}
	}

	@Override
	public int selectNextAudioTrack() {
		int trackId = -1;
		if (mediaPlayer != null) {
			// Steps through tracks like selectNextSubtitleTrack, but position 0 is returned as -1.
			// With two tracks and the current one at 0, it sets position 1 and returns 1; from 1
			// it wraps and returns -1, the same value as with no player.
			int mAudioTrackSelected = mediaPlayer.getAudioTrack();
			MediaPlayer.TrackDescription[] audioTracks = mediaPlayer.getAudioTracks();
			int userSelectedTrack = 0;
			for (int i = 0; i < mediaPlayer.getAudioTracksCount(); ++i) {
				if (audioTracks[i].id == mAudioTrackSelected) {
					userSelectedTrack = i;
					break;
				}
			}
			int nextTrack = userSelectedTrack + 1;
			int audioTracksCount = mediaPlayer.getAudioTracksCount();
			if (audioTracksCount == 1) return 1;
			if (nextTrack >= audioTracksCount) {
				nextTrack = 0;
			}
			MediaPlayer.TrackDescription[] mediaTrack = mediaPlayer.getAudioTracks();
			int audioTrack = -2;
			if (mediaTrack != null && (nextTrack >= 0 && nextTrack < mediaTrack.length)) {
				audioTrack = mediaTrack[nextTrack].id;
			}
			mediaPlayer.setAudioTrack(audioTrack);
			trackId = nextTrack == 0 ? -1 : nextTrack;
		}
		return trackId;
	}

	// PlayerControl
	@Override
	public long getCurrentPosition() {
		if (this.mediaPlayer != null) {
			return this.mediaPlayer.getTime();
		}
		return 0;
	}

	@Override
	public long getDuration() {
		return this.mediaPlayer == null ? 0 : this.mediaPlayer.getLength();
    }

	@Override
	public final void init(Context context) {
		try {
			// Hardware decoding defaults to on when the preference is unset.
			this.hardwareDecoding = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_vlc_hwdecoding", true);
			// An exception in any step is printed and not rethrown, so mediaPlayer or handler can
			// stay null.
			mediaPlayer = new MediaPlayer(LibVlcFactory.getInstance());
			mediaPlayer.setEventListener(new PlayerEventListener(this));
			// PlayerEventListener sends message 1 here when the player reports an error.
			handler = new Handler(Looper.getMainLooper(), new app.callback.HandlerCallback(1, this));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public final void setPlayerListener(VideoPlayerListener listener) {
        this.listener = listener;
	}

	@Override
	public final boolean isPlaying() {
		return this.mediaPlayer != null ? this.mediaPlayer.isPlaying() : false;
	}

	// PlayerControl
	@Override
	public void pause() {
		MediaPlayer mp = this.mediaPlayer;
		if (mp != null) {
			mp.pause();
		}
	}

	@Override
	public String getSubtitleName(int id) {
		String subTrackDesc = null;
		if (this.mediaPlayer != null) {
			if (id >= 0 && id < this.mediaPlayer.getSpuTracksCount()) {
				MediaPlayer.TrackDescription t = this.mediaPlayer.getSpuTracks()[id];
				if (t != null) {
					subTrackDesc = t.name;
				}
			}
		}
		return subTrackDesc;
	}

	// PlayerControl
	@Override
	public void loadMedia(Activity context, Uri uri) {
		Media media = new Media(LibVlcFactory.getInstance(), uri);
		// Unlike open, this attaches a MediaEventListener before passing the media to setMedia.
		media.setEventListener(new MediaEventListener());
		setMedia(media);
		media.release();
	}

	public final void setMedia(Media media) {
		if (this.hardwareDecoding) {
			media.setHWDecoderEnabled(true, true);
		} else {
			media.setHWDecoderEnabled(false, false);
		}

		// Repeats, for each media, the fast-seek option that LibVlcFactory also sets globally.
		media.addOption(":input-fast-seek");
		// With no player, the media is configured but never used and no first-frame callback
		// fires.
		if (this.mediaPlayer != null) {
			this.mediaPlayer.setMedia(media);
			if (this.listener != null) {
				// onFirstFrame fires as soon as media is set, and onNewVideoLayout fires it again
				// together with the size.
				this.listener.onFirstFrame();
			}
		}
	}

	@Override
	// IVLCVout.Callback
	public void onSurfacesCreated(IVLCVout vout) {
		// not used
	}

	@Override
	// IVLCVout.Callback
	public void onSurfacesDestroyed(IVLCVout vout) {
		// not used
	}

	@Override
	public void onNewVideoLayout(IVLCVout vout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
		VideoPlayerListener listener = this.listener;
		// Only width and height are passed on; the visible size and sample aspect values are
		// dropped.
		if (listener != null) {
			listener.onVideoSizeChanged(width, height);
			this.listener.onFirstFrame();
		}
	}

	@Override
	// PlayerControl
	public void onPause() {
		pause();
	}

	@Override
	// PlayerControl
	public void release() {
		// Order matters here: listeners are cleared first so no events reach PlayerEventListener
		// during tear-down, then video is disabled, views are detached, the player is released and
		// the field is set to null.
		MediaPlayer mp = this.mediaPlayer;
		if (mp != null) {
			IMedia m = mp.getMedia();
			if (m != null) {
				m.setEventListener(null);
				m.release();
			}
			mp.setEventListener(null);
			mp.setVideoTrackEnabled(false);

			IVLCVout vout = mp.getVLCVout();
			vout.removeCallback(this);
			vout.detachViews();

			mp.release();
			this.mediaPlayer = null;
		}
	}

	@Override
	// PlayerControl
	public void stop() {
		if (mediaPlayer != null) mediaPlayer.stop();
	}

	@Override
	public void seekTo(long position) {
		MediaPlayer mp = this.mediaPlayer;
        if (mp != null) {
            mp.setTime(position);
        }
		// onSeek is reported even when there is no player and no seek took place.
		VideoPlayerListener listener = this.listener;
        if (listener != null) {
            listener.onSeek();
        }
	}

	// PlayerControl
	@Override
	public final void setSurfaceViews(SurfaceView videoSurface, SurfaceView subtitlesSurface) {
		// Like setVideoSurface, this needs init to have run first; it binds SurfaceViews and
		// attaches on the calling thread.
		IVLCVout javaInterface = mediaPlayer.getVLCVout();
		javaInterface.setVideoView(videoSurface);
		javaInterface.setSubtitlesView(subtitlesSurface);
		javaInterface.addCallback(this);
		javaInterface.attachViews(this);
	}

	@Override
	public final void setWindowSize(int width, int height) {
		MediaPlayer mp = this.mediaPlayer;
		if (mp != null) {
			IVLCVout vout = mp.getVLCVout();
			if (vout != null) {
				vout.setWindowSize(width, height);
				// A null aspect ratio with scale 0 hands sizing back to libvlc's automatic fit for
				// the new window.
				this.mediaPlayer.setAspectRatio(null);
				this.mediaPlayer.setScale(0.0F);
			}
		}
	}
}
