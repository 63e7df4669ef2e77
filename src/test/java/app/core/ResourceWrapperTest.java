package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.diskcache.DiskLruCache;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResourceWrapperTest {

	/** The thumbnail cache as ThumbnailLoader sets it up, over a disk cache of the given size. */
	private static ResourceWrapper open(File dir, long maxSize) {
		ResourceWrapper wrapper = new ResourceWrapper(5);
		wrapper.extra = new LruCache(30);
		wrapper.value = new DiskLruCache(dir, maxSize);
		return wrapper;
	}

	@Test
	public void evictsLeastRecentlyUsedAndKeepsEntriesOverRestart() throws Exception {
		File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "bitmap");
		Bitmap bitmap = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 70, jpeg);
		ResourceWrapper wrapper = open(dir, 2L * jpeg.size());
		wrapper.addBitmapToDiskCache("a", bitmap);
		wrapper.addBitmapToDiskCache("b", bitmap);
		assertNotNull(wrapper.getBitmapFromDiskCache("a"));
		// a was read after b was written, so b is the one to go
		wrapper.addBitmapToDiskCache("c", bitmap);
		assertNull(wrapper.getBitmapFromDiskCache("b"));
		assertNotNull(wrapper.getBitmapFromDiskCache("c"));
		CountDownLatch journalled = new CountDownLatch(1);
		wrapper.getDiskCache().cacheExecutor.executor.execute(journalled::countDown);
		assertTrue(journalled.await(5, TimeUnit.SECONDS));

		ResourceWrapper restarted = open(dir, 2L * jpeg.size());
		assertEquals(64, restarted.getBitmapFromDiskCache("a").getWidth());
		assertNotNull(restarted.getBitmapFromDiskCache("c"));
		assertNull(restarted.getBitmapFromDiskCache("b"));
	}
}
