/*
 * Hosts the main screen: on creation it registers the login dialog callbacks with the shared
 * LibVLC instance, may show a rating prompt, turns the launch intent's URI into a MediaItem and
 * embeds a BrowserFragment under the tag "fileSelectFragment". The other callbacks find that
 * fragment by the same tag and drive it: a permission grant or the refresh item reloads it, and
 * Back closes its detail view or moves up its navigation. currentMedia, set from the launch
 * intent, is what Back compares with the fragment's selection to decide whether to leave the
 * activity. Each resume starts a ModelLoader on the thread pool, and each stop releases
 * NetworkShareBrowser.
 */
package se.meltafen.vrtv;

import rating.AppRater;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.support.v4.media.session.AppHelpers;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.ActivityDelegate;
import app.BaseActivity;

import widget.ToolbarActionBar;

import settings.AppSettings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import app.media.BrowserFragment;
import app.media.DialogButtonListener;
import app.media.DialogConfirmListener;
import app.media.LibVlcFactory;
import app.media.LoginDialogCallbacks;
import app.media.MediaItem;
import app.media.ModelLoader;
import app.media.ActivityListener;
import app.media.NetworkShareBrowser;

import org.videolan.libvlc.Dialog;
import org.videolan.libvlc.LibVLC;

/** The activity which hosts the VRTV UI. */
public class MainActivity extends BaseActivity implements ActivityListener {
	/**
	 * Media built from the launch intent in onCreate; onBackPressed compares the browser's
	 * selection with it by reference.
	 */
	public MediaItem	 currentMedia	= null;
	/**
	 * Raw data URI of the launch intent, kept without the content-URI resolution that createMedia
	 * applies.
	 */
	public Uri			 launchUri;
	public boolean		 initialized	= false;
	public MainActivity	 mainActivity;
	/**
	 * Registered as LibVLC dialog callbacks in onCreate, but only when LibVlcFactory returns an
	 * instance.
	 */
	public final LoginDialogCallbacks dialogCallbacks	= new LoginDialogCallbacks(this);

