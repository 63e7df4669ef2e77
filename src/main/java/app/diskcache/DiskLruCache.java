package app.diskcache;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.LinkedHashMap;

import app.task.DispatchTask;

/**
 * Files under directory, one per key, held to maxSize bytes by dropping the least recently used
 * ones. The file "journal" records what happened to them, one line each: DIRTY key (an edit
 * began), CLEAN key length (it was committed), READ key, REMOVE key. The journal is read back when
 * the cache opens, so the entries outlive the process.
 */
public final class DiskLruCache {
	/** The directory of a cache that keeps nothing, for a missing cache directory. */
	public static final File disabledDirectory = new File("/dev/null");
	/** Serializes the opening of caches, so two never read and rewrite one journal at once. */
	public static final Object sharedLock = new Object();

	public final Object lock = new Object();
	/** In access order: the least recently used entry comes first. */
	public final LinkedHashMap<String, Entry> entries = new LinkedHashMap<>(16, 0.75f, true);
	public final File directory;
	public final long maxSize;
	/** Only the bytes are limited, not the count of entries. */
	public final int maxCount = Integer.MAX_VALUE;
	public final CacheExecutor cacheExecutor = new CacheExecutor(this);
	/** Bytes of the committed files. */
	public long size;

	public DiskLruCache(File directory, long maxSize) {
		this.directory = directory != null ? directory : disabledDirectory;
		this.maxSize = maxSize;
		if (this.directory != disabledDirectory) {
			synchronized (sharedLock) {
				this.directory.mkdirs();
				synchronized (lock) {
					readJournal();
					trimToSize();
				}
				rebuildJournal();
			}
		}
	}

	/** Keys name files, so they are limited to lower-case letters, digits, '_' and '-'. */
	public static void validateKey(String key) {
		if (!key.matches("[a-z0-9_-]{1,120}")) {
			throw new IllegalArgumentException("keys must match regex [a-z0-9_-]{1,120}: \"" + key + "\"");
		}
	}

	private void readJournal() {
		try (BufferedReader in = new BufferedReader(new FileReader(new File(directory, "journal")))) {
			for (String line; (line = in.readLine()) != null; ) {
				String[] parts = line.split(" ");
				if (parts.length < 2) {
					continue;
				}
				Entry entry = entries.get(parts[1]);
				if (parts[0].equals("CLEAN") && parts.length == 3) {
					if (entry == null) {
						entry = new Entry(directory, parts[1]);
						entry.cache = this;
						entries.put(parts[1], entry);
					}
					entry.readable = true;
					size -= entry.length;
					entry.length = Long.parseLong(parts[2]);
					size += entry.length;
				}
				else if (parts[0].equals("REMOVE") && entry != null) {
					entries.remove(parts[1]);
					size -= entry.length;
				}
				// DIRTY alone leaves things as they are: a CLEAN or REMOVE follows it unless the
				// process ended during the edit, and then the old file still holds. READ has
				// moved the entry to the recent end through get above.
			}
		}
		catch (FileNotFoundException e) {
			// A new cache.
		}
		catch (IOException | RuntimeException e) {
			// A damaged journal keeps the entries read up to the damage.
		}
		for (Iterator<Entry> it = entries.values().iterator(); it.hasNext(); ) {
			Entry entry = it.next();
			if (!entry.getCleanFile().exists()) {
				it.remove();
				size -= entry.length;
			}
		}
	}

	/**
	 * Writes the journal anew with one line per entry, least recently used first, and goes on
	 * appending to it. Runs on the cache's executor once the cache is open.
	 */
	public void rebuildJournal() {
		synchronized (lock) {
			try {
				if (cacheExecutor.writer != null) {
					cacheExecutor.writer.close();
				}
				File tmp = new File(directory, "journal.tmp");
				try (Writer out = new BufferedWriter(new FileWriter(tmp))) {
					for (Entry entry : entries.values()) {
						out.write(entry.readable ? "CLEAN " + entry.key + ' ' + entry.length + '\n' : "DIRTY " + entry.key + '\n');
					}
				}
				File journal = new File(directory, "journal");
				if (!tmp.renameTo(journal)) {
					throw new IOException("cannot replace " + journal);
				}
				cacheExecutor.writer = new BufferedWriter(new FileWriter(journal, true));
				cacheExecutor.writeCount = 0;
			}
			catch (IOException e) {
				// Without a journal the entries last as long as the process.
				cacheExecutor.writer = null;
			}
		}
	}

	/** Appends a journal line on the cache's executor. */
	public void record(String line) {
		cacheExecutor.executor.execute(new DispatchTask(cacheExecutor, line, 2, false));
	}

	/** Removes the least recently used entries until the files fit in maxSize; call under lock. */
	public void trimToSize() {
		for (Iterator<Entry> it = entries.values().iterator(); size > maxSize && it.hasNext(); ) {
			Entry entry = it.next();
			// An entry being written is left to its editor.
			if (entry.currentEditor != null) {
				continue;
			}
			it.remove();
			entry.getCleanFile().delete();
			size -= entry.length;
			record("REMOVE " + entry.key + '\n');
		}
	}
}
