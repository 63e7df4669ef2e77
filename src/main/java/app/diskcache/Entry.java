package app.diskcache;

import java.io.File;

/** One key of a DiskLruCache: its file, whether it holds a committed value and who edits it. */
public final class Entry {
	public final File directory;
	public final String key;
	/** True once a value was committed. */
	public boolean readable;
	/** The edit in progress, or null. */
	public Editor currentEditor;
	/** Bytes of the committed file. */
	public long length;
	/** The cache that journals this entry: set when it is read from the journal or edited. */
	public DiskLruCache cache;

	public Entry(File directory, String key) {
		this.directory = directory;
		this.key = key;
	}

	public File getCleanFile() {
		return new File(directory, key);
	}

	public File getDirtyFile() {
		return new File(directory, key + ".tmp");
	}

	/** Records a read, so the entry counts as recently used after a restart too. */
	public void touch() {
		cache.record("READ " + key + '\n');
	}
}
