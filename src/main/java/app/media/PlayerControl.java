/*
 * Declares the operations the app expects from a video player backend. These cover loading and
 * opening media, play, pause, stop and seek, audio and subtitle track selection, and attaching one
 * or two views or surfaces. It also includes the lifecycle calls init, onPause and release, plus a
 * listener for player events.
 */
package app.media;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceView;

public interface PlayerControl {
    public void setWindowSize(int width, int height);
    public void loadMedia(Activity activity, Uri url);
    public void init(Context context);

    public void play();
    public void stop();
    public void pause();
    public long getDuration();
    public void seekTo(long timestamp);
    /**
     * Track selection returns an int id, and a readable name is fetched separately through
     * getAudioTrackName or getSubtitleName.
     */
    public int selectNextAudioTrack();
    public boolean isPlaying();
    public void release();
    public void open(String url);

    public void setPlayerListener(VideoPlayerListener listener);
    public void onPause();
    public void setSurfaceViews(SurfaceView surfaceView1, SurfaceView surfaceView2);

    public void setVideoSurface(Surface surface);
    /**
     * Takes two surfaces at once, alongside setVideoSurface for a single one.
     */
    public void setSurfaces(Surface mSurface1, Surface mSurface2);
    
    public long getCurrentPosition();
    
    public int selectNextSubtitleTrack();

    public String getAudioTrackName(int id);
    
    public String getSubtitleName(int id);
}
