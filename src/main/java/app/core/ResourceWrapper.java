package app.core;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.task.DispatchTask;

import app.constraint.Widget;
import app.constraint.WidgetContainer;
import app.diskcache.CacheExecutor;
import app.diskcache.DiskLruCache;
import app.diskcache.Editor;
import app.diskcache.Entry;
import app.diskcache.Snapshot;
import app.font.FontCallback;
import app.holder.FontRequestHolder;
import app.measure.Measure;
import app.measurer.Measurer;
import app.memory.LruCache;
import app.pool.SparseMap;
import app.reflect.InputStreamAllocator;
import app.reflect.InstanceAllocator;
import app.reflect.InstanceFactory;
import app.reflect.StreamClassAllocator;
import app.reflect.UnsafeInstanceAllocator;
import app.reflect.UnsupportedAllocator;
import app.res.ThemedResources;
import app.schedule.CallbackScheduler;
import app.settings.AppSettings;
import app.twilight.TwilightState;
import app.widget.DrawableManager;

import app.widget.TextFontCallback;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Vector;

/**
 * The three untyped slots mean different things per type, which the constructor sets: 2 holds a
 * context, location manager and TwilightState, 3 a context and styled TypedArray, 6 a Measure, op
 * list and container, 7 an allocator, raw type and generic type, 8 two runnables and a Handler.
 * Each method casts the slots for one layout only, so calling it on a wrapper of another shape
 * fails with ClassCastException.
 */
public final class ResourceWrapper implements InstanceFactory, CallbackScheduler {
	public final int type;

	public Object context;
	public Object value;
	public Object extra;

	public static ResourceWrapper sInstance;

	public ResourceWrapper(int type) {
		this.type = type;
	}

	public ResourceWrapper(AppSettings object) {
		type = 0;
		context = new SparseMap(30);
		value = new ArrayList();
		extra = new ArrayList();
		new AppSettings(5, this);
	}

	/**
	 * The caller owns the returned TypedArray and must call recycleAttributes once done reading
	 * it.
	 */
	public static ResourceWrapper obtain(Context context, AttributeSet attrs, int[] set, int defStyleAttr) {
		return new ResourceWrapper(context, context.obtainStyledAttributes(attrs, set, defStyleAttr, 0));
	}

	public ResourceWrapper(Context context, LocationManager locationManager) {
		type = 2;
		extra = new TwilightState();
		this.context = context;
		value = locationManager;
	}

	/**
	 * Either runnable may be null; the post and cancel methods then skip it.
	 */
	public ResourceWrapper(Runnable first, Runnable second, Handler handler) {
		type = 8;
		context = first;
		value = second;
		extra = handler;
	}

	public ResourceWrapper(FontRequestHolder holder) {
		type = 1;
		context = holder;
		extra = new Button();
		value = new ArrayList();
	}

	public ResourceWrapper(Context context, TypedArray array) {
		type = 3;
		this.context = context;
		value = array;
	}

	public ResourceWrapper(WidgetContainer container) {
		type = 6;
		value = new ArrayList();
		context = new Measure();
		extra = container;
	}

	/**
	 * Picks the first allocator that the runtime supports for creating instances without
	 * calling a constructor.
	 */
	public ResourceWrapper(Class rawType, Type genericType) {
		type = 7;
		value = rawType;
		extra = genericType;
		InstanceAllocator allocator;

		// Strategies are tried in order: sun.misc.Unsafe, then ObjectStreamClass, then
		// ObjectInputStream. Any reflective failure, such as a missing class or refused access,
		// falls through to the next one.
		try {
			Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
			Field unsafeField = unsafeClass.getDeclaredField("theUnsafe");
			unsafeField.setAccessible(true);
			Object unsafe = unsafeField.get(null);
			Method allocateInstance = unsafeClass.getMethod("allocateInstance", Class.class);
			allocator = new UnsafeInstanceAllocator(allocateInstance, unsafe);
		}
		catch (Exception e) {
			try {
				Method getConstructorId = ObjectStreamClass.class.getDeclaredMethod("getConstructorId", Class.class);
				getConstructorId.setAccessible(true);
				// The constructor id is taken for Object.class, so the allocator is built around
				// Object's constructor, not the target's.
				int constructorId = (Integer) getConstructorId.invoke(null, Object.class);
				Method newInstance = ObjectStreamClass.class.getDeclaredMethod("newInstance", Class.class, int.class);
				newInstance.setAccessible(true);
				allocator = new StreamClassAllocator(newInstance, constructorId);
			}
			catch (Exception e2) {
				try {
					Method newInstance = ObjectInputStream.class.getDeclaredMethod("newInstance", Class.class, Class.class);
					newInstance.setAccessible(true);
					allocator = new InputStreamAllocator(newInstance);
				}
				catch (Exception e3) {
					// Last resort. newInstance wraps anything the allocator throws in a
					// RuntimeException naming the generic type.
					allocator = new UnsupportedAllocator();
				}
			}
		}

		context = allocator;
	}

