package cache;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.media.MediaSettings;

@RunWith(RobolectricTestRunner.class)
public class ImageCacheTest {

	@Test
	public void savedSettingsAreReadBackFromDisk() {
		Context context = RuntimeEnvironment.getApplication();
		MediaSettings settings = new MediaSettings("file:///sdcard/movie.mp4");
		settings.lastPos = 42000L;
		settings.projectionType = "sphere";
		settings.zoom = 1.5f;
		ImageCache.getInstance().put(settings);
		ImageCache.getInstance().save(context);

		ImageCache fresh = new ImageCache();
		fresh.refresh(context);
		MediaSettings read = fresh.get("file:///sdcard/movie.mp4");
		assertEquals(42000L, read.lastPos);
		assertEquals("sphere", read.projectionType);
		assertEquals(1.5f, read.zoom, 0f);
	}
}
