package app.diskcache;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes a new value of an entry into its dirty file; commit() makes it the entry's readable file.
 * The constructor throws FileNotFoundException when the cache directory is gone.
 */
public final class Editor extends FileOutputStream {
	public final Entry entry;
	public boolean committed;

	public Editor(Entry entry, DiskLruCache cache) throws FileNotFoundException {
		super(entry.getDirtyFile());
		this.entry = entry;
		entry.cache = cache;
	}

	/** Publishes the written file, journals it and drops the oldest entries past the size. */
	public void commit() throws IOException {
		DiskLruCache cache = entry.cache;
		close();
		File clean = entry.getCleanFile();
		if (!entry.getDirtyFile().renameTo(clean)) {
			throw new IOException("cannot replace " + clean);
		}
		synchronized (cache.lock) {
			synchronized (entry) {
				cache.size += clean.length() - entry.length;
				entry.length = clean.length();
				entry.readable = true;
				entry.currentEditor = null;
			}
			committed = true;
			cache.record("CLEAN " + entry.key + ' ' + entry.length + '\n');
			cache.trimToSize();
		}
	}

	/** After a failed edit: drops the partial file, and the entry when it held no value before. */
	public void abortUnlessCommitted() {
		if (committed) {
			return;
		}
		try {
			close();
		}
		catch (IOException e) {
		}
		entry.getDirtyFile().delete();
		DiskLruCache cache = entry.cache;
		synchronized (cache.lock) {
			synchronized (entry) {
				entry.currentEditor = null;
			}
			if (!entry.readable) {
				cache.entries.remove(entry.key);
				cache.record("REMOVE " + entry.key + '\n');
			}
		}
	}
}