	@Override
	public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only request code 1 is handled, and only the first entry of grantResults is examined; an
		// empty result array is ignored.
		if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			BrowserFragment browser = (BrowserFragment) getFragmentManager().findFragmentByTag(
					"fileSelectFragment");
			if (browser != null)
				browser.refresh();
		}
	}

	@Override
	public final void onResume() {
		super.onResume();
		String environment = PreferenceManager.getDefaultSharedPreferences(this)
				.getString("pref_showEnv2", getString(R.string.default_environment));
		// The environment preference falls back to the default_environment string; a new loader
		// starts on every resume and runs on the shared thread pool, so loaders can overlap.
		new ModelLoader(environment, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
	}

	public static MediaItem createMedia(Activity activity, Uri uri) {
		if (uri == null)
			return null;
		String media = null;
		if ("content".equals(uri.getScheme())) {
			if ("content".equals(uri.getScheme()))
				if ("media".equals(uri.getAuthority())) {
					// Resolve media-prefixed URIs.
					media = "file://" + AppHelpers.queryFilePath(activity, uri);
				} else {
					// Close the descriptor of the previous media before opening a new one.
					ParcelFileDescriptor previous = AppHelpers.launchDescriptor;
					if (previous != null) {
						try {
							previous.close();
						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							// Cleared in finally, so a failed close still leaves no stale
							// descriptor in the shared field.
							AppHelpers.launchDescriptor = null;
						}
					}
					try {
						AppHelpers.launchDescriptor = activity.getContentResolver().openFileDescriptor(uri, "r");
						// If opening throws, media stays null and the MediaItem is still built
						// with a null location.
						media = "fd://" + AppHelpers.launchDescriptor.getFd();
					} catch (IOException e) {
						Log.e("VRTV", "Couldn't find file from intent URI");
					} catch (SecurityException e) {
						Log.e("VRTV", "Access permission no longer valid");
					}
				}
			else
				media = uri.toString();
			AppHelpers.queryFilePath(activity, uri);
			String title = uri.getLastPathSegment();
			// If opening failed, media is null, or the new URI has no last segment ("fd://62"), and
			// the title falls back to the last segment of the original URI.
			if (media != null) {
				final Uri newUri = Uri.parse(media);
				if (newUri != null && newUri.getLastPathSegment() != null)
					title = newUri.getLastPathSegment();
			}
			return new MediaItem(media, title, 1, false, null);
		} else {
			boolean isStream = !("file".equals(uri.getScheme()) || "fd".equals(uri.getScheme()));
			return new MediaItem(uri.toString(), uri.getLastPathSegment(), 1, isStream, null);
		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainActivity = this;
        final LibVLC libVlc = LibVlcFactory.getInstance();
        if(null!=libVlc) {
            Dialog.setCallbacks(libVlc, dialogCallbacks);
        }
		if ("pro".equals(getString(R.string.flavor))) {
			// Set the action bar title
			ActivityDelegate actionBar = getSupportActionBar();
			String title = actionBar.context.getString(R.string.app_title);
			ToolbarActionBar decorToolbar = (ToolbarActionBar) actionBar.decorToolbar;
			decorToolbar.titleSet = true;
			decorToolbar.title = title;
			// The title is pushed to the toolbar widget only when the bit with value 8 of
			// displayOptions is set; otherwise only the stored title changes.
			if ((decorToolbar.displayOptions & 8) != 0) {
				decorToolbar.toolbar.setTitle(title);
			}
		}
		setContentView(R.layout.main_activity);

		AppSettings.get();
		initialized = true;
		AppSettings.get();
		invalidateOptionsMenu();

		BrowserFragment browser = (BrowserFragment) getFragmentManager().findFragmentByTag("fileSelectFragment");
		// On recreation the fragment manager has already restored the browser, so it is refreshed
		// here once its host is ready.
		if (browser != null && browser.host != null && BrowserFragment.isReady(browser.host))
			browser.refresh();

		// Show a dialog asking the user to rate us if needed
		AppRater rater = new AppRater();
		rater.launchThreshold = 5;
		rater.repeatMode = 2;
		rater.promptDelay = 0;
		rater.context = this;
		rater.title = getString(R.string.rate_default_title);
		rater.preferences = getSharedPreferences("app_rate_prefs", MODE_PRIVATE);
		rater.editor = rater.preferences.edit();
		rater.packageName = getPackageName();
		// These assignments replace the values set just above, so the checks below use a threshold
		// of 15, repeat mode 3 and a minimum install age of 259200000 ms, which is three days.
		rater.launchThreshold = 15;
		rater.minInstallAge = 259200000L;
		rater.repeatMode = 3;
		rater.promptDelay = 1000;
		rater.title = getString(R.string.rate_title);
		PackageManager packageManager = getPackageManager();
		// Each break rate skips the rest of the rating logic and goes straight to the
		// launch-intent handling.
		rate: {
			boolean isMarket;
			try {
				String storeLabel = (String) packageManager.getPackageInfo("com.android.vending", 1).applicationInfo
						.loadLabel(packageManager);
				if (storeLabel == null) {
					break rate;
				}
				// A missing store app, a null label or a label equal to "Market" each end the
				// rating check.
				isMarket = storeLabel.equals("Market");
			} catch (PackageManager.NameNotFoundException e) {
				break rate;
			}
			if (!isMarket && System.currentTimeMillis() - rater.preferences.getLong("last_crash", 0L) >= 0L
					&& rater.preferences.getLong("monitor_total", 0L) >= 0L) {
				// Connectivity is required only when the app may read the network state; without
				// that permission this check is skipped.
				if (checkCallingOrSelfPermission("android.permission.ACCESS_NETWORK_STATE") == PackageManager.PERMISSION_GRANTED) {
					NetworkInfo activeNetworkInfo = ((ConnectivityManager) getSystemService("connectivity"))
							.getActiveNetworkInfo();
					if (activeNetworkInfo == null || !activeNetworkInfo.isConnectedOrConnecting()) {
						break rate;
					}
				}
				if (System.currentTimeMillis() - rater.preferences.getLong("last_count_update", 0L) >= 0L) {
					// Counts launches; apply updates the in-memory preferences at once, so the
					// reads below see the new count.
					rater.editor.putInt("count", rater.preferences.getInt("count", 0) + 1);
					rater.editor.putLong("last_count_update", System.currentTimeMillis());
					rater.editor.apply();
					PackageManager ownPackageManager = getPackageManager();
					String ownPackage = rater.packageName;
					Date installDate = null;
					try {
						PackageInfo packageInfo = ownPackageManager.getPackageInfo(ownPackage, 0);
						// firstInstallTime is read by reflection; on any of the caught failures
						// installDate stays null.
						long firstInstallTime = PackageInfo.class.getField("firstInstallTime").getLong(packageInfo);
						installDate = new Date(firstInstallTime);
					} catch (PackageManager.NameNotFoundException | IllegalAccessException | NoSuchFieldException | IllegalArgumentException | SecurityException e) {}
					if (new Date().getTime() - installDate.getTime() >= rater.minInstallAge) {
						// The first time the install age is reached, a count above the threshold
						// is clamped to it, so with threshold 15 a count of 20 becomes 15 and the
						// equality test below prompts on that launch.
						if (!rater.preferences.getBoolean("elapsed_time", false)) {
							rater.editor.putBoolean("elapsed_time", true);
							int count = rater.preferences.getInt("count", 5);
							int threshold = rater.launchThreshold;
							if (count > threshold) {
								rater.editor.putInt("count", threshold);
							}
							rater.editor.apply();
						}
						// Once "clicked" is true in the preferences, no prompt is shown.
						if (!rater.preferences.getBoolean("clicked", false)) {
							int count = rater.preferences.getInt("count", 0);
							int threshold = rater.launchThreshold;
							if (count == threshold) {
								rater.showRateDialog();
							} else {
								int mode = rater.repeatMode;
								// Mode 1 prompts at every multiple of the threshold; mode 2 only
								// when count/threshold is a power of two, so with threshold 15 it
								// prompts at 15, 30 and 60 but not at 45, where 2&3 is 2.
								if (mode == 1 && count % threshold == 0) {
									rater.showRateDialog();
								} else if (mode == 2 && count % threshold == 0) {
									int multiple = count / threshold;
									// Prompt only when the multiple is a power of two
									if ((multiple - 1 & multiple) == 0) {
										rater.showRateDialog();
									}
								}
							}
						}
					}
				}
			}
		}

		// Create media from launch intent
		Intent intent = getIntent();
		// createMedia returns null when the intent carries no data, which leaves currentMedia
		// null.
		currentMedia = createMedia(MainActivity.this, intent.getData());
		launchUri = intent.getData();

		new Handler();

		// Embed file selector fragment.
		if (savedInstanceState == null)
			getFragmentManager().beginTransaction().add(R.id.main_container, new BrowserFragment(), "fileSelectFragment")
					.commit();
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		// Add items to the action bar.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.action_bar_menu, menu);
		return true;
	}

	@Override
	public final boolean onPrepareOptionsMenu(Menu menu) {
		// The mode-switch item is always hidden, and network refresh is offered only in the pro
		// flavor.
		final MenuItem switchItem = menu.findItem(R.id.action_mode_switch);
		if (switchItem != null) {
			switchItem.setVisible(false);
		}
		MenuItem refreshItem = menu.findItem(R.id.action_refresh_networks);
		if (refreshItem != null) {
			refreshItem.setVisible("pro".equals(getString(R.string.flavor)));
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_settings)
			startActivity(new Intent(this, SettingsActivity.class));
		else if (item.getItemId() == R.id.action_view_root) {
			BrowserFragment browser = (BrowserFragment) getFragmentManager().findFragmentByTag("fileSelectFragment");
			if (browser != null)
				browser.navigate(null, true);
		} else if (item.getItemId() == R.id.action_add_network_share) {
			// The typed server address goes to DialogConfirmListener with code 1; Cancel only
			// passes code 0 to DialogButtonListener.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			final EditText address = new EditText(this);
			// Create and show the dialog
			builder.setTitle(getString(R.string.server_address)).setView(address)
					.setPositiveButton("Ok", new DialogConfirmListener(this, address, 1))
					.setNegativeButton("Cancel", new DialogButtonListener(0)).show();
		} else if (item.getItemId() == R.id.action_about) {
			final LayoutInflater factory = getLayoutInflater();
			final View content = factory.inflate(R.layout.about_dialog, null, false);
			// Stays null in the pro flavor, so link handling after show is applied only when the
			// ads text was set.
			TextView aboutBody = null;
			if (!"pro".equals(getString(R.string.flavor))) {
				aboutBody = (TextView) content.findViewById(R.id.about_body);
				aboutBody.setText(Html.fromHtml(getString(R.string.disable_ads)));
			}
			// history_error is shown if license.html cannot be read; the asset is copied in
			// 1024-byte chunks and decoded as UTF-8.
			String licenseText = getString(R.string.history_error);
			try {
				ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				int len;
				try (InputStream is = getAssets().open("license.html")) {
					while ((len = is.read(buf)) != -1) {
						byteStream.write(buf, 0, len);
					}
				}
				licenseText = byteStream.toString("UTF-8");
			} catch (IOException e) {
				e.printStackTrace();
			}
			final TextView license = (TextView) content.findViewById(R.id.license_text);
			license.setText(Html.fromHtml(licenseText));
			final String title = getString(R.string.app_title) + " " + "4.0.1";
			new AlertDialog.Builder(this).setTitle(title).setIcon(R.mipmap.ic_launcher).setView(content)
					.setPositiveButton("Close", new DialogButtonListener(1)).show();
			if (aboutBody != null)
				aboutBody.setMovementMethod(LinkMovementMethod.getInstance());
			// The movement method makes the HTML links in these views clickable.
			license.setMovementMethod(LinkMovementMethod.getInstance());
		} else if (item.getItemId() == R.id.action_refresh_networks) {
			BrowserFragment browser = (BrowserFragment) getFragmentManager().findFragmentByTag("fileSelectFragment");
			if (browser != null)
				browser.reload();
		} else if (item.getItemId() == R.id.action_mode_switch) {
			AppSettings.get();
		} else if (item.getItemId() == R.id.action_purchase) {
			final LayoutInflater factory = getLayoutInflater();
			final View content = factory.inflate(R.layout.purchase_link, null, false);
			TextView purchaseLink = (TextView) content.findViewById(R.id.purchase_link);
			purchaseLink.setText(Html.fromHtml(getString(R.string.disable_ads)));
			purchaseLink.setMovementMethod(LinkMovementMethod.getInstance());
			new AlertDialog.Builder(this).setTitle("Disable ads").setIcon(R.mipmap.ic_launcher).setView(content)
					.setPositiveButton("Not now", new DialogButtonListener(2)).show();
		}
		// Each branch falls through to the superclass, and its result is what the menu framework
		// receives.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public final void onStop() {
		super.onStop();
		// Released on every stop, not only when the activity is destroyed.
		NetworkShareBrowser.release();
	}

	@Override
	public final void onBackPressed() {
		final BrowserFragment browser = (BrowserFragment) getFragmentManager().findFragmentByTag("fileSelectFragment");
		if (browser != null) {
			// Close the detail view if it is shown
			if (browser.container.indexOfChild(browser.detailView) != -1) {
				final MediaItem selected = browser.selected;
				if (selected != null && selected == ((MainActivity) browser.host).currentMedia) {
					super.onBackPressed();
					return;
				}
				// Removing the detail view also clears the selected item and flags the dismissal
				// on the fragment.
				browser.container.removeView(browser.detailView);
				browser.selectedItem = null;
				browser.detailDismissed = true;
			}
			// Navigate up in the browser
			if (browser.selected != null) {
				// An entry found in the browser's stack gets the same navigate(null, true) call as
				// the view-root item; otherwise the browser moves to the entry's parent. In both
				// cases the activity stays open.
				if (BrowserFragment.getStack().contains(browser.selected))
					browser.navigate(null, true);
				else
					browser.navigate(browser.selected.parent, false);
				return;
			}
		}
		// Reached when there is no browser or nothing is selected in it.
		super.onBackPressed();
	}
}
