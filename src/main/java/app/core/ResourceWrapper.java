/*
 * A multi-role holder whose slots are cast per role, serving as a bitmap cache with memory and
 * disk layers and as a face-index parser. addBitmapToDiskCache stores into the LruCache, then
 * writes a JPEG through a disk Editor unless a readable clean file already exists.
 * getBitmapFromDiskCache reads only the disk layer, decoding from a Snapshot of the clean file.
 * Both obtain the disk cache through getDiskCache, which builds it lazily into the value slot.
 * parseFace appends zero-based indices to three caller-supplied Vectors.
 */
package app.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.util.LruCache;

import app.task.DispatchTask;

import app.diskcache.CacheExecutor;
import app.diskcache.DiskLruCache;
import app.diskcache.Editor;
import app.diskcache.Entry;
import app.diskcache.Snapshot;
import app.holder.FontRequestHolder;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * The three untyped slots mean different things per role. Type 5, the thumbnail cache, holds a
 * context, the DiskLruCache (made by getDiskCache) and the memory LruCache; parseFace reads vertex,
 * texture and normal index Vectors from context, value and extra. Each method casts the slots for
 * one layout only, so calling it on a wrapper of another shape fails with ClassCastException.
 */
public final class ResourceWrapper {
	/**
	 * toString's switch has only a default branch, so every type gives Object.toString.
	 */
	public final int type;

	public Object context;
	public Object value;
	public Object extra;

	public static ResourceWrapper sInstance;

	public ResourceWrapper(int type) {
		this.type = type;
	}

