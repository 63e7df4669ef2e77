package se.meltafen.vrtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static se.meltafen.vrtv.MainActivityTest.browser;
import static se.meltafen.vrtv.MainActivityTest.click;
import static se.meltafen.vrtv.MainActivityTest.idle;
import static se.meltafen.vrtv.MainActivityTest.titles;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowStatFs;

import app.media.BrowserFragment;
import app.media.ThumbnailLoader;

/** Thumbnails, media info and the detail status, through the browser as the app runs it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThumbnailsTest {

	private static void waitUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/** A picture whose left and right halves are the same: red above green, each with a black and a white mark. */
	private static File sideBySide(File file) throws Exception {
		Bitmap picture = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(picture);
		Paint paint = new Paint();
		for (int half = 0; half < 1024; half += 512) {
			paint.setColor(Color.RED);
			canvas.drawRect(half, 0, half + 512, 128, paint);
			paint.setColor(Color.GREEN);
			canvas.drawRect(half, 128, half + 512, 256, paint);
			for (int top = 0; top < 256; top += 128) {
				paint.setColor(Color.BLACK);
				canvas.drawRect(half, top, half + 16, top + 16, paint);
				paint.setColor(Color.WHITE);
				canvas.drawRect(half + 16, top, half + 32, top + 16, paint);
			}
		}
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	private static View row(BrowserFragment browser, String title) {
		return browser.adapter.getView(titles(browser).indexOf(title), null, (ListView) browser.listView);
	}

	private static Bitmap icon(View row) {
		ImageView icon = row.findViewById(R.id.mediarow_icon);
		return icon.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) icon.getDrawable()).getBitmap() : null;
	}

	@Test
	public void rowsShowThumbnailsAndInfoAndTheDiskCacheServesTheNextRun() throws Exception {
		ShadowStatFs.registerStats("/", 100000, 100000, 100000);
		File folder = new File(Environment.getExternalStorageDirectory(), "Media");
		File photo = sideBySide(new File(folder, "photo.png"));
		File clip = new File(folder, "clip.mp4");
		MainActivityTest.write(clip, 2048);
		ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "60000");
		ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920");
		ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080");
		Bitmap frame = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888);
		frame.eraseColor(Color.YELLOW);
		ShadowMediaMetadataRetriever.addFrame(clip.getPath(), 3000000L, frame);
		ThumbnailLoader.instance = null;

		BrowserFragment browser = browser(Robolectric.setupActivity(MainActivity.class));
		click(browser, "Storage");
		click(browser, "Media");
		View photoRow = row(browser, "photo.png");
		View clipRow = row(browser, "clip.mp4");
		waitUntil(() -> icon(photoRow).getWidth() == 512 && icon(clipRow).getWidth() == 512);
		assertEquals(Color.YELLOW, icon(clipRow).getPixel(256, 100));
		waitUntil(() -> ((TextView) clipRow.findViewById(R.id.mediarow_info)).getText().toString().equals("1:00  ·  1080p  ·  2.0 KB"));

		// A new run: the thumbnail comes from the disk cache, though the file can't be decoded now.
		ThumbnailLoader.instance = null;
		MainActivityTest.write(photo, 10);
		browser.refresh();
		View again = row(browser, "photo.png");
		waitUntil(() -> icon(again).getWidth() == 512);
	}

	@Test
	public void theDetailTellsASideBySidePicture() throws Exception {
		ShadowStatFs.registerStats("/", 100000, 100000, 100000);
		sideBySide(new File(Environment.getExternalStorageDirectory(), "pair.png"));
		BrowserFragment browser = browser(Robolectric.setupActivity(MainActivity.class));
		click(browser, "Storage");
		click(browser, "pair.png");
		TextView status = browser.detailView.findViewById(R.id.detail_status);
		waitUntil(() -> "Looks like side-by-side 3D".equals(status.getText().toString()));
	}
}
