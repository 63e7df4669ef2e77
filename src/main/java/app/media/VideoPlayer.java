/*
 * Plays one media source at a time through an Android MediaPlayer behind the PlayerControl
 * interface, and acts as that player's own listener for size, seek, preparation, error and surface
 * events. open or loadMedia resets the player, sets the source and starts asynchronous
 * preparation. onPrepared then marks the player ready, reads its tracks, picks an audio track,
 * notifies the listener and calls play, which starts playback and schedules progressTask. When the
 * player throws IllegalStateException or reports an error, recreatePlayer replaces it and
 * reattaches the last known surface.
 */
package app.media;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.media.MediaPlayer.TrackInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;

import app.tasks.FlushTask;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public final class VideoPlayer
    implements PlayerControl,
        OnVideoSizeChangedListener,
        OnBufferingUpdateListener,
        OnSeekCompleteListener,
        OnPreparedListener,
        Callback,
        OnCompletionListener,
        OnErrorListener {
  public SurfaceHolder surfaceHolder;
  public Surface surface;
  public MediaPlayer mediaPlayer;
  public VideoPlayerListener listener;
  /**
   * Filled in onPrepared and cleared before each new source; while null, selectAudioTrack finds
   * nothing and returns -1.
   */
  public TrackInfo[] trackInfo;
  public int selectedTrack = -1;
  public Context context;
  /**
   * Set by onPause and cleared when a source is opened; while true, onPrepared leaves prepared
   * false, so play does nothing.
   */
  public boolean paused = false;
  /**
   * Each init replaces this with a new instance, so recreating the player also clears it.
   */
  public AtomicBoolean prepared;
  public Handler handler;

  public VideoPlayer() {}

  @Override
  public void open(String fileName) {
    if (mediaPlayer == null) {
      init(context);
    }
    try {
      // The old track list and selection are cleared first so no lookup reaches the previous
      // source's tracks; prepared is cleared before prepareAsync so play ignores calls until
      // onPrepared sets it.
      trackInfo = null;
      selectedTrack = -1;
      mediaPlayer.reset();
      mediaPlayer.setDataSource(fileName);
      mediaPlayer.setLooping(true);
      prepared.set(false);
      paused = false;
      mediaPlayer.prepareAsync();
    } catch (IOException ioe) {
      ioe.printStackTrace();
    } catch (IllegalStateException ise) {
      // MediaPlayer is in an invalid state, recreate it
      Log.e("VRTV", "IllegalStateException in setDataSource(String), recreating player", ise);
      // The retry below runs once against the fresh player; a second IllegalStateException is only
      // logged, and the source stays unloaded.
      recreatePlayer(context);
      // Try again with the new MediaPlayer
      try {
        trackInfo = null;
        selectedTrack = -1;
        mediaPlayer.reset();
        mediaPlayer.setDataSource(fileName);
        mediaPlayer.setLooping(true);
        prepared.set(false);
        paused = false;
        mediaPlayer.prepareAsync();
      } catch (IOException ioe2) {
        ioe2.printStackTrace();
      } catch (IllegalStateException ise2) {
        Log.e("VRTV", "Retry failed for setDataSource(String)", ise2);
      }
    }
  }

  @Override
  public void play() {
    if (prepared.get()) {
      mediaPlayer.start();
      // progressTask first runs 200 ms after start; stop and release remove it from the handler.
      handler.postDelayed(this.progressTask, 200);
    }
  }

  @Override
  public void seekTo(long timestamp) {
    if (mediaPlayer != null) {
      // The cast keeps only the low 32 bits, so the timestamp must fit in an int of milliseconds.
      mediaPlayer.seekTo((int) timestamp);
    }
  }

  @Override
  public void stop() {
    if (mediaPlayer != null) {
      mediaPlayer.stop();
    }
    handler.removeCallbacks(this.progressTask);
  }

  @Override
  public void pause() {
    if (mediaPlayer != null) {
      // Unlike onPause, this leaves the paused flag alone, so a preparation still in progress will
      // start playback when it finishes.
      mediaPlayer.pause();
    }
  }

  @Override
  public void release() {
    if (mediaPlayer != null) {
      mediaPlayer.release();
      mediaPlayer = null;
    }
    handler.removeCallbacks(this.progressTask);
  }

  @Override
  public void setSurfaceViews(SurfaceView leftSurface, SurfaceView rightSurface) {
    // Only the left view is used; its holder calls surfaceCreated here, and recreatePlayer falls
    // back to this holder when no explicit surface was set.
    surfaceHolder = leftSurface.getHolder();
    surfaceHolder.addCallback(this);
  }

  @Override
  public void setVideoSurface(Surface surface) {
      // Kept so recreatePlayer can give the same surface to a replacement player; it takes
      // priority over the holder's surface.
      this.surface = surface;
      if (mediaPlayer != null) {
          mediaPlayer.setSurface(surface);
      }
  }

  @Override
  public void setSurfaces(Surface leftSurface, Surface rightSurface) {}

  @Override
  public void setWindowSize(int width, int height) {}

  /** Selects the next audio track, starting over from the first, and returns its index (-1: none). */
  @Override
  public int selectNextAudioTrack() {
    if (mediaPlayer != null) {
      // The search goes on from the current track, then once from the start; -1 when no track is
      // audio.
      if ((selectedTrack = selectAudioTrack(selectedTrack)) < 0) {
        // With tracks video, audio, video and index 1 selected, the search from 2 finds nothing,
        // so this one from 0 reselects 1.
        selectedTrack = selectAudioTrack(-1);
      }
    }
    return selectedTrack;
  }

  /** @return duration of the media in milliseconds */
  @Override
  public long getDuration() {
    if (mediaPlayer != null) {
      // A player with no known duration reports -1, unlike the 0 returned when there is no player.
      return mediaPlayer.getDuration();
    }
    return 0;
  }

  @Override
  public long getCurrentPosition() {
    if (mediaPlayer != null) {
      return mediaPlayer.getCurrentPosition();
    }
    return 0;
  }

  @Override
  public boolean isPlaying() {
    if (mediaPlayer != null) {
      return mediaPlayer.isPlaying();
    }
    return false;
  }

  @Override
  public void init(Context context) {
    // Each call builds a new player, prepared flag and main-looper handler, and registers this
    // object for all six player callbacks.
    mediaPlayer = new MediaPlayer();
    mediaPlayer.setOnVideoSizeChangedListener(this);
    mediaPlayer.setOnBufferingUpdateListener(this);
    mediaPlayer.setOnSeekCompleteListener(this);
    mediaPlayer.setOnPreparedListener(this);
    mediaPlayer.setOnErrorListener(this);
    mediaPlayer.setOnCompletionListener(this);
    mediaPlayer.setLooping(true);
    prepared = new AtomicBoolean();
    prepared.set(false);
    paused = false;
    this.context = context;
    handler = new Handler(Looper.getMainLooper());

  }

  @Override
  public void loadMedia(Activity activity, Uri uri) {
    try {
      if (mediaPlayer == null) {
        init(activity);
      }
      trackInfo = null;
      selectedTrack = -1;
      mediaPlayer.reset();
      mediaPlayer.setDataSource(activity, uri);
      prepared.set(false);
      paused = false;
      mediaPlayer.prepareAsync();

    } catch (IOException ioe) {
      ioe.printStackTrace();
    } catch (IllegalStateException ise) {
      // MediaPlayer is in an invalid state, recreate it
      Log.e("VRTV", "IllegalStateException in setDataSource(Context,Uri), recreating player", ise);
      // The Activity becomes the stored context, so later recreations from onError use it too.
      recreatePlayer(activity);
      // Try again with the new MediaPlayer
      try {
        trackInfo = null;
        selectedTrack = -1;
        mediaPlayer.reset();
        mediaPlayer.setDataSource(activity, uri);
        prepared.set(false);
        paused = false;
        mediaPlayer.prepareAsync();
      } catch (IOException ioe2) {
        ioe2.printStackTrace();
      } catch (IllegalStateException ise2) {
        Log.e("VRTV", "Retry failed for setDataSource(Context,Uri)", ise2);
      }
    }
  }

  @Override
  public void setPlayerListener(VideoPlayerListener listener) {
    this.listener = listener;
  }

  @Override
  public int selectNextSubtitleTrack() {
    return 0;
  }

  @Override
  public String getAudioTrackName(int current) {
    return null;
  }

  @Override
  public String getSubtitleName(int index) {
    return null;
  }

  /**
   * Posted through handler by play and removed by stop and release; its constructor receives this
   * player.
   */
  public final FlushTask progressTask =
      new FlushTask(
          13,
          this);

  @Override
  public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
    if (this.listener != null) {
      this.listener.onVideoSizeChanged(width, height);
    }
  }

  @Override
  public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {}

  @Override
  public void onSeekComplete(MediaPlayer mediaPlayer) {
    if (this.listener != null) {
      this.listener.onSeekComplete();
    }
  }

  @Override
  public void onPrepared(MediaPlayer mediaPlayer) {
    if (!paused) {
      prepared.set(true);
      try {
        trackInfo = this.mediaPlayer.getTrackInfo();
        // selectAudioTrack(0) begins its scan at index 1; if getTrackInfo throws, trackInfo stays
        // null and the selection stays -1.
        selectedTrack = selectAudioTrack(0);
      } catch (RuntimeException e) {
        Log.e("VRTV", "getTrackInfo failed");
      }
      if (this.listener != null) {
        this.listener.onFirstFrame();
      }
      if (!this.mediaPlayer.isPlaying()) {
        // This start goes through because prepared was set above.
        play();
      }
    }
  }

  @Override
  public void surfaceCreated(SurfaceHolder surfaceHolder) {
    if (mediaPlayer != null) {
      mediaPlayer.setSurface(surfaceHolder.getSurface());
    }
  }

  @Override
  public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {}

  @Override
  public void surfaceDestroyed(SurfaceHolder surfaceHolder) {}

  @Override
  public void onCompletion(MediaPlayer mediaPlayer) {}

  @Override
  public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
    Log.e("VRTV", "Error in MediaPlayer: " + what + ", " + extra);
    // An error from the current MediaPlayer leaves it in a bad state, so recreate it
    if (mediaPlayer == this.mediaPlayer && context != null) {
      recreatePlayer(context);
    }
    return true;
  }

  /** Recreates the MediaPlayer when it encounters an invalid state */
  public void recreatePlayer(Context context) {
    if (mediaPlayer != null) {
      try {
        // Release is wrapped because a player in a bad state may throw; the field is nulled either
        // way.
        mediaPlayer.release();
      } catch (RuntimeException e) {
        Log.e("VRTV", "Error releasing MediaPlayer: " + e.getMessage());
      }
      mediaPlayer = null;
    }
    // The new player is idle with no source; open and loadMedia set their source again themselves.
    init(context);
    // Restore surface if available
    if (surface != null) {
      mediaPlayer.setSurface(surface);
    } else if (surfaceHolder != null) {
      Surface holderSurface = surfaceHolder.getSurface();
      // A holder surface that is not valid yet is skipped; surfaceCreated attaches it later.
      if (holderSurface != null && holderSurface.isValid()) {
        mediaPlayer.setSurface(holderSurface);
      }
    }
  }

  @Override
  public void onPause() {
    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
      pause();
    }
    // Set even when nothing was playing, so a pending preparation will not start playback.
    paused = true;
  }

  /** Selects the first audio track after startIndex; returns its index, or -1 if there is none. */
  public int selectAudioTrack(int startIndex) {
    if (trackInfo == null || mediaPlayer == null) {
      return -1;
    }
    int nextTrack = startIndex + 1;
    // An index past the end wraps to 0, but the scan runs only to the end: with tracks video,
    // audio, audio, start 1 selects 2, while start 2 wraps and selects 1.
    if (nextTrack >= trackInfo.length) {
      nextTrack = 0;
    }
    int i = nextTrack;
    while (i < trackInfo.length) {
      if (trackInfo[i].getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
        mediaPlayer.selectTrack(i);
        return i;
      }
      i += 1;
    }

    return -1;
  }
}
