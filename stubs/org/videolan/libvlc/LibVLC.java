// Stand-in for libVLC, written for this JVM host: the real engine is native Android code that
// can't load here. Only the members the app uses are provided.
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A libVLC instance. It keeps the options it was built with (nothing reads them here) and the
 * dialog callbacks that Dialog.setCallbacks registers for it.
 */
public class LibVLC {
	final Context context;
	final List<String> options;
	volatile Dialog.Callbacks dialogCallbacks;

	public LibVLC(Context context, List<String> options) {
		this.context = context;
		this.options = options == null ? Collections.<String>emptyList() : Collections.unmodifiableList(new ArrayList<String>(options));
	}
}