	@Override
	public final void postFirst() {
		Runnable runnable = (Runnable) context;
		if (runnable != null) {
			((Handler) extra).post(runnable);
		}
	}

	@Override
	public final void postSecond() {
		Runnable runnable = (Runnable) value;
		if (runnable != null) {
			((Handler) extra).post(runnable);
		}
	}

	@Override
	public final void cancelCallbacks() {
		Handler handler = (Handler) extra;
		Runnable r1 = (Runnable) context;
		if (r1 != null) {
			handler.removeCallbacks(r1);
		}

		Runnable r2 = (Runnable) value;
		if (r2 != null) {
			handler.removeCallbacks(r2);
		}
	}

	/**
	 * Adds a Bitmap to both memory and disk cache.
	 */
	public final void addBitmapToDiskCache(String key, Bitmap bitmap) {
		((LruCache) extra).put(key, bitmap);
		// The memory cache is written before any disk check, so it gets the bitmap even when the
		// disk write below is skipped or fails.
		DiskLruCache cache = getDiskCache();
		cache.getClass();

		DiskLruCache.validateKey(key);
		Entry entry;

		synchronized (cache.lock) {
			entry = (Entry) cache.entries.get(key);
		}

		boolean dirty = false;

		// A readable entry whose clean file still exists is kept as it is; the disk copy is not
		// replaced.
		if (entry != null) {
			synchronized (entry) {
				dirty = entry.readable;
			}

			if (dirty && entry.getCleanFile().exists()) {
				return;
			}
		}

		FontRequestHolder holder = null;
		Editor editor = null;

		cache = getDiskCache();
		cache.getClass();

		DiskLruCache.validateKey(key);

		// A zero size limit, a zero count limit or the disabled directory leaves the holder empty,
		// so only the memory cache is written.
		if (cache.maxSize != 0 && cache.maxCount != 0) {
			if (!DiskLruCache.disabledDirectory.equals(cache.directory)) {
				Entry entry2;

				synchronized (cache.lock) {
					entry2 = (Entry) cache.entries.get(key);
				}

				if (entry2 == null) {
					entry2 = new Entry(cache.directory, key);

					synchronized (cache.lock) {
						cache.entries.put(key, entry2);
					}
				}
				else {
					Editor editor2;

					synchronized (entry2) {
						editor2 = entry2.currentEditor;
					}

					// A concurrent edit of the same key throws instead of waiting.
					if (editor2 != null) {
						throw new IllegalStateException("Trying to edit a disk cache entry while another edit is in progress.");
					}
				}

				CacheExecutor exec = cache.cacheExecutor;
				exec.executor.execute(new DispatchTask(exec, "DIRTY " + key + '\n', 2, false));

				// The in-progress check is repeated under the cache lock because another thread
				// may have started an edit since the first check.
				synchronized (cache) {
					Editor editor2;

					synchronized (entry2) {
						editor2 = entry2.currentEditor;
					}

					if (editor2 != null) {
						throw new IllegalStateException("Trying to edit a disk cache entry while another edit is in progress.");
					}

					try {
						editor = new Editor(entry2, cache);
					}
					catch (FileNotFoundException e) {
						// A missing directory is recreated once and the editor retried.
						cache.directory.mkdirs();

						try {
							editor = new Editor(entry2, cache);
						}
						catch (FileNotFoundException e2) {
							holder = new FontRequestHolder(2, false);
							holder.value = null;
						}
					}

					synchronized (entry2) {
						entry2.currentEditor = editor;
					}

					holder = new FontRequestHolder(2, false);
					holder.value = editor;
				}
			}
			else {
				holder = new FontRequestHolder(2, false);
				holder.value = null;
			}
		}
		else {
			holder = new FontRequestHolder(2, false);
			holder.value = null;
		}

		if ((Closeable) holder.value != null) {
			try {
				// JPEG at quality 70 is lossy and drops any alpha channel.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 70, (OutputStream) holder.get());
				((Editor) holder.get()).commit();
			}
			catch (Exception e) {
				// Errors are logged, not rethrown; the finally block still runs after both success
				// and failure.
				Log.e("b", "addBitmapToCache - " + e);
			}
			finally {
				((Editor) holder.get()).abortUnlessCommitted();
			}
		}
	}

