package app.bravedor.render;

import android.app.ActivityManager;
import android.content.Context;

/** GL helpers. */
public final class GlUtils {

	/** The device's OpenGL ES version as major &lt;&lt; 16 | minor. */
	public static int getGlVersion(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		return manager.getDeviceConfigurationInfo().reqGlEsVersion;
	}
}
