package se.meltafen.vrtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static se.meltafen.vrtv.MainActivityTest.browser;
import static se.meltafen.vrtv.MainActivityTest.click;
import static se.meltafen.vrtv.MainActivityTest.idle;
import static se.meltafen.vrtv.MainActivityTest.titles;
import static se.meltafen.vrtv.MainActivityTest.write;

import android.app.AlertDialog;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import app.media.BrowserFragment;
import app.media.NetworkShareBrowser;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;

@RunWith(RobolectricTestRunner.class)
public class NetworkShareTest {
	/**
	 * TemporaryFolder creates a fresh folder for each test and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private static void waitFor(BrowserFragment browser, String title) throws InterruptedException {
		for (int i = 0; i < 100 && !titles(browser).contains(title); i++) {
			Thread.sleep(20);
			idle();
		}
	}

	private static BrowserFragment addShare(MainActivity activity, String address) {
		// The menu action opens a dialog whose view is the address field; confirming it adds the
		// share and opens it.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_network_share));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) org.robolectric.Shadows.shadowOf(dialog).getView()).setText(address);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The fragment is looked up again after idling.
		return browser(activity);
	}

	@Test
	public void aTypedAddressJoinsTheRootAndListsItsFolder() throws Exception {
		File share = temp.newFolder("share");
		write(new File(share, "movie.mkv"), 10);
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		List<String> root = titles(browser(activity));
		// An address of only spaces adds nothing, so the root keeps the same titles.
		addShare(activity, "   ");
		assertEquals(root, titles(browser(activity)));

		BrowserFragment browser = addShare(activity, "file://" + share.getPath());
		waitFor(browser, "movie.mkv");
		// Opening the share lists its folder with ".." first.
		assertEquals(List.of("..", "movie.mkv"), titles(browser));
		activity.onBackPressed();
		// Back returns to the root, which now keeps the share under its full address.
		assertTrue(titles(browser).contains("file://" + share.getPath()));
		// tapped again in the root, it lists its folder again
		click(browser, "file://" + share.getPath());
		waitFor(browser, "movie.mkv");
		assertEquals(List.of("..", "movie.mkv"), titles(browser));
	}

	@Test
	public void aShareWithAUserAsksForALogin() throws Exception {
		File share = temp.newFolder("private");
		write(new File(share, "secret.mp4"), 10);
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		// A user in the URI makes the browser ask for a login; the loop waits for that dialog to
		// be showing.
		BrowserFragment browser = addShare(activity, "file://user@localhost" + share.getPath());
		AlertDialog login = null;
		for (int i = 0; i < 100 && (login = ShadowAlertDialog.getLatestAlertDialog()) == null || !login.isShowing(); i++) {
			Thread.sleep(20);
			idle();
		}
		((TextView) login.findViewById(R.id.login_dialog_user)).setText("user");
		((TextView) login.findViewById(R.id.login_dialog_pwd)).setText("secret");
		// Confirming with a user and password lets the listing go on.
		login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(browser, "secret.mp4");
		assertTrue(titles(browser).contains("secret.mp4"));

		// The dialog shadow is reset so the loop below waits for the new login dialog.
		ShadowAlertDialog.reset();
		browser = addShare(activity, "file://other@localhost" + share.getPath());
		for (int i = 0; i < 100 && ((login = ShadowAlertDialog.getLatestAlertDialog()) == null || !login.isShowing()); i++) {
			Thread.sleep(20);
			idle();
		}
		// Cancelling the login leaves nothing selected.
		login.cancel();
		idle();
		assertEquals(null, browser.selected);
	}

	@Test
	public void discoveredSharesShowInTheRootUntilStop() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		BrowserFragment browser = browser(controller.get());
		LibVLC libVlc = app.media.LibVlcFactory.getInstance();
		// Calling the listener directly stands for a discovery event; the root shows the last path
		// segment, "films".
		NetworkShareBrowser.getInstance().listener.onMediaAdded(0, new Media(libVlc, Uri.parse("smb://nas/films")));
		idle();
		assertTrue(titles(browser).contains("films"));
		// Stopping the activity empties the static list of discovered items.
		controller.pause().stop();
		assertTrue(NetworkShareBrowser.discoveredItems.isEmpty());
		// back from a player the root discovers again
		controller.restart();
		NetworkShareBrowser.getInstance().listener.onMediaAdded(0, new Media(libVlc, Uri.parse("smb://nas/music")));
		idle();
		assertTrue(titles(browser).contains("music"));
		// A new activity no longer shows "films", since stopping cleared it.
		assertFalse(titles(browser(Robolectric.setupActivity(MainActivity.class))).contains("films"));
	}
}
