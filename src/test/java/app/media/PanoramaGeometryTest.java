/*
 * Runs under Robolectric with native graphics so that real Bitmap pixels can be written and read.
 * It builds four-quadrant pictures and checks the codes PanoramaGeometry.classifyBitmap gives for
 * them and the strings StatusMessages maps those codes to. It also checks that a textured
 * hemisphere strip keeps its texture coordinates inside the circle that touches the texture's
 * edges.
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PanoramaGeometryTest {

	/** 64x64 quadrants of the given colours, with the same black and white pixels in each. */
	private static Bitmap picture(int topLeft, int topRight, int bottomLeft, int bottomRight) {
		int[] colors = { topLeft, topRight, bottomLeft, bottomRight };
		Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		// The quadrant index is y / 32 * 2 + x / 32, so pixel (40, 10) gives 0 * 2 + 1 = 1, the
		// top-right colour. On rows 0 and 32, columns 0 and 32 are black and columns 1 and 33 are
		// white, so every quadrant carries the same pair at its corner.
		for (int y = 0; y < 64; y++)
			for (int x = 0; x < 64; x++)
				bitmap.setPixel(x, y, y % 32 != 0 || x % 32 > 1 ? colors[y / 32 * 2 + x / 32]
						: x % 32 == 0 ? Color.BLACK : Color.WHITE);
		return bitmap;
	}

	@Test
	public void classifiesHalvesAndNamesThem() {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		// Red top halves and green bottom halves give code 3. Matching left and right columns give
		// 4. The mixed picture gives 1.
		int sideBySide = PanoramaGeometry.classifyBitmap(picture(Color.RED, Color.RED, Color.GREEN, Color.GREEN)).code;
		int topAndBottom = PanoramaGeometry.classifyBitmap(picture(Color.RED, Color.GREEN, Color.RED, Color.GREEN)).code;
		int neither = PanoramaGeometry.classifyBitmap(picture(Color.RED, Color.GREEN, Color.GREEN, Color.BLUE)).code;
		assertEquals(3, sideBySide);
		assertEquals(4, topAndBottom);
		assertEquals(1, neither);
		assertEquals("Looks like side-by-side 3D", StatusMessages.getStatusText(sideBySide, res));
		assertEquals("Looks like top-and-bottom 3D", StatusMessages.getStatusText(topAndBottom, res));
		assertEquals("Looks like a flat picture", StatusMessages.getStatusText(neither, res));
	}

	@Test
	public void theWholeTexturesHemisphereStaysOnItsEllipse() {
		float[] strip = PanoramaGeometry.buildPanoramaVertices(9, 5, 0, true);
		// The strip is read four floats at a time, and the first two are texture coordinates in
		// 0..1. Mapping them to -1..1 and requiring x² + y² ≤ 1 puts each one inside the circle,
		// with 0.0001 of slack for float rounding.
		for (int i = 0; i < strip.length; i += 4) {
			float x = 2 * strip[i] - 1, y = 2 * strip[i + 1] - 1;
			assertTrue(i / 4 + ": " + strip[i] + ", " + strip[i + 1], x * x + y * y <= 1.0001f);
		}
	}
}