	/**
	 * Adds a Bitmap to both memory and disk cache.
	 */
	public final void addBitmapToDiskCache(String key, Bitmap bitmap) {
		((LruCache) extra).put(key, bitmap);
		DiskLruCache cache = getDiskCache();
		cache.getClass();

		DiskLruCache.validateKey(key);
		Entry entry;

		synchronized (cache.lock) {
			entry = (Entry) cache.entries.get(key);
		}

		boolean readable = false;

		// A readable entry whose clean file exists already has a disk copy, so only the memory put
		// is kept; an entry whose file is gone is rewritten.
		if (entry != null) {
			synchronized (entry) {
				readable = entry.readable;
			}

			if (readable && entry.getCleanFile().exists()) {
				return;
			}
		}

		FontRequestHolder holder = null;
		Editor editor = null;

		cache = getDiskCache();
		cache.getClass();

		DiskLruCache.validateKey(key);

		// A zero size or count, or the disabled directory, leaves the holder empty, so only the
		// memory copy is kept. getDiskCache builds a size-0 cache when it found no directory or
		// StatFs failed.
		if (cache.maxSize != 0 && cache.maxCount != 0) {
			if (!DiskLruCache.disabledDirectory.equals(cache.directory)) {
				Entry entry2;

				synchronized (cache.lock) {
					entry2 = (Entry) cache.entries.get(key);
				}

				// A new entry is registered under the lock before any edit starts.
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

					// A concurrent edit of the same key leaves the disk write to it; the memory
					// cache has the bitmap.
					if (editor2 != null) {
						return;
					}
				}

				CacheExecutor exec = cache.cacheExecutor;
				// A "DIRTY <key>" record is queued on the cache executor before the editor is
				// made.
				exec.executor.execute(new DispatchTask(exec, "DIRTY " + key + '\n', 2, false));

				// The editor is checked again under the cache lock; a different thread may have
				// claimed the entry since the first check, and that thread then does the write.
				synchronized (cache) {
					Editor editor2;

					synchronized (entry2) {
						editor2 = entry2.currentEditor;
					}

					if (editor2 != null) {
						return;
					}

					// A missing file triggers one mkdirs and one retry. If both tries fail, editor
					// stays null, so the holder built afterwards also carries null and nothing is
					// written.
					try {
						editor = new Editor(entry2, cache);
					}
					catch (FileNotFoundException e) {
						cache.directory.mkdirs();

						try {
							editor = new Editor(entry2, cache);
						}
						catch (FileNotFoundException e2) {
							holder = new FontRequestHolder(2, false);
							holder.value = null;
						}
					}

					// Publishing the editor on the entry makes later adds of the same key back
					// off.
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

		if (holder.value != null) {
			// The bitmap goes as a JPEG at quality 70 straight into the editor used as a stream.
			// Any exception is logged under tag "b" and swallowed, and the finally step abandons
			// the edit unless commit succeeded.
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 70, (OutputStream) holder.get());
				((Editor) holder.get()).commit();
			}
			catch (Exception e) {
				Log.e("b", "addBitmapToCache - " + e);
			}
			finally {
				((Editor) holder.get()).abortUnlessCommitted();
			}
		}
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

		// A missing entry, an unreadable entry or an IOException while opening the snapshot all
		// give a null holder, and the method returns null.
		if (entry != null) {
			boolean readable;

			synchronized (entry) {
				readable = entry.readable;
			}

			if (readable) {
				try {
					Snapshot snapshot = new Snapshot(entry.getCleanFile());
					// The entry is touched only once its snapshot has opened.
					entry.touch();
					holder = new FontRequestHolder(2, false);
					holder.value = snapshot;
				}
				catch (IOException e) {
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

		// An IOException from getFD is logged and null is returned. The snapshot is closed either
		// way, and errors from close are ignored.
		if (holder.value != null) {
			try {
				bitmap = BitmapFactory.decodeFileDescriptor(((Snapshot) holder.get()).getFD());
			}
			catch (IOException e) {
				Log.e("b", "getBitmapFromDiskCache - " + e);
			}
			finally {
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
	 * Returns the bitmap disk cache, creating it on first use.
	 */
	public final DiskLruCache getDiskCache() {
		// The value slot holds the disk cache; it is built once and every later call returns that
		// same instance.
		if (value == null) {
			Context context = (Context) this.context;
			File appCacheDir = null;

			// The external cache directory is preferred while storage is mounted, and a
			// NullPointerException there falls back to the internal cache directory.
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

			long size = 0;

			// size stays 0 if no directory exists or can be made, or if StatFs rejects the path.
			if (appCacheDir != null && (appCacheDir.exists() || appCacheDir.mkdir())) {
				// a tenth of the volume, at most 15 MB, and half the free space if less is free
				try {
					String path = appCacheDir.getPath();
					StatFs stats = new StatFs(path);
					long blockSizeCount = stats.getBlockSizeLong() * stats.getBlockCountLong();
					long blockSizeAvail = stats.getBlockSizeLong() * stats.getAvailableBlocksLong();
					// Example: on a 64 GB volume a tenth is far above the 15728640-byte cap; with
					// 10485760 bytes free, less than the cap, the size becomes 5242880.
					long minuend = Math.min((long) (blockSizeCount * 0.1F), 15 * 1024 * 1024);
					size = (minuend > blockSizeAvail ? (blockSizeAvail / 2) : minuend);
				}
				catch (IllegalArgumentException e) {
					
				}
			}

			// The cache is built even when appCacheDir is null, in which case size is 0.
			value = new DiskLruCache(appCacheDir, size);
		}

		return (DiskLruCache) value;
	}

	/**
	 * Parses a face line ("f" followed by vertex, vertex/texture, vertex//normal or
	 * vertex/texture/normal groups) into zero-based indices. Lines with other than three
	 * groups go through the polygon conversion before being added.
	 * @param line - The line to be processed (i.e the raw String).
	 */
	public final void parseFace(String line) {
		Vector normalIndices = (Vector) extra;
		Vector textureIndices = (Vector) value;
		Vector vertexIndices = (Vector) context;

		// tokens[0] is the "f" keyword, so a token count of 4 means three index groups.
		String[] tokens = line.split("[ ]+");
		int tokenCount = tokens.length;
		
		// String.matches needs the whole token to match, so for a given first group exactly one
		// pattern applies. Example: "f 1/2 3/4 5/6" matches only the second pattern, adding
		// vertices 0, 2, 4 and textures 1, 3, 5. The other groups are assumed to have the same
		// shape as the first.
		if (tokens[1].matches("[0-9]+")) {
			if (tokenCount == 4) {
				for (int i = 1; i < tokenCount; i++) {
					// Short.valueOf throws NumberFormatException for an index above 32767.
					vertexIndices.add((short) (Short.valueOf(tokens[i]) - 1));
				}
			}
			else {
				Vector vector = new Vector();
				for (int i = 1; i < tokens.length; i++) {
					vector.add((short) (Short.valueOf(tokens[i]) - 1));
				}
				// With any count other than three, the indices are collected into one Vector and
				// whatever AppHelpers.triangulate returns for it is appended.
				vertexIndices.addAll(android.support.v4.media.session.AppHelpers.triangulate(vector));
			}
		}

		if (tokens[1].matches("[0-9]+/[0-9]+")) {
			if (tokenCount == 4) {
				for (int i = 1; i < tokenCount; i++) {
					vertexIndices.add((short) (Short.valueOf(tokens[i].split("/")[0]) - 1));
					textureIndices.add((short) (Short.valueOf(tokens[i].split("/")[1]) - 1));
				}	
			}
			else {
				Vector vector = new Vector();
				Vector b = new Vector();
				for (int i = 1; i < tokens.length; i++) {
					vector.add((short) (Short.valueOf(tokens[i].split("/")[0]) - 1));
					b.add((short) (Short.valueOf(tokens[i].split("/")[1]) - 1));
				}
				vertexIndices.addAll(android.support.v4.media.session.AppHelpers.triangulate(vector));
				textureIndices.addAll(android.support.v4.media.session.AppHelpers.triangulate(b));
			}
		}

		// In vertex//normal groups the texture Vector is left untouched.
		if (tokens[1].matches("[0-9]+//[0-9]+")) {
			if (tokenCount == 4) {
				for (int i = 1; i < tokenCount; i++) {
					vertexIndices.add((short) (Short.valueOf(tokens[i].split("//")[0]) - 1));
					normalIndices.add((short) (Short.valueOf(tokens[i].split("//")[1]) - 1));
				}	
			}
			else {
				
				Vector vector = new Vector();
				Vector<Short> b = new Vector<Short>();
				for (int i = 1; i < tokens.length; i++) {
					vector.add((short) (Short.valueOf(tokens[i].split("//")[0]) - 1));
					b.add((short) (Short.valueOf(tokens[i].split("//")[1]) - 1));
				}
				vertexIndices.addAll(android.support.v4.media.session.AppHelpers.triangulate(vector));
				normalIndices.addAll(android.support.v4.media.session.AppHelpers.triangulate(b));
			}
		}

		// Each group carries vertex, texture and normal, so all three Vectors grow by the same
		// amount.
		if (tokens[1].matches("[0-9]+/[0-9]+/[0-9]+")) {
			if (tokenCount == 4) {
				for (int i = 1; i < tokenCount; i++) {
					vertexIndices.add((short) (Short.valueOf(tokens[i].split("/")[0]) - 1));
					textureIndices.add((short) (Short.valueOf(tokens[i].split("/")[1]) - 1));
					normalIndices.add((short) (Short.valueOf(tokens[i].split("/")[2]) - 1));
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
				vertexIndices.addAll(android.support.v4.media.session.AppHelpers.triangulate(vector));
				textureIndices.addAll(android.support.v4.media.session.AppHelpers.triangulate(b));
				normalIndices.addAll(android.support.v4.media.session.AppHelpers.triangulate(normals));
			}
		}
	}

	@Override
	public final String toString() {
		switch (type) {
			default:
				return super.toString();
		}
	}
}
