/*
 * Robolectric tests that open RegularPlayerActivity with an ACTION_VIEW intent and check playback,
 * the on-screen controls, menus, stored positions, image zoom and subtitle cues. Each test
 * advances the paused main looper's clock with idle, so the activity's delayed tasks run at known
 * points and timings can be asserted to the millisecond. host runs AsyncTask work inline and gives
 * the device a brightness setting before any activity starts. androidVideo switches the preference
 * to Android's player and registers the file's length with Robolectric's MediaPlayer; without it,
 * the tests get the libVLC player.
 */
package se.meltafen.vrtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import app.media.MediaItem;
import app.media.VideoPlayer;
import app.media.VlcPlayer;
import cache.ImageCache;

@RunWith(RobolectricTestRunner.class)
public class RegularPlayerActivityTest {
	/**
	 * A fresh folder for each test, where androidVideo and the image test create their files.
	 */
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Before
	public void host() {
		// AsyncTask work runs on the calling thread at once, so its results are ready when execute
		// returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
	}

	private static void idle(long ms) {
		// Advances the main looper's clock by ms and runs every task due by then, including
		// postDelayed timers.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static ActivityController<RegularPlayerActivity> open(String uri) {
		// setup takes the activity through creation to a resumed, visible state before returning
		// the controller.
		return Robolectric.buildActivity(RegularPlayerActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).setup();
	}