	/**
	 * Walks the ops from position k to the end and returns i unchanged.
	 */
	public final int applyToItems(int i, int k) {
		ArrayList list = (ArrayList) extra;
		int size = list.size();

		for (; k < size; k++) {
			UpdateOp item = (UpdateOp) list.get(k);
		}

		return i;
	}

	/**
	 * Attempts to retrieve a Bitmap from the disk cache.
	 */
	public final Bitmap getBitmapFromDiskCache(String key) {
		DiskLruCache cache = getDiskCache();
		cache.getClass();

		DiskLruCache.validateKey(key);
		Entry entry;

		synchronized (cache.lock) {
			entry = (Entry) cache.entries.get(key);
		}

		FontRequestHolder holder = null;

		if (entry != null) {
			boolean readable;

			synchronized (entry) {
				readable = entry.readable;
			}

			// Entries that are not readable count as a miss and return null.
			if (readable) {
				try {
					Snapshot snapshot = new Snapshot(entry.getCleanFile());
					entry.touch();
					String path = entry.getCleanFile().getAbsolutePath();
					holder = new FontRequestHolder(2, false);
					holder.value = snapshot;
				}
				catch (IOException e) {
					// A clean file that cannot be opened is also treated as a miss.
					holder = new FontRequestHolder(2, false);
					holder.value = null;
				}
			}
			else {
				holder = new FontRequestHolder(2, false);
				holder.value = null;
			}
		}
		else {
			holder = new FontRequestHolder(2, false);
			holder.value = null;
		}

		Bitmap bitmap = null;

		if ((Closeable) holder.value != null) {
			try {
				// decodeFileDescriptor returns null for undecodable data, so a corrupt entry also
				// yields null.
				bitmap = BitmapFactory.decodeFileDescriptor(((Snapshot) holder.get()).getFD());
			}
			catch (IOException e) {
				Log.e("b", "getBitmapFromDiskCache - " + e);
			}
			finally {
				// The snapshot is closed on every path, and errors from close are ignored.
				Closeable closeable = (Closeable) holder.get();
				if (closeable != null) {
					try {
						closeable.close();
					}
					catch (IOException e) {
						
					}
				}
			}
		}

		return bitmap;
	}

	/**
	 * Returns the color state list of the attribute at the index, loading it from the
	 * referenced resource when the attribute has one.
	 */
	public final ColorStateList getColorStateList(int index) {
		TypedArray array = (TypedArray) value;

		if (array.hasValue(index)) {
			// A referenced resource is loaded through the context. Inline values, or a null lookup
			// result, fall back to the TypedArray.
			int resId = array.getResourceId(index, 0);
			if (resId != 0) {
				Context ctx = (Context) context;
				Object lock = ThemedResources.lock;
				ColorStateList list = ctx.getColorStateList(resId);
				if (list != null) {
					return list;
				}
			}
		}

		return array.getColorStateList(index);
	}

