/*
 * Applies one add or remove of a media item to the browser fragment's list adapter, packaged as a
 * Runnable so the change happens on whichever thread runs it; MediaBrowserListener posts it to the
 * UI thread.
 */
package app.media;

import android.widget.ArrayAdapter;

public final class AdapterUpdater implements Runnable {
    // action 0 adds the item to the adapter, any other value removes it
    public final int action;
    public final MediaBrowserListener listener;
    public final MediaItem item;

    public AdapterUpdater(MediaBrowserListener listener, MediaItem item, int action) {
        this.action = action;
        this.listener = listener;
        this.item = item;
    }

    @Override
    public void run() {
        switch (action) {
            case 0:
                {
                    ArrayAdapter adapter = listener.fragment.adapter;
                    // The adapter may not exist yet or any longer, in which case the change is
                    // dropped rather than queued.
                    if (adapter != null) {
                        // getPosition matches by equals, so an item already shown is not added a
                        // second time.
                        if (adapter.getPosition(item) == -1) {
                            listener.fragment.adapter.add(item);
                        }
                    }
                    break;
                }
            default:
                {
                    ArrayAdapter adapter = listener.fragment.adapter;
                    if (adapter != null) {
                        // Removing only when present makes a remove for an item that was never
                        // shown a no-op.
                        if (adapter.getPosition(item) != -1) {
                            listener.fragment.adapter.remove(item);
                        }
                    }
                    break;
                }
        }

    }
}
