/*
 * Robolectric tests for MainActivity: browsing storage folders, the file detail view and its play
 * buttons, the about and rate dialogs, and loading the environment model. Files are written under
 * the external storage directory, which the root lists as "Storage". The static helpers are shared
 * with NetworkShareTest: browser() finds the fragment by tag, titles() reads the adapter, and
 * click() selects a row by its title and then runs the main looper so the browser's posted updates
 * are done before the next assertion.
 */
package se.meltafen.vrtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import app.media.BrowserFragment;
import app.media.MediaItem;
import app.media.PanoramaGeometry;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	static void idle() {
		// Runs every task already queued on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static BrowserFragment browser(MainActivity activity) {
		// The activity adds the browser under the tag "fileSelectFragment".
		return (BrowserFragment) activity.getFragmentManager().findFragmentByTag("fileSelectFragment");
	}

	static List<String> titles(BrowserFragment browser) {
		List<String> titles = new ArrayList<>();
		// Titles in adapter order, which is the order the list shows.
		for (int i = 0; i < browser.adapter.getCount(); i++)
			titles.add(browser.adapter.getItem(i).title);
		return titles;
	}

	static void click(BrowserFragment browser, String title) {
		ListView list = (ListView) browser.listView;
		// The row position is the title's index in the adapter.
		list.performItemClick(null, titles(browser).indexOf(title), 0);
		// Idling lets posted updates from the click run before the caller reads the titles.
		idle();
	}

	static File write(File file, int bytes) throws Exception {
		// Creates missing parent folders, then writes the given number of zero bytes; the file is
		// returned so callers can keep it.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[bytes]);
		}
		return file;
	}

	@Test
	public void startListsTheRootAndBrowsesAFolder() throws Exception {
		File folder = new File(Environment.getExternalStorageDirectory(), "Movies");
		write(new File(folder, "b.mp4"), 2048);
		write(new File(folder, "a.jpg"), 10);
		write(new File(folder, ".hidden.mp4"), 10);
		new File(folder, "Sub").mkdirs();
		// The activity starts after the files exist, so its first listing already contains them.
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		BrowserFragment browser = browser(activity);
		assertEquals("Storage", titles(browser).get(0));

		click(browser, "Storage");
		click(browser, "Movies");
		// ".." leads; the hidden file is left out by default.
		assertEquals(List.of("..", "Sub", "a.jpg", "b.mp4"), titles(browser));

		// Row 3 is b.mp4; its 2048 bytes show as 2048 / 1024 = "2.0 KB".
		View row = browser.adapter.getView(3, null, (ListView) browser.listView);
		assertEquals("2.0 KB", ((TextView) row.findViewById(R.id.mediarow_info)).getText().toString());
		assertNotNull(((android.widget.ImageView) row.findViewById(R.id.mediarow_icon)).getDrawable());

		// With hidden files turned on, refresh() lists the folder again and includes
		// ".hidden.mp4".
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("pref_hiddenFiles", true).commit();
		browser.refresh();
		assertTrue(titles(browser).contains(".hidden.mp4"));

		click(browser, "Sub");
		// ".." from Sub goes back to Movies and selects it.
		click(browser, "..");
		assertTrue(browser.selected.uri.endsWith("/Movies"));
		// Back goes up one more level, to the storage listing that contains Movies.
		activity.onBackPressed();
		assertTrue(titles(browser).contains("Movies"));
		// The root action clears the selection and shows the root with "Storage" first.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_view_root));
		assertNull(browser.selected);
		assertEquals("Storage", titles(browser).get(0));
	}

	@Test
	public void aFileShowsItsDetailAndBackClosesIt() throws Exception {
		write(new File(Environment.getExternalStorageDirectory(), "clip.mp4"), 100);
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		BrowserFragment browser = browser(activity);
		click(browser, "Storage");
		click(browser, "clip.mp4");
		// The detail view is added to the browser's container when a file is clicked.
		assertTrue(browser.container.indexOfChild(browser.detailView) != -1);
		assertEquals("clip.mp4", ((TextView) browser.detailView.findViewById(R.id.detail_title)).getText().toString());

		browser.detailView.findViewById(R.id.detail_play_2d).performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		// The 2D button starts RegularPlayerActivity with the item in "dataSourceMD".
		assertEquals("se.meltafen.vrtv.RegularPlayerActivity", started.getComponent().getClassName());
		assertEquals("clip.mp4", ((MediaItem) started.getSerializableExtra("dataSourceMD")).title);
		// The default true makes this fail unless "vrmode" is actually set to false.
		assertFalse(started.getBooleanExtra("vrmode", true));
		// The VR button starts DisplayActivity.
		browser.detailView.findViewById(R.id.detail_play_vr).performClick();
		assertEquals(DisplayActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// Back removes the detail view but keeps the activity open.
		activity.onBackPressed();
		assertEquals(-1, browser.container.indexOfChild(browser.detailView));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void launchWithAFileOpensItsDetailAndBackLeaves() throws Exception {
		File clip = write(new File(Environment.getExternalStorageDirectory(), "launch.mp4"), 100);
		// A VIEW intent for a file makes the activity select it and open its detail at once.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(clip));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		BrowserFragment browser = browser(activity);
		assertEquals("launch.mp4", browser.selectedItem.title);
		assertTrue(browser.container.indexOfChild(browser.detailView) != -1);
		// After a launch with a file, back finishes the activity instead of returning to the list.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aboutShowsTheLicence() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		// The about dialog's licence text names libVLC and its body mentions the Pro version.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_about));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		TextView licence = dialog.findViewById(R.id.license_text);
		assertTrue(licence.getText().toString().contains("libVLC"));
		assertTrue(((TextView) dialog.findViewById(R.id.about_body)).getText().toString().contains("Pro version"));
	}

	@Test
	public void ratePromptShowsOnceTheCountsAreMetAndNeverAfterAClick() {
		Context context = org.robolectric.RuntimeEnvironment.getApplication();
		// The prompt needs the Play Store package installed, so a fake one with a label is added.
		PackageInfo store = new PackageInfo();
		store.packageName = "com.android.vending";
		store.applicationInfo = new ApplicationInfo();
		store.applicationInfo.packageName = store.packageName;
		store.applicationInfo.nonLocalizedLabel = "Play Store";
		shadowOf(context.getPackageManager()).installPackage(store);
		// The install time is set 4 × 86400000 ms = 4 days in the past.
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).firstInstallTime =
				System.currentTimeMillis() - 4 * 86400000L;
		// The count stored in "app_rate_prefs" is set to 14 before the activity starts.
		context.getSharedPreferences("app_rate_prefs", 0).edit().putInt("count", 14).commit();

		Robolectric.setupActivity(MainActivity.class);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(context.getString(R.string.rate_title), shadowOf(dialog).getTitle().toString());
		// The negative button stores "clicked" as true.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(context.getSharedPreferences("app_rate_prefs", 0).getBoolean("clicked", false));

		// The dialog shadow is reset so the check below sees only a new dialog.
		ShadowAlertDialog.reset();
		// The count is met again, but the stored click keeps the prompt from showing.
		context.getSharedPreferences("app_rate_prefs", 0).edit().putInt("count", 14).commit();
		Robolectric.setupActivity(MainActivity.class);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void resumeLoadsTheEnvironmentModel() throws Exception {
		// Both static fields are cleared so the load below starts fresh; the loop then waits up to
		// 100 × 20 ms = 2 s, idling the looper each time.
		PanoramaGeometry.geometryCache = null;
		PanoramaGeometry.cacheReady = false;
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		for (int i = 0; i < 100 && !PanoramaGeometry.cacheReady; i++) {
			Thread.sleep(20);
			idle();
		}
		// The loaded model is the one named by the default_environment string.
		assertEquals(controller.get().getString(R.string.default_environment), PanoramaGeometry.geometryCache.name);
		// The projector room is a box of six quads: twelve triangles of three corners.
		assertEquals(12 * 3 * 3, PanoramaGeometry.geometryCache.vertexBuffer.capacity());
	}
}