	/**
	 * Returns the bitmap disk cache, creating it on first use.
	 */
	public final DiskLruCache getDiskCache() {
		if ((DiskLruCache) value == null) {
			Context context = (Context) this.context;
			File appCacheDir = null;

			// External cache is used only while storage is mounted; otherwise, or if it is null,
			// the internal cache dir is used.
			if (Environment.getExternalStorageState().equals("mounted")) {
				try {
					appCacheDir = context.getExternalCacheDir();
				}
				catch (NullPointerException e) {
					
				}
			}

			if (appCacheDir == null) {
				appCacheDir = context.getCacheDir();
			}

			if (appCacheDir != null) {
				appCacheDir = new File(appCacheDir, "bitmap");
			}

			Object obj = DiskLruCache.sharedLock;
			long size = 0;

			// The size stays 0 when the directory cannot be created or StatFs rejects the path.
			if (appCacheDir != null && (appCacheDir.exists() || appCacheDir.mkdir())) {
				// a tenth of the volume, at most 15 MB, and half the free space if less is free
				try {
					String path = appCacheDir.getPath();
					StatFs stats = new StatFs(path);
					long blockSizeCount = stats.getBlockSizeLong() * stats.getBlockCountLong();
					long blockSizeAvail = stats.getBlockSizeLong() * stats.getAvailableBlocksLong();
					// Example: a 64 GB volume gives 6.4 GB, capped to 15 MB. If only 10 MB is
					// free, the size becomes 5 MB.
					long minuend = Math.min((long) (blockSizeCount * 0.1F), 15 * 1024 * 1024);
					size = (minuend > blockSizeAvail ? (blockSizeAvail / 2) : minuend);
				}
				catch (IllegalArgumentException e) {
					
				}
			}

			// The cache is built only on first call; later calls return the same instance.
			value = new DiskLruCache(appCacheDir, size);
		}

		return (DiskLruCache) value;
	}

	/**
	 * Returns the Drawable of the attribute at the index, loading it from the referenced
	 * resource when the attribute has one.
	 */
	public final Drawable getDrawable(int index) {
		TypedArray array = (TypedArray) value;
		if (array.hasValue(index)) {
			int resId = array.getResourceId(index, 0);
			// Unlike getCachedDrawable, this falls back to the TypedArray value when the attribute
			// holds no reference.
			if (resId != 0) {
				return ThemedResources.getDrawable((Context) context, resId);
			}
		}

		return array.getDrawable(index);
	}

	@Override
	public final Object newInstance() {
		try {
			return ((InstanceAllocator) context).allocate((Class) value);
		}
		catch (Exception e) {
			throw new RuntimeException("Unable to invoke no-args constructor for " + (Type) this.extra + ". "
						+ "Registering an InstanceCreator with Gson for this type may fix this problem.", e);
		}
	}

	/**
	 * Returns the Drawable of the resource referenced by the attribute at the index, or null
	 * if the attribute references none.
	 */
	public final Drawable getCachedDrawable(int index) {
		if (((TypedArray) value).hasValue(index)) {
			int resId = ((TypedArray) value).getResourceId(index, 0);
			if (resId != 0) {
				DrawableManager rm = DrawableManager.get();
				Context c = (Context) context;
				Drawable drawable;
				// Lookups are serialized on the shared DrawableManager.
				synchronized (rm) {
					drawable = rm.manager.getDrawable(c, resId, true);
				}
				return drawable;
			}
		}

		return null;
	}

	/**
	 * Loads the font referenced by the attribute at the index, or returns null if there is
	 * none or the context is restricted.
	 */
	public final Typeface getFont(int index, int style, TextFontCallback callback) {
		int resId = ((TypedArray) value).getResourceId(index, 0);
		if (resId != 0) {
			// One TypedValue is created lazily and reused for every later font lookup on this
			// wrapper.
			if ((TypedValue) extra == null) {
				extra = new TypedValue();
			}

			Context ctx = (Context) context;
			TypedValue value = (TypedValue) extra;
			// A restricted context returns null without loading anything.
			if (!ctx.isRestricted()) {
				return FontCallback.loadFont(ctx, resId, value, style, callback, true, false);
			}
		}

		return null;
	}

	/**
	 * Returns the child of the held RecyclerView at the index.
	 */
	public final View getChildAt2(int index) {
		return ((RecyclerView) ((FontRequestHolder) context).value).getChildAt(index);
	}

