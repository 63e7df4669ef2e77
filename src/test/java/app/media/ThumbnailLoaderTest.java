/*
 * Exercises ThumbnailLoader and the ResourceWrapper cache under Robolectric. The first test
 * decodes a PNG, checks the thumbnail's size, and checks that a second item gets the source size
 * from the cache. It then waits for the disk executor, deletes the file and reloads, so the
 * thumbnail can only come back from disk. The second test shows that a key already being edited
 * still puts the bitmap in memory, and that DispatchTask writes its journal line to the executor's
 * writer.
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringWriter;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;

import app.core.ResourceWrapper;
import app.diskcache.CacheExecutor;
import app.diskcache.DiskLruCache;
import app.diskcache.Editor;
import app.diskcache.Entry;
import app.task.DispatchTask;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThumbnailLoaderTest {

	@Test
	public void imageThumbnailIs512WideAndFoundOnDiskByTheNextRun() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// a 400 MB volume, so the disk cache gets its 15 MB
		ShadowStatFs.registerStats("/", 100000, 100000, 100000);
		File file = new File(context.getFilesDir(), "photo.png");
		Bitmap photo = Bitmap.createBitmap(1200, 600, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(file)) {
			photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Clearing the static instance makes getInstance build a fresh loader, so the later reset
		// stands for a new run with only the disk cache left.
		ThumbnailLoader.instance = null;
		Bitmap thumbnail = ThumbnailLoader.getInstance().getThumbnail(new MediaItem(file.getPath(), "photo", 0, true, null), context);
		// 1200x600 scaled to a width of 512 keeps the 2:1 ratio, so the height is 256.
		assertEquals(512, thumbnail.getWidth());
		assertEquals(256, thumbnail.getHeight());
		// another row of the same file gets its size from the cache
		MediaItem row = new MediaItem(file.getPath(), "photo", 0, true, null);
		ThumbnailLoader.getInstance().getThumbnail(row, context);
		// The item gets the source's 1200x600, not the thumbnail's 512x256.
		assertEquals(1200, row.width);
		assertEquals(600, row.height);
		// The latch task is queued behind the disk writes, so awaiting it (up to five seconds)
		// lets the earlier work finish when the executor runs tasks in order. Without that, the
		// next run could find no entry.
		CountDownLatch journalled = new CountDownLatch(1);
		((ResourceWrapper) ThumbnailLoader.instance.thumbnailCache).getDiskCache().cacheExecutor.executor.execute(journalled::countDown);
		assertTrue(journalled.await(5, TimeUnit.SECONDS));

		// a new run, with nothing left to decode
		ThumbnailLoader.instance = null;
		// With the photo gone nothing can be decoded, so a 512-wide result proves the thumbnail
		// was read back from the disk cache.
		assertTrue(file.delete());
		Bitmap again = ThumbnailLoader.getInstance().getThumbnail(new MediaItem(file.getPath(), "photo", 0, true, null), context);
		assertEquals(512, again.getWidth());
	}

	@Test
	public void anEditInProgressKeepsTheDiskAndJournalLinesGoToTheirWriter() throws Exception {
		ShadowStatFs.registerStats("/", 100000, 100000, 100000);
		ResourceWrapper cache = new ResourceWrapper(5);
		cache.context = RuntimeEnvironment.getApplication();
		// A plain LruCache as extra lets the test read back the bitmap that addBitmapToDiskCache
		// kept in memory.
		cache.extra = new LruCache(30);
		DiskLruCache disk = cache.getDiskCache();
		// another thread is writing this key
		Entry busy = new Entry(disk.directory, "busy");
		// An Entry with a currentEditor, placed in the entries map under the same key, makes the
		// add meet an edit in progress.
		busy.currentEditor = new Editor(busy, disk);
		disk.entries.put("busy", busy);
		Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		cache.addBitmapToDiskCache("busy", bitmap);
		// The same instance is found in memory, so the busy disk entry did not drop the bitmap.
		assertSame(bitmap, ((LruCache) cache.extra).get("busy"));

		CacheExecutor executor = new CacheExecutor(disk);
		// A StringWriter captures the journal text, and the line must reach it unchanged.
		executor.writer = new StringWriter();
		new DispatchTask(executor, "READ busy\n", 2).run();
		assertEquals("READ busy\n", executor.writer.toString());
	}
}
