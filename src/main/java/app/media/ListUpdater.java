/*
 * Adds or removes one media item in the fragment's mediaItems collection as a Runnable, like
 * AdapterUpdater but acting on the backing collection.
 */
package app.media;

public final class ListUpdater implements Runnable {
    // action 0 adds the item to the list, any other value removes it
    public final int action;
    public final BrowserFragment fragment;
    public final MediaItem item;

    public ListUpdater(BrowserFragment fragment, MediaItem item, int action) {
        this.action = action;
        this.fragment = fragment;
        this.item = item;
    }

    @Override
    public void run() {
        switch (action) {
            case 0:
                // Adds without first checking whether the item is already present.
                fragment.mediaItems.add(item);
                break;
            default:
                fragment.mediaItems.remove(item);
                break;
        }
    }
}
