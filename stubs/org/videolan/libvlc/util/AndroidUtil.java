// Stand-in for libVLC, written for this JVM host: the real engine is native Android code that
// can't load here. Only the members the app uses are provided.
package org.videolan.libvlc.util;

import android.os.Build;

public final class AndroidUtil {
	public static final boolean isMarshMallowOrLater = Build.VERSION.SDK_INT >= 23;

	private AndroidUtil() {
	}
}