	/** A video file for Android's player, described to Robolectric's MediaPlayer as the host's part. */
	private String androidVideo(String name, int duration) throws Exception {
		// commit is synchronous, so the preference is stored before open builds the activity that
		// reads it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("pref_video_useandroidplayer", true).commit();
		String uri = Uri.fromFile(dir.newFile(name)).toString();
		// MediaInfo takes the duration in ms and a preparation delay of 0, so prepare completes
		// without waiting; the key must be the same DataSource the player is given.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(uri)),
				new ShadowMediaPlayer.MediaInfo(duration, 0));
		return uri;
	}

	@Test
	public void formatTimeShowsHoursOnlyWhenThereAreAny() {
		// 999 ms is truncated to 0 seconds; 125000 ms is 2 min 5 s; 3725000 ms is 1 h 2 min 5 s,
		// the only case with an hours field.
		assertEquals(" 0:00", RegularPlayerActivity.formatTime(999));
		assertEquals(" 2:05", RegularPlayerActivity.formatTime(125000));
		assertEquals(" 1:02:05", RegularPlayerActivity.formatTime(3725000));
	}

	@Test
	public void libVlcVideoPlaysFollowsTimeAndTheButtonsControlIt() {
		// The 60000 ms here is what durationText must show as " 1:00".
		ShadowMediaMetadataRetriever.addMetadata("file:///sdcard/Movies/film.mp4", MediaMetadataRetriever.METADATA_KEY_DURATION, "60000");
		RegularPlayerActivity activity = open("file:///sdcard/Movies/film.mp4").get();
		// After 1100 ms of looper time the position has passed one second, which is what
		// currentTimeText shows as " 0:01".
		idle(1100);
		assertTrue(activity.player instanceof VlcPlayer);
		assertTrue(activity.player.isPlaying());
		assertEquals(" 0:01", activity.currentTimeText.getText().toString());
		assertEquals(" 1:00", activity.durationText.getText().toString());
		assertTrue(activity.positionSeekBar.getProgress() > 0);

		long time = activity.player.getCurrentPosition();
		activity.seekForwardButton.performClick();
		// Seeking forward adds exactly 10000 ms.
		assertEquals(time + 10000, activity.player.getCurrentPosition());
		activity.seekBackButton.performClick();
		// Two 10 s steps back from about 11100 ms would reach about -8900 ms; the position stops
		// at 0 instead.
		activity.seekBackButton.performClick();
		assertEquals(0, activity.player.getCurrentPosition());

		activity.playPauseButton.performClick();
		assertFalse(activity.player.isPlaying());
		activity.playPauseButton.performClick();
		assertTrue(activity.player.isPlaying());
		// Progress 500 lands at 30000 ms, half of the minute, within 100 ms.
		activity.onProgressChanged(activity.positionSeekBar, 500, true);
		assertEquals(30000, activity.player.getCurrentPosition(), 100);

		activity.detailsButton.performClick();
		// getNextStartedActivity returns the intent the details button started, without running
		// that activity.
		Intent vr = shadowOf(activity).getNextStartedActivity();
		assertEquals("se.meltafen.vrtv.DisplayActivity", vr.getComponent().getClassName());
		assertEquals("file:///sdcard/Movies/film.mp4", ((MediaItem) vr.getSerializableExtra("dataSourceMD")).uri);
		assertTrue(vr.getBooleanExtra("vrmode", false));
	}

	@Test
	public void androidPlayerStartsOnPreparedAndTheBarSeeks() throws Exception {
		RegularPlayerActivity activity = open(androidVideo("film.mp4", 60000)).get();
		idle(1100);
		// With the preference set by androidVideo, the activity uses VideoPlayer rather than
		// VlcPlayer.
		assertTrue(activity.player instanceof VideoPlayer);
		assertTrue(activity.player.isPlaying());
		assertEquals(" 1:00", activity.durationText.getText().toString());
		assertEquals(" 0:01", activity.currentTimeText.getText().toString());

		activity.onStartTrackingTouch(activity.positionSeekBar);
		// Starting a drag on the bar pauses playback.
		assertFalse(activity.player.isPlaying());
		activity.onProgressChanged(activity.positionSeekBar, 500, true);
		activity.onStopTrackingTouch(activity.positionSeekBar);
		// idle(0) runs work that was posted with no delay, so the resume after the drag has
		// happened before the asserts.
		idle(0);
		assertTrue(activity.player.isPlaying());
		assertEquals(30000, activity.player.getCurrentPosition());
	}

	@Test
	public void tapsToggleTheControlsWhichHideThemselves() {
		RegularPlayerActivity activity = open("file:///sdcard/film.mp4").get();
		// 3500 ms passes the 3 s after which the controls hide themselves.
		idle(3500);
		assertFalse(activity.controlsVisible);
		assertEquals(View.GONE, activity.controlsContainer.getVisibility());

		activity.rootContainer.performClick();
		idle(2000);
		assertEquals(View.VISIBLE, activity.controlsContainer.getVisibility());
		// a touch on play/pause restarts the 3 s
		activity.playPauseButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		idle(2000);
		assertTrue(activity.controlsVisible);
		idle(1500);
		assertEquals(View.GONE, activity.controlsContainer.getVisibility());

		// Two taps 300 ms apart show the controls and then hide them again.
		activity.rootContainer.performClick();
		idle(300);
		activity.rootContainer.performClick();
		idle(300);
		assertEquals(View.GONE, activity.controlsContainer.getVisibility());
	}

	@Test
	public void menuBarsBrightnessVolumeAndOrientation() {
		RegularPlayerActivity activity = open("file:///sdcard/film.mp4").get();
		idle(100);
		// The top bar starts hidden.
		assertEquals(View.GONE, activity.topBar.getVisibility());
		shadowOf(activity).clickMenuItem(R.id.menu_toggle_topbar);
		assertEquals(View.VISIBLE, activity.topBar.getVisibility());
		shadowOf(activity).clickMenuItem(R.id.menu_toggle_bottombar);
		// Showing the bottom bar hides the top bar, so at most one bar shows at a time.
		idle(300);
		assertEquals(View.VISIBLE, activity.bottomBar.getVisibility());
		assertEquals(View.GONE, activity.topBar.getVisibility());

		// Half of the bar's max gives a window brightness of 0.5.
		activity.onProgressChanged(activity.brightnessSeekBar, activity.brightnessSeekBar.getMax() / 2, true);
		assertEquals(0.5f, activity.getWindow().getAttributes().screenBrightness, 0.01f);
		AudioManager audio = activity.audioManager;
		// The volume bar sets the STREAM_MUSIC volume directly.
		activity.onProgressChanged(activity.volumeSeekBar, 3, true);
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// The key is consumed, raises the volume by one step from 3 to 4, and moves the volume bar
		// to match.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null));
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(4, activity.volumeSeekBar.getProgress());

		activity.orientationButton.performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
		// A new activity opened afterwards keeps the landscape choice, so it outlives the instance
		// that made it.
		RegularPlayerActivity again = open("file:///sdcard/film.mp4").get();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, again.getRequestedOrientation());
	}

	@Test
	public void audioAndSubtitleMenus() throws Exception {
		RegularPlayerActivity vlc = open("file:///sdcard/film.mp4").get();
		idle(100);
		// libVLC's stand-in decodes no tracks: no audio track, subtitles cycle to off
		shadowOf(vlc).clickMenuItem(R.id.menu_audio);
		// The libVLC player reports no audio track, and its subtitles start enabled.
		assertFalse(vlc.hasAudioTrack);
		assertTrue(vlc.subtitlesEnabled);
		shadowOf(vlc).clickMenuItem(R.id.menu_subtitle);
		assertFalse(vlc.subtitlesEnabled);

		RegularPlayerActivity android = open(androidVideo("film.mp4", 60000)).get();
		idle(100);
		// Android's player with no audio track: the search ends
		shadowOf(android).clickMenuItem(R.id.menu_audio);
		// Android's player, with no audio track, also reports none.
		assertFalse(android.hasAudioTrack);
		// With Android's player, subtitles start off; each menu click toggles them, and off leaves
		// subtitleView fully transparent.
		shadowOf(android).clickMenuItem(R.id.menu_subtitle);
		assertTrue(android.subtitlesEnabled);
		shadowOf(android).clickMenuItem(R.id.menu_subtitle);
		assertFalse(android.subtitlesEnabled);
		assertEquals(0f, android.subtitleView.getAlpha(), 0f);
	}

	@Test
	public void leavingStoresThePositionAndReopeningAfterARestartResumesThere() {
		String uri = "file:///sdcard/resume.mp4";
		ActivityController<RegularPlayerActivity> first = open(uri);
		// About 5 s of playback, then pause, so the activity stores the position.
		idle(5000);
		first.pause();
		// a restarted app reads the saved settings from disk
		ImageCache.getInstance().settings.clear();
		ImageCache.getInstance().refresh(RuntimeEnvironment.getApplication());

		RegularPlayerActivity again = open(uri).get();
		idle(0);
		// The reopened activity resumes at the stored position or later.
		assertTrue(again.player.getCurrentPosition() >= 5000);
		// a position in the extras comes first
		RegularPlayerActivity passed = Robolectric.buildActivity(RegularPlayerActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).putExtra("lastPos", 2000L)).setup().get();
		idle(0);
		long position = passed.player.getCurrentPosition();
		assertTrue(position >= 2000 && position < 5000);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void imageIsShownZoomedWithinLimitsAndPannedInside() throws Exception {
		File png = dir.newFile("photo.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// A 200 x 100 PNG, wider than it is tall.
			Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		RegularPlayerActivity activity = open(Uri.fromFile(png).toString()).get();
		idle(100);
		TouchImageView image = activity.touchImage;
		assertEquals(View.VISIBLE, image.getVisibility());
		// For an image, the video surface stays invisible.
		assertEquals(View.INVISIBLE, activity.videoSurface.getVisibility());
		// A PopupMenu supplies a Menu to pass to the activity's menu callbacks; for an image,
		// audio and the bottom bar are disabled.
		Menu menu = new PopupMenu(activity, image).getMenu();
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.menu_audio).isEnabled());
		assertFalse(menu.findItem(R.id.menu_toggle_bottombar).isEnabled());

		// pinch far apart
		long t = SystemClock.uptimeMillis();
		touch(image, t, MotionEvent.ACTION_DOWN, 150, 170);
		// The bits above ACTION_POINTER_INDEX_SHIFT say that pointer index 1 went down, 20 px from
		// the first.
		touch(image, t, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 150, 170, 170, 170);
		// Each step moves both fingers 50 px further apart. At i = 10 they are at -350 and 670,
		// 1020 px apart, 51 times the start, so the scale is capped at maxScale.
		for (int i = 1; i <= 10; i++)
			touch(image, t + i * 20, MotionEvent.ACTION_MOVE, 150 - 50 * i, 170, 170 + 50 * i, 170);
		touch(image, t + 220, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 0, 170, 320, 170);
		touch(image, t + 220, MotionEvent.ACTION_UP, 0, 170);
		assertEquals(image.maxScale, image.currentScale, 0f);

		// drag far right and down: the image's left and top edges stop at the view's
		touch(image, t + 300, MotionEvent.ACTION_DOWN, 10, 10);
		touch(image, t + 320, MotionEvent.ACTION_MOVE, 2000, 2000);
		touch(image, t + 340, MotionEvent.ACTION_UP, 2000, 2000);
		float[] m = new float[9];
		// getValues copies the 3 x 3 matrix row by row; MTRANS_X and MTRANS_Y index its
		// translation.
		image.matrix.getValues(m);
		assertEquals(0f, m[Matrix.MTRANS_X], 0.5f);
		assertEquals(0f, m[Matrix.MTRANS_Y], 0.5f);
	}

	/** A touch event with one pointer per x, y pair. */
	private static void touch(View view, long time, int action, float... xy) {
		// Each x, y pair makes one pointer, with id equal to its index; an odd last value is
		// dropped by the integer division.
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[props.length];
		for (int i = 0; i < props.length; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Down time and event time are both time, with no meta state or buttons, and precision 1
		// on both axes.
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, props.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void androidPlayerShowsSubtitleCuesDuringTheirTime() throws Exception {
		String uri = androidVideo("talk.mp4", 60000);
		// A talk.srt beside talk.mp4 is what the activity picks up as subtitleTrack. The cues run
		// 1.0 to 2.0 s, 2.5 to 3.0 s and 10.5 to 12.0 s, and the first cue spans two lines.
		Files.writeString(new File(dir.getRoot(), "talk.srt").toPath(),
				"1\n00:00:01,000 --> 00:00:02,000\nHello\nworld\n\n2\n00:00:02,500 --> 00:00:03,000\nBye\n\n"
						+ "3\n00:00:10,500 --> 00:00:12,000\nLate cue\n");
		RegularPlayerActivity activity = open(uri).get();
		idle(0);
		assertNotNull(activity.subtitleTrack);
		shadowOf(activity).clickMenuItem(R.id.menu_subtitle);
		// The clock is at about 1.5 s, inside the first cue. At 2.3 s it is between cues. At 2.8 s
		// it is in the second cue, at 3.3 s after it, and at 10.6 s in the late cue.
		idle(1500);
		assertEquals("Hello\nworld", activity.subtitleView.button.textView.getText().toString());
		assertEquals(1f, activity.subtitleView.getAlpha(), 0f);
		idle(800);
		assertEquals(0f, activity.subtitleView.getAlpha(), 0f);
		idle(500);
		assertEquals("Bye", activity.subtitleView.button.textView.getText().toString());
		assertEquals(1f, activity.subtitleView.getAlpha(), 0f);
		idle(500);
		assertEquals(0f, activity.subtitleView.getAlpha(), 0f);
		idle(7300);
		assertEquals("Late cue", activity.subtitleView.button.textView.getText().toString());
		// back 10 s: the late cue goes, the first one shows in its time
		activity.seekBackButton.performClick();
		idle(200);
		assertEquals(0f, activity.subtitleView.getAlpha(), 0f);
		idle(700);
		assertEquals("Hello\nworld", activity.subtitleView.button.textView.getText().toString());
		assertEquals(1f, activity.subtitleView.getAlpha(), 0f);
	}
}
