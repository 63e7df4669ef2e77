package app.diskcache;

import java.io.Writer;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The journal writer of a DiskLruCache and the one thread that runs its writes in order
 * (DispatchTask kind 2) and its rewrites (FlushTask kind 1).
 */
public final class CacheExecutor {
	public final DiskLruCache cache;
	public final Executor executor = new ThreadPoolExecutor(0, 1, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	/** Appends to the journal; null when there is none. */
	public Writer writer;
	/** Lines written since the journal was last rewritten. */
	public int writeCount;

	public CacheExecutor(DiskLruCache cache) {
		this.cache = cache;
	}
}