	/**
	 * Returns the child count of the held RecyclerView.
	 */
	public final int getChildCount2() {
		return ((RecyclerView) ((FontRequestHolder) context).value).getChildCount();
	}

	/**
	 * Measures the widget through the measurer and applies the measured size and baseline.
	 * @return whether the measurer asked for another solver pass
	 */
	public final boolean measure(Measurer helper, Widget widget, boolean useCurrent) {
		// The Measure is shared across calls, so every input field is rewritten before the
		// measurer runs.
		Measure measure = (Measure) context;
		int[] dimensionBehavior = widget.dimensionBehaviors;
		int[] matchDefaults = widget.resolvedMatchDefaults;
		measure.horizontalBehavior = dimensionBehavior[0];
		measure.verticalBehavior = dimensionBehavior[1];
		measure.horizontalDimension = widget.getWidth();
		measure.verticalDimension = widget.getHeight();
		measure.measuredNeedsSolverPass = false;
		measure.useCurrentDimensions = useCurrent;
		boolean horizontalMatch = measure.horizontalBehavior == 3;
		boolean verticalMatch = measure.verticalBehavior == 3;
		boolean horizontalRatio = horizontalMatch && widget.dimensionRatio > 0.0f;
		boolean verticalRatio = verticalMatch && widget.dimensionRatio > 0.0f;
		// With a positive ratio and resolved default 4, the side is passed as behavior 1 instead
		// of 3.
		if (horizontalRatio && matchDefaults[0] == 4) {
			measure.horizontalBehavior = 1;
		}
		if (verticalRatio && matchDefaults[1] == 4) {
			measure.verticalBehavior = 1;
		}
		helper.measure(widget, measure);
		widget.setWidth(measure.measuredWidth);
		widget.setHeight(measure.measuredHeight);
		widget.hasBaseline = measure.measuredHasBaseline;
		widget.hasBaseline = (widget.baselineDistance = measure.measuredBaseline) > 0;
		// Resetting the flag keeps it from leaking into the next measurement.
		measure.useCurrentDimensions = false;
		return measure.measuredNeedsSolverPass;
	}

	/**
	 * Releases the ops back to the pool and clears the list.
	 */
	public final void recycleOps(ArrayList arg) {
		int size = arg.size();
		for (int i = 0; i < size; i++) {
			UpdateOp item = (UpdateOp) arg.get(i);
			item.getClass();
			// Each op goes back to the pool before the list is cleared, so no op stays both pooled
			// and listed.
			SparseMap pool = ((SparseMap) context);
			pool.release(item);
		}
		arg.clear();
	}

