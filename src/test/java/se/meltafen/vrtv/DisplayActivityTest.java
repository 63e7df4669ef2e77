/*
 * Robolectric tests that start DisplayActivity through its lifecycle and check what it plays, what
 * it draws and how it reacts to input: preferences, the accelerometer, a Daydream controller
 * helper and the folder of the played file. The GlRecorder shadow replaces GLES20 and writes each
 * buffer bind and draw count into a shared static list. frame() clears that list, advances the
 * main looper by 16 ms and returns a copy, so tests compare it with per-eye sequences built by
 * eye(). Both that list and PanoramaGeometry.geometryCache are static and outlive one activity, so
 * frame() clears the first before it records and reset() clears the second after each test.
 */
package se.meltafen.vrtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

import com.google.vr.sdk.base.HeadTransform;

import app.bravedor.render.VideoRenderer;
import app.media.MediaItem;
import app.media.MediaSettings;
import app.media.PanoramaGeometry;
import app.media.PlayerControl;
import app.media.VlcPlayer;
import cache.ImageCache;

/**
 * Every test here runs with GlRecorder in place of GLES20, so no real GL context is needed and
 * buffer names are predictable.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DisplayActivityTest.GlRecorder.class)
public class DisplayActivityTest {

	/** Records the buffers bound and the draws; buffer names are their index + 1. */
	@Implements(GLES20.class)
	public static class GlRecorder {
		/**
		 * Static, so it collects calls from every renderer until frame() clears it; the
		 * synchronized wrapper guards each add and the copy in frame() against concurrent access.
		 */
		static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

		@Implementation
		protected static void glGenBuffers(int n, int[] buffers, int offset) {
			// Each call starts again at 1, so a renderer that generates all its buffers in one
			// call gets a name of index + 1 for each, which is what eye() relies on.
			for (int i = 0; i < n; i++)
				buffers[offset + i] = i + 1;
		}

		@Implementation
		protected static void glBindBuffer(int target, int buffer) {
			// Only the name is kept, not the target, so an unbind of any target shows as "bind 0".
			calls.add("bind " + buffer);
		}

		@Implementation
		protected static void glDrawArrays(int mode, int first, int count) {
			// Mode and first are dropped; only the vertex count identifies a draw.
			calls.add("draw " + count);
		}
	}

	@After
	public void reset() {
		// A loaded environment model adds its own draw before the eyes, as the VR toggle test
		// expects, so leaving it set would change the calls that later tests compare.
		PanoramaGeometry.geometryCache = null;
	}

	private static String file(String name) {
		// Only builds a file: URI under the app's files directory; nothing is created on disk.
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), name).toURI().toString();
	}

	private static ActivityController<DisplayActivity> start(Intent intent) {
		// setup() runs the activity through create, start and resume, so the player and renderer
		// exist when the controller is returned.
		return Robolectric.buildActivity(DisplayActivity.class, intent).setup();
	}

	private static Intent play(String uri) {
		// The activity reads the item to play from the "dataSourceMD" extra.
		return new Intent().putExtra("dataSourceMD", new MediaItem(uri, "clip", 1, false, null));
	}

	/** The calls of the frames drawn in the next 16 ms. */
	private static List<String> frame() {
		// Cleared first, so calls left by setup or an earlier frame are not counted.
		GlRecorder.calls.clear();
		// Runs the main-looper tasks due in the next 16 ms, about one frame at 60 Hz.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		return new ArrayList<>(GlRecorder.calls);
	}

	/** Per eye: mesh, the eye's texture coordinates, the draw; no border over it. */
	private static List<String> eye(int mesh, int texCoords, int vertices) {
		// Indexes become names by adding 1, as GlRecorder assigns them; for example eye(16, 1, 6)
		// gives bind 17, bind 2, bind 0, draw 6.
		return Arrays.asList("bind " + (mesh + 1), "bind " + (texCoords + 1), "bind 0", "draw " + vertices);
	}

	@Test
	public void playsTheFileAndDrawsBothEyesWithTheBuffersOfItsProjection() {
		// Columns: projection, video type, mesh buffer index, left and right texture coordinate
		// indexes, vertex count (empty means taken from the renderer). Monocular uses index 1 for
		// both eyes, while red/cyan gives each eye its own; for Cube the expected calls are bind
		// 23, bind 25, bind 0, draw 34, then bind 23, bind 26, bind 0, draw 34.
		String[][] cases = { { "Plane", "Monocular", "16", "1", "1", "6" }, { "Sphere", "Red/cyan", "21", "7", "8", "" },
				{ "Cube", "Red/cyan", "22", "24", "25", "34" } };
		for (String[] c : cases) {
			String uri = file(c[0] + ".mp4");
			ActivityController<DisplayActivity> controller = start(
					play(uri).putExtra("projectionType", c[0]).putExtra("videoType", c[1]));
			DisplayActivity activity = controller.get();
			VideoRenderer renderer = activity.renderer;
			// With no player preference set, the activity plays through VLC, and its libVLC player
			// holds the media.
			org.videolan.libvlc.MediaPlayer vlc = ((VlcPlayer) activity.mediaPlayer.playerControl).mediaPlayer;
			assertTrue(vlc.isPlaying());
			assertEquals(Uri.parse(uri), vlc.getMedia().getUri());

			// The sphere's vertex count depends on the mesh the renderer built, at three floats
			// per vertex.
			int vertices = c[5].isEmpty() ? renderer.sphereFloatCount / 3 : Integer.parseInt(c[5]);
			List<String> expected = new ArrayList<>(eye(Integer.parseInt(c[2]), Integer.parseInt(c[3]), vertices));
			expected.addAll(eye(Integer.parseInt(c[2]), Integer.parseInt(c[4]), vertices));
			// Checked on two frames in a row, so the same sequence repeats after the first draw.
			assertEquals(c[0], expected, frame());
			assertEquals(c[0], expected, frame());

			// Reports a new video frame; after the next frame mainFrameReady is false again, so
			// drawing consumed it.
			renderer.onFrameAvailable(renderer.frameTexture);
			frame();
			assertFalse(renderer.mainFrameReady);
			// Each case builds its own activity, so the previous one is taken through to destroy
			// first.
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void theBorderUnbindsItsBufferTheDefaultScaleDrawsUnwarpedAndNoPlayerSkipsNothing() {
		DisplayActivity activity = start(play(file("border.mp4"))).get();
		VideoRenderer renderer = activity.renderer;
		// With the default scale preference, the zoom update leaves the unwarped shader selected.
		renderer.updateZoomFlag();
		assertFalse(renderer.useWarpShader);
		renderer.drawBorder = true;
		// The border is drawn last, so its calls end the list.
		List<String> calls = frame();
		// the full texture coordinates of buffer 1, unbound before the draw
		assertEquals(Arrays.asList("bind 2", "bind 0", "draw 6"), calls.subList(calls.size() - 3, calls.size()));

		// With the player released, skipAhead has no player to act on and reports false even for a
		// straight-ahead view.
		activity.releasePlayer();
		float[] ahead = new float[16];
		Matrix.setIdentityM(ahead, 0);
		assertFalse(renderer.skipAhead(ahead));
	}

	@Test
	public void thePlaneIsSeenWholeAndTheNextSphereAroundTheEye() {
		DisplayActivity activity = start(play(file("plane.mp4"))).get();
		frame();
		float[] vertex = new float[4], clip = new float[4];
		// quadVerts holds three floats per corner; each corner gets w = 1 before the
		// model-view-projection multiply.
		for (int i = 0; i < PanoramaGeometry.quadVerts.length; i += 3) {
			System.arraycopy(PanoramaGeometry.quadVerts, i, vertex, 0, 3);
			vertex[3] = 1;
			Matrix.multiplyMV(clip, 0, activity.renderer.mvpMatrix, 0, vertex, 0);
			// A corner is visible only if |x|, |y| and |z| are all below w in clip space, so every
			// corner passing means the whole quad is on screen.
			for (int axis = 0; axis < 3; axis++)
				assertTrue(Arrays.toString(clip), Math.abs(clip[axis]) < clip[3]);
		}

		// Caching settings with a Sphere projection makes setMedia pick that projection for the
		// new item without any intent extra.
		MediaSettings sphere = new MediaSettings(file("sphere.mp4"));
		sphere.projectionType = "Sphere";
		ImageCache.getInstance().put(sphere);
		activity.setMedia(new MediaItem(sphere.dataSource, "sphere", 1, false, null));
		frame();
		assertEquals("Sphere", activity.renderer.projectionType);
		float[] origin = { 0, 0, 0, 1 };
		// The world matrix leaves the origin unmoved, so the sphere is centred on the eye.
		Matrix.multiplyMV(clip, 0, activity.renderer.worldMatrix, 0, origin, 0);
		assertTrue(Arrays.toString(clip), Arrays.equals(origin, clip));
	}

	@Test
	public void vrToggleSwitchesStereoAndOverlayAndBackReturnsToTheBrowser() throws InterruptedException {
		// the browser loads the environment model
		PanoramaGeometry.cacheReady = false;
		// The browser starts loading the environment model off the main thread; the loop waits up
		// to 100 × 20 ms = 2 s, idling the looper so the posted completion can run.
		Robolectric.setupActivity(MainActivity.class);
		for (int i = 0; i < 100 && !PanoramaGeometry.cacheReady; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// With "vrmode" false the activity starts showing a single view with the overlay visible.
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(file("room.mp4"))).putExtra("vrmode", false);
		DisplayActivity activity = start(view).get();
		assertEquals(View.VISIBLE, activity.overlayView.getVisibility());
		// one eye, the environment model first
		List<String> expected = new ArrayList<>(
				Collections.singletonList("draw " + PanoramaGeometry.geometryCache.vertexBuffer.capacity() / 3));
		expected.addAll(eye(16, 1, 6));
		assertEquals(expected, frame());

		// The app button switches to stereo, which hides the overlay and doubles the calls: the
		// same sequence for each eye.
		activity.onAppButton();
		assertEquals(View.INVISIBLE, activity.overlayView.getVisibility());
		assertEquals(2 * expected.size(), frame().size());

		// Back opens the browser again with FLAG_ACTIVITY_CLEAR_TOP and finishes this activity.
		activity.onBackPressed();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void hideButtonPreferencesHideTheLayoutsButtons() {
		// commit() writes synchronously, so the activity sees both preferences when it builds its
		// layout.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("pref_hideSettingsButton", true).putBoolean("pref_hideBackButton", true).commit();
		DisplayActivity activity = start(play(file("buttons.mp4"))).get();
		// The buttons are the children of the second child of the layout's first child.
		ViewGroup ui = (ViewGroup) ((ViewGroup) activity.gvrLayout.getChildAt(0)).getChildAt(1);
		// Of the three buttons, one becomes INVISIBLE and one GONE, while the middle one stays
		// visible.
		assertEquals(View.INVISIBLE, ui.getChildAt(0).getVisibility());
		assertEquals(View.VISIBLE, ui.getChildAt(1).getVisibility());
		assertEquals(View.GONE, ui.getChildAt(2).getVisibility());
	}

	@Test
	public void leavingSavesThePositionAndTheNextStartResumesThere() {
		String uri = file("resume.mp4");
		ActivityController<DisplayActivity> first = start(play(uri));
		// Three seconds of looper time let playback advance before the activity is destroyed,
		// which stores the position.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		first.pause().stop().destroy();
		// The cache is refreshed before lastPos is read.
		ImageCache.getInstance().refresh(RuntimeEnvironment.getApplication());
		long saved = ImageCache.getInstance().get(uri).lastPos;
		// Positions are in milliseconds, so at least 3000 means the three seconds played.
		assertTrue(saved >= 3000);

		DisplayActivity again = start(play(uri)).get();
		assertTrue(again.mediaPlayer.playerControl.getCurrentPosition() >= saved);
		// a position in the extras comes first
		DisplayActivity fromStart = start(play(uri).putExtra("lastPos", 1000L)).get();
		// The position from the extras (1000 ms) is used over the saved one, so playback starts
		// before it.
		assertTrue(fromStart.mediaPlayer.playerControl.getCurrentPosition() < saved);
	}

	@Test
	public void detailsFromThe2DPlayerStartsTheVrPlayerWhereItWas() {
		// The system brightness setting gets a value before the 2D player starts.
		Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
		ActivityController<RegularPlayerActivity> flat = Robolectric.buildActivity(RegularPlayerActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse(file("details.mp4")))).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// The details button starts the VR player through an intent that carries the 2D player's
		// place.
		flat.get().detailsButton.performClick();
		Intent details = shadowOf(flat.get()).getNextStartedActivity();
		flat.pause().stop();
		// The VR player started from that intent begins at least three seconds in.
		assertTrue(start(details).get().mediaPlayer.playerControl.getCurrentPosition() >= 3000);
	}

	@Test
	public void cubeMeshLoadsFromUdataBin() {
		// Cleared first, so loadCalibration reads the file again instead of keeping a previous
		// result.
		PanoramaGeometry.calibration = null;
		PanoramaGeometry.loadCalibration();
		// Vertex positions come from thumbnailCache and texture coordinates from durations, three
		// and four floats per vertex.
		float[] positions = (float[]) ((List<?>) PanoramaGeometry.calibration.thumbnailCache).get(0);
		float[] texCoords = (float[]) ((List<?>) PanoramaGeometry.calibration.durations).get(0);
		assertEquals(34 * 3, positions.length);
		assertEquals(34 * 4, texCoords.length);
		for (int i = 0; i < 34; i++) {
			// each vertex on a face of the cube, its texture coordinates in the frame
			float max = Math.max(Math.abs(positions[3 * i]),
					Math.max(Math.abs(positions[3 * i + 1]), Math.abs(positions[3 * i + 2])));
			// A largest absolute coordinate of exactly 1 puts the vertex on a face of the unit
			// cube.
			assertEquals(1f, max, 0f);
			assertTrue(texCoords[4 * i] >= 0 && texCoords[4 * i] <= 1 && texCoords[4 * i + 1] >= 0
					&& texCoords[4 * i + 1] <= 1);
		}
	}

	/** Whether action makes the head orientation of the frame before it straight ahead in the frame after. */
	private static boolean recentres(DisplayActivity activity, float angle, Runnable action) {
		// The fake head turns about the vertical axis by angle degrees.
		HeadTransform turned = new HeadTransform() {
			@Override
			public void getHeadView(float[] out, int offset) {
				Matrix.setRotateM(out, offset, angle, 0, 1, 0);
			}
		};
		// The frame before the action records the turned orientation.
		activity.renderContext.onNewFrame(turned);
		action.run();
		activity.renderContext.onNewFrame(turned);
		// For a rotation about y, entry 8 is the sine of the remaining yaw; left at 30° it is 0.5,
		// so only a recentre brings it below 1e-4.
		return Math.abs(activity.renderContext.headTracker.headView[8]) < 1e-4f;
	}

	private static void feed(SensorManager sensors, Sensor accelerometer, int count, float... values) {
		// Each event gets its own copy of the values; idling afterwards runs any work the listener
		// posts to the main looper.
		for (int i = 0; i < count; i++)
			shadowOf(sensors).sendSensorEventToListeners(
					SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(values.clone()).build());
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aShakeRecentresTheViewOnceAndStillSamplesDoNot() throws InterruptedException {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// The fake accelerometer is added before the activity starts, so the activity can find and
		// register for it.
		shadowOf(sensors).addSensor(accelerometer);
		DisplayActivity activity = start(play(file("shake.mp4"))).get();
		// Registration may come later than setup, so the test waits for the shake detector to be
		// listening.
		while (!shadowOf(sensors).hasListener(activity.shakeDetector))
			Thread.sleep(10);
		// Still samples hold gravity on y only; the swing adds 150 on x.
		float[] still = { 0, 9.8f, 0 }, swing = { 150, 9.8f, 0 };
		// 45 still samples in a row are not a shake.
		assertFalse(recentres(activity, 30, () -> feed(sensors, accelerometer, 45, still)));
		Runnable shake = () -> {
			feed(sensors, accelerometer, 1, swing);
			feed(sensors, accelerometer, 1, still);
		};
		// One swing sample, then a still one, is a shake.
		assertTrue(recentres(activity, 60, shake));
		// the history starts again after a shake
		assertFalse(recentres(activity, 90, shake));
	}

	@Test
	public void nextAndPreviousStepThroughTheFolder() throws Exception {
		// Runs AsyncTasks at once on the calling thread, so the folder listing is done before
		// selectItem is called.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "folder");
		// mkdirs makes "b folder.mp4" a directory with a video-like name.
		new File(folder, "b folder.mp4").mkdirs();
		for (String name : new String[] { "a.mp4", "b.txt", "c.mkv", "D.jpg" })
			new File(folder, name).createNewFile();
		DisplayActivity activity = start(play(new File(folder, "a.mp4").toURI().toString())).get();
		// selectItem(1) stays on a.mp4; selectItem(0) moves to c.mkv, skipping the directory and
		// b.txt.
		activity.selectItem(1);
		assertTrue(activity.mediaPlayer.currentItem.uri.endsWith("/a.mp4"));
		activity.selectItem(0);
		assertTrue(activity.mediaPlayer.currentItem.uri.endsWith("/c.mkv"));
		// Idling lets the newly selected item start.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.mediaPlayer.playerControl.isPlaying());
	}

	@Test
	public void theDaydreamControllerDrivesThePlayer() {
		// This preference selects Android's MediaPlayer, which Robolectric shadows.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("pref_video_useandroidplayer", true).commit();
		String uri = file("remote.mp4");
		// ShadowMediaPlayer needs info for each data source: here 60000 ms long with no
		// preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(uri)),
				new ShadowMediaPlayer.MediaInfo(60000, 0));
		// The helper turns Bluetooth on and puts a controller device in range before the activity
		// scans.
		DdRemoteControllerTest daydream = new DdRemoteControllerTest();
		daydream.bluetoothOn();
		BluetoothDevice device = daydream.inRange();
		DisplayActivity activity = start(play(uri)).get();
		// the scan waits for the grant, which the player asks for
		PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
		assertEquals(Arrays.asList(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT),
				Arrays.asList(asked.requestedPermissions));
		// Cleared so the final check sees only activities started by controller input.
		shadowOf(activity).clearNextStartedActivities();
		shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
		// The result is delivered by hand; int[2] is all zeros, which is PERMISSION_GRANTED for
		// both permissions.
		activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[2]);
		// The helper is given the activity's controller so its reports reach the player.
		daydream.controller = activity.controller;
		daydream.connected(device);
		PlayerControl player = activity.mediaPlayer.playerControl;
		assertTrue(player.isPlaying());
		// a quick swipe right
		daydream.send(0, 60, 128);
		daydream.send(0, 200, 130);
		// The all-zero sample ends the gesture; the swipe seeks at least 10 s ahead.
		daydream.send(0, 0, 0);
		assertTrue(player.getCurrentPosition() >= 10000);
		// Pressing and releasing button 0x01 pauses playback.
		daydream.send(0x01, 0, 0);
		daydream.send(0, 0, 0);
		assertFalse(player.isPlaying());
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		// Pressing and releasing button 0x10 raises the music volume one step, from 3 to 4.
		daydream.send(0x10, 0, 0);
		daydream.send(0, 0, 0);
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// home held past a second
		daydream.send(0x02, 0, 0);
		// 1100 ms of looper time passes while home is held.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		// Another held sample after that time recentres the view.
		assertTrue(recentres(activity, 30, () -> daydream.send(0x02, 0, 0)));
		daydream.send(0, 0, 0);
		// Releasing after the long press starts no activity, so the hold did not also leave the
		// player.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
