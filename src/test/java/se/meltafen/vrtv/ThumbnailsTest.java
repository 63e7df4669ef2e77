/*
 * Tests that follow MainActivity's browser into storage folders, with helpers from
 * MainActivityTest, and check row thumbnails, row info, the thumbnail disk cache and the 3D status
 * in the picture detail. Thumbnails and info are made off the main thread. waitUntil therefore
 * sleeps in real time and idles the main looper until a condition holds, failing after about 5 s.
 * grid draws PNG test pictures from identical 512 px tiles, so a 2 x 1 picture is two equal halves
 * side by side and a 1 x 2 picture is two equal halves stacked.
 */
package se.meltafen.vrtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static se.meltafen.vrtv.MainActivityTest.browser;
import static se.meltafen.vrtv.MainActivityTest.click;
import static se.meltafen.vrtv.MainActivityTest.idle;
import static se.meltafen.vrtv.MainActivityTest.titles;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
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
		// Up to 250 rounds of 20 ms, about 5 s. Each round idles the main looper, so results
		// posted from background work are applied before the next check.
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			idle();
		}
		// Fails the test if the condition never held within the time.
		assertTrue(done.getAsBoolean());
	}

	/** A 4 x 4 grid of sixteen colours, drawn across x down times: flat once, 3D twice. */
	private static File grid(File file, int across, int down) throws Exception {
		// Each 512 x 512 tile holds 4 x 4 cells of 128 px, so a picture of across x down tiles
		// repeats the same tile.
		Bitmap picture = Bitmap.createBitmap(512 * across, 512 * down, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(picture);
		Paint paint = new Paint();
		for (int x = 0; x < 4 * across; x++)
			for (int y = 0; y < 4 * down; y++) {
				// The cell index depends only on the position within a tile. Cell 5, for example,
				// is rgb(85, 209, 50): 465 mod 256 is 209, and 255 - 205 is 50.
				int cell = x % 4 + 4 * (y % 4);
				paint.setColor(Color.rgb(cell * 17, (cell * 93) % 256, 255 - (cell * 41) % 256));
				canvas.drawRect(128 * x, 128 * y, 128 * x + 128, 128 * y + 128, paint);
			}
		// Creates the folder when the picture goes into a subfolder of storage.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	private static View row(BrowserFragment browser, String title) {
		// Binds a fresh row, since convertView is null, at the position of the title in titles.
		return browser.adapter.getView(titles(browser).indexOf(title), null, (ListView) browser.listView);
	}

	private static Bitmap icon(View row) {
		ImageView icon = row.findViewById(R.id.mediarow_icon);
		// Returns null unless the icon holds a bitmap.
		return icon.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) icon.getDrawable()).getBitmap() : null;
	}

	@Test
	public void rowsShowThumbnailsAndInfoAndTheDiskCacheServesTheNextRun() throws Exception {
		// Gives the root filesystem free blocks, so storage reports room for the caches.
		ShadowStatFs.registerStats("/", 100000, 100000, 100000);
		File folder = new File(Environment.getExternalStorageDirectory(), "Media");
		File photo = grid(new File(folder, "photo.png"), 2, 1);
		File clip = new File(folder, "clip.mp4");
		// A 2048-byte clip, which the row info shows as "2.0 KB".
		MainActivityTest.write(clip, 2048);
		ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "60000");
		ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920");
		// A duration of 60000 ms and a height of 1080 give "1:00" and "1080p" in the row info.
		ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080");
		Bitmap frame = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888);
		frame.eraseColor(Color.YELLOW);
		// The frame at 3000000 µs, 3 s in, is all yellow; the pixel check shows that the clip's
		// thumbnail came from that frame.
		ShadowMediaMetadataRetriever.addFrame(clip.getPath(), 3000000L, frame);
		// Dropping the loader instance starts the test with a new one.
		ThumbnailLoader.instance = null;

		BrowserFragment browser = browser(Robolectric.setupActivity(MainActivity.class));
		click(browser, "Storage");
		click(browser, "Media");
		View photoRow = row(browser, "photo.png");
		View clipRow = row(browser, "clip.mp4");
		// Both thumbnails come out 512 px wide, the 1024 x 512 photo and the 1920 x 1080 frame
		// alike.
		waitUntil(() -> icon(photoRow).getWidth() == 512 && icon(clipRow).getWidth() == 512);
		assertEquals(Color.YELLOW, icon(clipRow).getPixel(256, 100));
		waitUntil(() -> ((TextView) clipRow.findViewById(R.id.mediarow_info)).getText().toString().equals("1:00  ·  1080p  ·  2.0 KB"));

		// A new run: the thumbnail comes from the disk cache, though the file can't be decoded now.
		ThumbnailLoader.instance = null;
		// Overwriting the photo with 10 bytes leaves nothing decodable. The 512 px icon after the
		// refresh must therefore come from the disk cache, through a new loader instance.
		MainActivityTest.write(photo, 10);
		browser.refresh();
		View again = row(browser, "photo.png");
		waitUntil(() -> icon(again).getWidth() == 512);
	}

	/** The status that the detail of the listed picture tells once its thumbnail is made. */
	private static String status(MainActivity activity, BrowserFragment browser, String name) throws InterruptedException {
		// When the detail of the previous picture is still attached, back closes it so the click
		// reaches the list.
		if (browser.container.indexOfChild(browser.detailView) != -1)
			activity.onBackPressed();
		click(browser, name);
		View progress = browser.detailView.findViewById(R.id.thumbnail_progress);
		// The progress view leaves VISIBLE once the thumbnail is made, and then the status is
		// final.
		waitUntil(() -> progress.getVisibility() != View.VISIBLE);
		return ((TextView) browser.detailView.findViewById(R.id.detail_status)).getText().toString();
	}

	@Test
	public void theDetailTellsSideBySideAndTopAndBottomPicturesFromFlatOnes() throws Exception {
		ShadowStatFs.registerStats("/", 100000, 100000, 100000);
		File storage = Environment.getExternalStorageDirectory();
		// 1024 x 512, two equal halves side by side; the next is 512 x 1024, with the halves
		// stacked; the last is a single tile.
		grid(new File(storage, "pair.png"), 2, 1);
		grid(new File(storage, "stack.png"), 1, 2);
		grid(new File(storage, "flat.png"), 1, 1);
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		BrowserFragment browser = browser(activity);
		click(browser, "Storage");
		assertEquals("Looks like side-by-side 3D", status(activity, browser, "pair.png"));
		assertEquals("Looks like top-and-bottom 3D", status(activity, browser, "stack.png"));
		// a flat picture tells nothing, and what the one before told is gone
		assertEquals("", status(activity, browser, "flat.png"));
	}

	@Test
	public void aLaunchedPictureGetsItsThumbnailAndStatus() throws Exception {
		ShadowStatFs.registerStats("/", 100000, 100000, 100000);
		File picture = grid(new File(Environment.getExternalStorageDirectory(), "launched.png"), 2, 1);
		// Launching with a picture's URI opens its detail directly, without a tap in the browser,
		// and the status fills in once the thumbnail is made.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(picture)))
				.setup().get();
		TextView status = browser(activity).detailView.findViewById(R.id.detail_status);
		waitUntil(() -> "Looks like side-by-side 3D".equals(status.getText().toString()));
	}
}
