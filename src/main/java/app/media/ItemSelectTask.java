/*
 * Background task that moves playback to the item next to a given one: action 0 steps forward with
 * offset 1, and any other action steps back with -1. The item arrives as the first element of a
 * MediaItem[] params array, and the task returns nothing.
 */
package app.media;

import android.os.AsyncTask;

import se.meltafen.vrtv.DisplayActivity;

public final class ItemSelectTask extends AsyncTask {
    public final int action;
    public final DisplayActivity activity;

    @Override
    public final Object doInBackground(Object[] params) {
        MediaItem item;
        DisplayActivity activity;
        switch(this.action) {
            case 0:
                // params must be a MediaItem[] with at least one element, or the cast or the index
                // throws.
                item = ((MediaItem[])params)[0];
                activity = this.activity;
                item = activity.mediaPlayer.getAdjacentItem(item, 1);
                // A null neighbour leaves the current media unchanged.
                if (item != null) {
                    // setMedia is called on the AsyncTask worker thread, not the UI thread.
                    activity.setMedia(item);
                }
                return null;
            default:
                item = ((MediaItem[])params)[0];
                activity = this.activity;
                item = activity.mediaPlayer.getAdjacentItem(item, -1);
                if (item != null) {
                    activity.setMedia(item);
                }
                return null;
        }
    }

    public ItemSelectTask(DisplayActivity activity, DisplayActivity owner, int action) {
        this.action = action;
        this.activity = activity;
    }

}
