package app.tasks;

import app.diskcache.CacheExecutor;

/** Runs one of several small jobs, chosen by {@code kind}, like app.task.DispatchTask. */
public final class FlushTask implements Runnable {
    /** Selects the job in run(): 1 rewrites a disk cache's journal; any other does nothing. */
    public final int kind;
    public final Object target;

    public FlushTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 1:
                // The journal has grown by more than 1000 lines since it was last written, so it is
                // written anew with one line per entry.
                ((CacheExecutor) target).cache.rebuildJournal();
                break;
            default:
                break;
        }
    }
}
