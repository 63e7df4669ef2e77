package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;

import app.core.ResourceWrapper;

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
		ThumbnailLoader.instance = null;
		Bitmap thumbnail = ThumbnailLoader.getInstance().getThumbnail(new MediaItem(file.getPath(), "photo", 0, true, null), context);
		assertEquals(512, thumbnail.getWidth());
		assertEquals(256, thumbnail.getHeight());
		CountDownLatch journalled = new CountDownLatch(1);
		((ResourceWrapper) ThumbnailLoader.instance.thumbnailCache).getDiskCache().cacheExecutor.executor.execute(journalled::countDown);
		assertTrue(journalled.await(5, TimeUnit.SECONDS));

		// a new run, with nothing left to decode
		ThumbnailLoader.instance = null;
		assertTrue(file.delete());
		Bitmap again = ThumbnailLoader.getInstance().getThumbnail(new MediaItem(file.getPath(), "photo", 0, true, null), context);
		assertEquals(512, again.getWidth());
	}
}