	/**
	 * Parses a face line ("f" followed by vertex, vertex/texture, vertex//normal or
	 * vertex/texture/normal groups) into zero-based indices. Lines with other than three
	 * groups go through the polygon conversion before being added.
	 * @param line - The line to be processed (i.e the raw String).
	 */
	public final void parseFace(String line) {
		Vector video = (Vector) extra;
		Vector audio = (Vector) value;
		Vector number = (Vector) context;

		// Runs of spaces split the line. A line with no group after "f" throws
		// ArrayIndexOutOfBoundsException.
		String[] tokens = line.split("[ ]+");
		int tokenCount = tokens.length;
		
		// Only tokens[1] picks the format, and every group is parsed as if it matched it. Negative
		// indices match no pattern, so such a line adds nothing.
		if (tokens[1].matches("[0-9]+")) {
			if (tokenCount == 4) {
				for (int i = 1; i < tokenCount; i++) {
					// OBJ indices are 1-based, so "f 1 2 3" adds 0, 1 and 2. Indices above 32767
					// make Short.valueOf throw NumberFormatException.
					number.add((short) (Short.valueOf(tokens[i]) - 1));
				}
			}
			else {
				Vector vector = new Vector();
				for (int i = 1; i < tokens.length; i++) {
					vector.add((short) (Short.valueOf(tokens[i]) - 1));
				}
				number.addAll(android.support.v4.media.session.a_2.P(vector));
			}
		}

		// matches() requires a whole-token match, so at most one branch runs. Texture indices go
		// to value and normals to extra.
		if (tokens[1].matches("[0-9]+/[0-9]+")) {
			if (tokenCount == 4) {
				for (int i = 1; i < tokenCount; i++) {
					number.add((short) (Short.valueOf(tokens[i].split("/")[0]) - 1));
					audio.add((short) (Short.valueOf(tokens[i].split("/")[1]) - 1));
				}	
			}
			else {
				Vector vector = new Vector();
				Vector b = new Vector();
				for (int i = 1; i < tokens.length; i++) {
					vector.add((short) (Short.valueOf(tokens[i].split("/")[0]) - 1));
					b.add((short) (Short.valueOf(tokens[i].split("/")[1]) - 1));
				}
				number.addAll(android.support.v4.media.session.a_2.P(vector));
				audio.addAll(android.support.v4.media.session.a_2.P(b));
			}
		}

		if (tokens[1].matches("[0-9]+//[0-9]+")) {
			if (tokenCount == 4) {
				for (int i = 1; i < tokenCount; i++) {
					number.add((short) (Short.valueOf(tokens[i].split("//")[0]) - 1));
					video.add((short) (Short.valueOf(tokens[i].split("//")[1]) - 1));
				}	
			}
			else {
				
				Vector vector = new Vector();
				Vector<Short> b = new Vector<Short>();
				for (int i = 1; i < tokens.length; i++) {
					vector.add((short) (Short.valueOf(tokens[i].split("//")[0]) - 1));
					b.add((short) (Short.valueOf(tokens[i].split("//")[1]) - 1));
				}
				number.addAll(android.support.v4.media.session.a_2.P(vector));
				video.addAll(android.support.v4.media.session.a_2.P(b));
			}
		}

		if (tokens[1].matches("[0-9]+/[0-9]+/[0-9]+")) {
			if (tokenCount == 4) {
				for (int i = 1; i < tokenCount; i++) {
					number.add((short) (Short.valueOf(tokens[i].split("/")[0]) - 1));
					audio.add((short) (Short.valueOf(tokens[i].split("/")[1]) - 1));
					video.add((short) (Short.valueOf(tokens[i].split("/")[2]) - 1));
				}
			}
			else {
				Vector vector = new Vector();
				Vector<Short> b = new Vector<Short>();
				Vector<Short> normals = new Vector<Short>();
				for (int i = 1; i < tokens.length; i++) {
					vector.add((short) (Short.valueOf(tokens[i].split("/")[0]) - 1));
					b.add((short) (Short.valueOf(tokens[i].split("/")[1]) - 1));
					normals.add((short) (Short.valueOf(tokens[i].split("/")[2]) - 1));
				}
				number.addAll(android.support.v4.media.session.a_2.P(vector));
				audio.addAll(android.support.v4.media.session.a_2.P(b));
				video.addAll(android.support.v4.media.session.a_2.P(normals));
			}
		}
	}

	/**
	 * Recycles the wrapped TypedArray.
	 */
	public final void recycleAttributes() {
		((TypedArray) value).recycle();
	}

	/**
	 * Sets the size with the minimum sizes cleared, then restores the minimum sizes and lays
	 * out the container.
	 */
	public final void setMeasuredSize(WidgetContainer view, int w, int h) {
		// Negative old minimums are restored as 0.
		int oldWidth = view.minWidth;
		int oldHeight = view.minHeight;
		view.minWidth = 0;
		view.minHeight = 0;

		view.setWidth(w);
		view.setHeight(h);

		// restore the previous minimum sizes, never below zero
		if (oldWidth < 0) {
			view.minWidth = 0;
		}
		else {
			view.minWidth = oldWidth;
		}

		if (oldHeight < 0) {
			view.minHeight = 0;
		}
		else {
			view.minHeight = oldHeight;
		}

		((WidgetContainer) extra).layout();
	}

	@Override
	public final String toString() {
		switch (type) {
			case 1:
				// Only the type built from a FontRequestHolder gets a custom string.
				return ((Button) extra).toString() + ", hidden list:" + ((ArrayList) value).size();
			default:
				return super.toString();
		}
	}
}
