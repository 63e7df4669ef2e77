/*
 * Drives DisplayActivity under Robolectric through the dialogs shown in VR: a login for an SMB
 * location that names a user but no password, cancelling playback, asking for storage permission,
 * and the panels' loading label across pause and resume. Each test starts the activity with play,
 * aims the gaze at a dialog button with choose and taps, then runs queued main-looper work with
 * idle, because dialogs, activity results and player events are posted there. The login test
 * carries the result from AuthActivity back by hand, since started activities are only recorded.
 */
package se.meltafen.vrtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.opengl.Matrix;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import app.media.MediaItem;
import app.media.PlayerControl;

@RunWith(RobolectricTestRunner.class)
public class VrDialogsTest {

	/**
	 * setup() runs the activity through create, start and resume; lastPos 5000 is the position the
	 * cancel test finds the player at.
	 */
	private static ActivityController<DisplayActivity> play(String uri) {
		return Robolectric.buildActivity(DisplayActivity.class,
				new Intent().putExtra("dataSourceMD", new MediaItem(uri, "clip", 1, true, null)).putExtra("lastPos", 5000L))
				.setup();
	}

	/**
	 * Runs only tasks already due; the clock is not advanced, so delayed player ticks stay queued.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Looks at the left (0) or right (1) button of the VR dialog and taps the view. */
	private static void choose(DisplayActivity activity, int button) {
		// Eye at the origin looking 0.5 left or right, 0.4 down and 2 ahead, with y up; the click
		// then acts on the button under that gaze.
		Matrix.setLookAtM(activity.renderContext.headTracker.headView, 0, 0f, 0f, 0f, button == 0 ? -0.5f : 0.5f, -0.4f,
				-2f, 0f, 1f, 0f);
		activity.glView.performClick();
	}

	@Test
	public void loginLeavesVrForAuthActivityAndPlaysWithTheCredentials() {
		String uri = "smb://anna@nas/films/login.mp4";
		DisplayActivity activity = play(uri).get();
		assertEquals("Authentication required", activity.dialogView.title);
		PlayerControl player = activity.mediaPlayer.playerControl;
		assertFalse(player.isPlaying());

		// The right button leaves VR first (daydreamApi becomes null); the exit result is posted,
		// so idle is needed before the auth start is recorded.
		choose(activity, 1);
		assertNull(activity.daydreamApi);
		idle();
		IntentForResult auth = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(4, auth.requestCode);
		// The started activity is not run by Robolectric, so it is built from the recorded intent
		// and its dialog is filled in.
		AuthActivity login = Robolectric.buildActivity(AuthActivity.class, auth.intent).setup().get();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.url)).setText("anna");
		((EditText) dialog.findViewById(R.id.text)).setText("secret");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// the result is fixed when AuthActivity finishes, before the dialog goes
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertTrue(login.isFinishing());
		// Hands AuthActivity's result to DisplayActivity as if the system returned it.
		shadowOf(activity).receiveResult(auth.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		idle();

		// Credentials are kept per URI in a static map, so they outlive this activity instance.
		assertEquals("secret", DisplayActivity.credentialsByUri.get(uri).password);
		assertTrue(activity.mediaPlayer.playerControl.isPlaying());
		// A null listener shows the dialog has closed.
		assertNull(activity.dialogView.listener);
	}

	@Test
	public void cancelStopsPlaybackAndADismissedLoginIsCanceled() {
		DisplayActivity activity = play("smb://bo@nas/films/cancel.mp4").get();
		PlayerControl player = activity.mediaPlayer.playerControl;
		assertEquals(5000, player.getCurrentPosition());
		// The left button cancels: playback stops and the position drops from 5000 to 0.
		choose(activity, 0);
		idle();
		assertFalse(player.isPlaying());
		assertEquals(0, player.getCurrentPosition());

		// A bare intent with only "path" is enough; cancelling its dialog finishes with
		// RESULT_CANCELED.
		AuthActivity login = Robolectric.buildActivity(AuthActivity.class, new Intent().putExtra("path", "x")).setup().get();
		ShadowAlertDialog.getLatestDialog().cancel();
		idle();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
		assertTrue(login.isFinishing());
	}

	@Test
	public void withoutStoragePermissionTheDialogAsksAndGrantingPlays() {
		String uri = new File(Environment.getExternalStorageDirectory(), "locked.mp4").toURI().toString();
		DisplayActivity activity = play(uri).get();
		assertEquals("Permission required", activity.dialogView.title);
		// Without the permission no player is made yet.
		assertNull(activity.mediaPlayer.playerControl);

		choose(activity, 1);
		idle();
		assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
		// The grant is set on the application before the callback is invoked directly, so the
		// activity's permission check then passes.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(1, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_GRANTED });
		idle();
		assertTrue(activity.mediaPlayer.playerControl.isPlaying());
	}

	@Test
	public void panelsShowLoadingWhileNoMediaIsReady() {
		ActivityController<DisplayActivity> controller = play(
				new File(RuntimeEnvironment.getApplication().getFilesDir(), "ready.mp4").toURI().toString());
		DisplayActivity activity = controller.get();
		assertTrue(activity.mediaReady);
		assertEquals("", activity.primaryPanel.labelView.getText().toString());
		// Pausing drops mediaReady and both panels show "Loading…" until resume.
		controller.pause();
		assertFalse(activity.mediaReady);
		assertEquals("Loading…", activity.primaryPanel.labelView.getText().toString());
		assertEquals("Loading…", activity.secondaryPanel.labelView.getText().toString());
		controller.resume();
		assertEquals(1, activity.mediaHandle.state);
		assertEquals("", activity.secondaryPanel.labelView.getText().toString());
	}
}
