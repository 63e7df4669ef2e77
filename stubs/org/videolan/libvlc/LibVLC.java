// Stand-in for libVLC, written for this JVM host: the real engine is native Android code that
// can't load here. Only the members the app uses are provided.
package org.videolan.libvlc;

import android.content.Context;

import java.util.List;

/**
 * A libVLC instance: it holds the dialog callbacks that Dialog.setCallbacks registers for it. Its
 * context and options are not needed here.
 */
public class LibVLC {
	volatile Dialog.Callbacks dialogCallbacks;

	public LibVLC(Context context, List<String> options) {
	}
}
