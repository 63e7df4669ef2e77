/*
 * Routes libvlc player events to the owning VlcPlayer. Video track sizes go to the
 * VideoPlayerListener, one event type restarts playback, errors go to the player's main-looper
 * handler, and time changes become progress updates.
 */
package app.media;

import android.util.Log;

import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.AbstractVLCEvent;
import org.videolan.libvlc.interfaces.IMedia;

// org.videolan.libvlc.MediaPlayer.EventListener
public final class PlayerEventListener implements MediaPlayer.EventListener {

	public final VlcPlayer player;

	public PlayerEventListener(VlcPlayer player) {
        this.player = player;
	}

	@Override
	public void onEvent(AbstractVLCEvent event) {
        MediaPlayer.Event e = (MediaPlayer.Event)event;
		VlcPlayer p = this.player;
		MediaPlayer mp = p.mediaPlayer;
		// Any event that arrives after release has set mediaPlayer to null is dropped.
		if (mp != null) {
			switch (e.type)
			{
				case 260: {
					IMedia media = mp.getMedia();

					for (int i = 0; i < media.getTrackCount(); i++) {
						IMedia.Track track = media.getTrack(i);
						// Every track of type 1 is reported, so media with several such tracks
						// triggers one size callback for each of them.
						if (track.type == 1) {
							IMedia.VideoTrack videoTrack = (IMedia.VideoTrack) track;
							String.format("Kalle Media size: %d, %d", videoTrack.width, videoTrack.height);
							VideoPlayerListener listener = p.listener;
							if (listener != null) {
								listener.onVideoSizeChanged(videoTrack.width, videoTrack.height);
							}
						}
					}
					// getMedia retains the media for this caller
					media.release();
					break;
				}
				// Restarts playback by stopping the player and then playing the same media again.
				case 265: {
					mp.stop();
					p.mediaPlayer.play();
					break;
				}
				case 266: {
					Log.e("VRTV", "Encountered error!");
					// Message 1 is handled by the HandlerCallback that VlcPlayer.init installed.
					p.handler.sendEmptyMessage(1);
					break;
				}
				case 267: {
					VideoPlayerListener listener = p.listener;
					if (listener != null) {
						// VideoPlayerListener
						listener.onProgressUpdate(e.getTimeChanged());
					}
				}
			}
		}
	}
}
