package se.meltafen.vrtv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

/**
 * Start example: does the host's part and no more. Starts an activity as Android would, idles the
 * main looper, prints the visible view tree and writes a PNG of the window under target/.
 * Run it with mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false and optionally
 * -Dstart.activity=SettingsActivity -Dstart.data=file:///path -Dstart.extras=key=value,key=value,
 * -Dstart.storage=DIR (the device's storage holds a copy of DIR) and -Dstart.tap=Row,Row (list rows
 * the user taps, by their title), -Dstart.share=ADDRESS (the user adds a network share).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		String name = System.getProperty("start.activity", "MainActivity");
		Class<?> activityClass = Class.forName(name.contains(".") ? name : "se.meltafen.vrtv." + name);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		String data = System.getProperty("start.data", "");
		// The device's brightness setting, which a phone has.
		Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
		if (!data.isEmpty()) {
			intent.setData(Uri.parse(data));
			// The host describes a minute of media: to Android's media player, when chosen, and to its
			// metadata retriever, where libVLC's stand-in reads the length.
			DataSource source = DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(data));
			ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(60000, 0));
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "60000");
		}
		for (String extra : System.getProperty("start.extras", "").split(",")) {
			int equals = extra.indexOf('=');
			if (equals > 0)
				intent.putExtra(extra.substring(0, equals), extra.substring(equals + 1));
		}
		String storage = System.getProperty("start.storage", "");
		if (!storage.isEmpty()) {
			// A device's storage with room for the app's caches.
			ShadowStatFs.registerStats("/", 100000, 100000, 100000);
			File target = Environment.getExternalStorageDirectory();
			for (File folder : new File(storage).listFiles())
				copy(folder, new File(target, folder.getName()));
		}
		@SuppressWarnings("unchecked")
		Activity activity = Robolectric.buildActivity((Class<Activity>) activityClass, intent).setup().get();
		View root = activity.getWindow().getDecorView();
		settle();
		String share = System.getProperty("start.share", "");
		if (!share.isEmpty()) {
			activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_network_share));
			android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			((android.widget.EditText) shadowOf(dialog).getView()).setText(share);
			dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
			settle();
		}
		for (String row : System.getProperty("start.tap", "").split(",")) {
			if (!row.isEmpty()) {
				tap(root, row);
				settle();
			}
		}
		print(root, 0);
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		File png = new File("target/start-" + activityClass.getSimpleName() + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Window picture: " + png.getAbsolutePath());
	}

	private static void copy(File from, File to) throws java.io.IOException {
		Files.copy(from.toPath(), to.toPath());
		if (from.isDirectory())
			for (File file : from.listFiles())
				copy(file, new File(to, file.getName()));
	}

	private static void settle() throws InterruptedException {
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
	}

	/** Taps the list row that shows the title. */
	private static boolean tap(View view, String title) {
		if (view instanceof ListView) {
			ListView list = (ListView) view;
			for (int i = 0; i < list.getCount(); i++) {
				Object item = list.getItemAtPosition(i);
				if (title.equals(item instanceof app.media.MediaItem ? ((app.media.MediaItem) item).title : String.valueOf(item)))
					return list.performItemClick(null, i, i);
			}
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (tap(((ViewGroup) view).getChildAt(i), title))
					return true;
		return false;
	}

	private static void print(View view, int depth) {
		String id = "";
		if (view.getId() != View.NO_ID) {
			try {
				id = " #" + view.getResources().getResourceEntryName(view.getId());
			} catch (RuntimeException e) {
				id = " #" + view.getId();
			}
		}
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		String shown = view.isShown() ? "" : " (hidden)";
		System.out.println("  ".repeat(depth) + view.getClass().getSimpleName() + id + text + shown);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), depth + 1);
	}
}
