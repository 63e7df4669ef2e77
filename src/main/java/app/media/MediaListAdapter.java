/*
 * Turns a list of MediaItem objects into list rows, each with a title, an icon or thumbnail, and
 * an info line of the form "duration · resolution · size". getView fills a row from what is
 * already cached in ThumbnailLoader; when a thumbnail or duration is missing, it starts a
 * ThumbnailTask that calls back onThumbnailReady with the row's ImageView. The ImageView's tag
 * holds the item URI, so the callback can find the matching item and rebuild the info line.
 * pendingTasks links each row view to its running task, so a recycled row cancels the task it
 * started for its earlier item.
 */
package app.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import se.meltafen.vrtv.R;

public final class MediaListAdapter extends ArrayAdapter<MediaItem> implements ThumbnailCallback {

    public final Context context;
    /**
     * Keyed by row view, not by position. getView replaces the entry whenever it starts a task for
     * a row, and removes and cancels it when that row is recycled.
     */
    public final HashMap<View, ThumbnailTask> pendingTasks = new HashMap<>();

    public MediaListAdapter(Context context, ArrayList<MediaItem> items) {
        super(context, 0, items);
        this.context = context;
        // Runs before any row is built, because getView looks up every file's MIME type through
        // MimeUtils.
        MimeUtils.init();
    }

    /**
     * Splits whole seconds into h:mm:ss, or m:ss when under an hour. For example, 3725000 ms gives
     * 3725 s, which is 1 h, 2 min and 5 s, so "1:02:05"; 65000 ms gives "1:05". Zero or a negative
     * value gives an empty string.
     */
    public static String formatDuration(long ms) {
        if (ms <= 0) return "";
        int totalSec = (int) (ms / 1000);
        int hours = totalSec / 3600;
        int minutes = (totalSec % 3600) / 60;
        int seconds = totalSec % 60;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    /**
     * Divides by 1024 until the value drops below 1024 or reaches GB, then prints one decimal. For
     * example, 1536 gives "1.5 KB", and 5 TB stays in GB as "5120.0 GB". Locale.US keeps the
     * decimal separator a dot on every device.
     */
    public static String formatSize(long bytes) {
        if (bytes <= 0) return "";
        String[] units = {"B", "KB", "MB", "GB"};
        int unit = 0;
        double size = bytes;
        while (size >= 1024 && unit < units.length - 1) { size /= 1024; unit++; }
        return String.format(Locale.US, "%.1f %s", size, units[unit]);
    }

    /** Get resolution string, trying MediaItem fields first, then runtime maps */
    public static String getResolution(MediaItem item, String mime) {
        int w = item.width, h = item.height;
        String uri = item.uri;

        // Fall back to runtime cache
        if (w <= 0 || h <= 0) {
            // The cache is read only when either stored dimension is missing, and then both width
            // and height come from it. A URI with no cache entry counts as 0, so the method
            // returns null.
            Integer cw = ((Map<String, Integer>) ThumbnailLoader.getInstance().widths).get(uri);
            w = cw != null ? cw : 0;
            Integer ch = ((Map<String, Integer>) ThumbnailLoader.getInstance().heights).get(uri);
            h = ch != null ? ch : 0;
        }

        if (w <= 0 || h <= 0) return null;

        // Video resolution: use standard labels
        if (mime != null && mime.startsWith("video")) {
            // Uses the longer edge so a portrait video gets the same label: 1080x1920 has a long
            // edge of 1920, which is at least 1900, so it gives "1080p". A video whose long edge
            // is under 700, such as 640x360, falls through to the pixel form "640x360".
            int longEdge = Math.max(w, h);
            if (longEdge >= 7000) return "8K";
            if (longEdge >= 3800) return "4K";
            if (longEdge >= 2500) return "1440p";
            if (longEdge >= 1900) return "1080p";
            if (longEdge >= 1280) return "720p";
            if (longEdge >= 700) return "480p";
        }

        // Otherwise: use actual pixel dimensions
        return w + "x" + h;
    }

    @Override
    public void onThumbnailReady(android.graphics.Bitmap bitmap, Object tag) {
        // The tag is the thumbnail ImageView that getView handed to ThumbnailTask; any other tag
        // is ignored.
        if (!(tag instanceof ImageView)) return;
        ImageView iv = (ImageView) tag;
        // getView sets this tag to the item URI before it starts the task.
        String uri = (String) iv.getTag();
        if (uri != null && bitmap != null) {
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setImageBitmap(bitmap);
            iv.setVisibility(View.VISIBLE);
        }
        // Update info line with resolution
        if (uri == null) return;
        // Climbs three parents from the icon to the row root. This depends on the media_item
        // layout nesting the icon exactly three levels deep; a different nesting makes the cast
        // fail or the lookup search the wrong view.
        View row = (View) iv.getParent().getParent().getParent();
        TextView infoView = (TextView) row.findViewById(R.id.mediarow_info);
        if (infoView == null) return;
        // Find the MediaItem to rebuild the info string
        for (int p = 0; p < getCount(); p++) {
            MediaItem item = getItem(p);
            if (item.uri != null && item.uri.equals(uri) && (item.length > 0 || item.width > 0)) {
                if (item.size > 0) {
                    StringBuilder sb = new StringBuilder();
                    // Here an item counts as video because it has a duration, not because of its
                    // MIME type. Passing "video" makes getResolution use labels such as 720p;
                    // passing null gives the pixel size.
                    boolean isVideo = item.length > 0;
                    if (isVideo) sb.append(formatDuration(item.length));
                    String res = getResolution(item, isVideo ? "video" : null);
                    if (res != null) {
                        if (sb.length() > 0) sb.append("  \u00b7  ");
                        sb.append(res);
                    }
                    if (sb.length() > 0) sb.append("  \u00b7  ");
                    sb.append(formatSize(item.size));
                    infoView.setText(sb.toString());
                }
                break;
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses convertView when given, resets the row's widgets, then branches: directories get
        // a fixed icon and return early; video and image rows use a cached thumbnail or start a
        // ThumbnailTask; audio rows get a fixed icon. The info line is built last.
        final MediaItem item = getItem(position);
        final Context ctx = this.context;
        final HashMap<View, ThumbnailTask> pending = this.pendingTasks;

        final View rowView;
        if (convertView == null) {
            rowView = LayoutInflater.from(ctx).inflate(R.layout.media_item, parent, false);
        } else {
            rowView = convertView;
            // The recycled row may still have a task running for the item it showed before; that
            // task is cancelled before the row is bound to a new item.
            ThumbnailTask oldTask = pending.remove(convertView);
            if (oldTask != null) {
                oldTask.cancel(true);
            }
        }

        final TextView titleView = (TextView) rowView.findViewById(R.id.mediarow_title);
        final ImageView thumb = (ImageView) rowView.findViewById(R.id.mediarow_icon);
        final TextView infoView = (TextView) rowView.findViewById(R.id.mediarow_info);
        final ImageView infoImg = (ImageView) rowView.findViewById(R.id.mediarow_infoimg);
        final String title = item.title;
        final String fileUri = item.uri;

        titleView.setText(title);

        // A recycled row still shows the previous item's thumbnail, video marker and info text, so
        // all three are cleared first.
        thumb.setVisibility(View.INVISIBLE);
        infoImg.setVisibility(View.GONE);
        if (infoView != null) infoView.setText("");

        // Handle directories
        if (item.type == MediaItem.DIRECTORY) {
            thumb.setVisibility(View.VISIBLE);
            thumb.setScaleType(ImageView.ScaleType.FIT_CENTER);
            if (item.local) {
                thumb.setImageResource(R.drawable.ic_menu_home_dark);
            } else {
                thumb.setImageResource(R.drawable.ic_menu_browser_dark);
            }
            return rowView;
        }

        final String mime = MimeUtils.getMimeType(fileUri);

        // With an unknown MIME type the icon stays hidden, but the size line is still built below.
        if (mime == null) {
            thumb.setVisibility(View.INVISIBLE);
        } else if (mime.startsWith("video") || mime.startsWith("image")) {
            Bitmap cached = ThumbnailLoader.getInstance().getCachedThumbnail(item, ctx);
            if (cached != null) {
                thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
                thumb.setImageBitmap(cached);
                thumb.setVisibility(View.VISIBLE);
                // Look up a cached duration
                boolean needsDuration = mime.startsWith("video") && item.length == 0;
                long newDur = 0;
                if (needsDuration) {
                    Long cachedDuration = ((Map<String, Long>) ThumbnailLoader.getInstance().durations).get(fileUri);
                    newDur = cachedDuration != null ? cachedDuration : 0;
                    item.length = newDur;
                    // If duration still 0, kick off the thumbnail task
                    if (newDur == 0) {
                        // The tag must be set before the task starts, because onThumbnailReady
                        // reads the URI from it.
                        thumb.setTag(fileUri);
                        ThumbnailTask task = new ThumbnailTask(item, thumb, this);
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object[]) new Void[0]);
                        pending.put(rowView, task);
                    }
                }
                // Image dimensions are requested only when both are 0, so getResolution has
                // something to show on a later bind.
                if (mime.startsWith("image") && item.width == 0 && item.height == 0) {
                    // Load image dimensions
                    ThumbnailLoader.getInstance().loadImageMetadata(item);
                }
            } else {
                // Shows a placeholder icon, then always starts a task to fetch the real thumbnail.
                if (mime.startsWith("video")) {
                    thumb.setImageResource(R.drawable.vid_tn);
                } else {
                    thumb.setImageResource(R.drawable.img_tn);
                }
                thumb.setScaleType(ImageView.ScaleType.FIT_CENTER);
                thumb.setVisibility(View.VISIBLE);
                thumb.setTag(fileUri);
                ThumbnailTask task = new ThumbnailTask(item, thumb, this);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object[]) new Void[0]);
                pending.put(rowView, task);
            }
            // Show the video indicator
            if (mime.startsWith("video")) {
                infoImg.setVisibility(View.VISIBLE);
            }
        } else if (mime.startsWith("audio")) {
            thumb.setImageResource(R.drawable.music_tn);
            thumb.setScaleType(ImageView.ScaleType.FIT_CENTER);
            thumb.setVisibility(View.VISIBLE);
        }

        // Same format as in onThumbnailReady. For example, a 65000 ms, 1920x1080 video of 1536
        // bytes gives "1:05  ·  1080p  ·  1.5 KB". With no size the line stays empty.
        if (item.size > 0) {
            StringBuilder sb = new StringBuilder();
            if (mime != null && mime.startsWith("video") && item.length > 0) {
                sb.append(formatDuration(item.length));
            }
            String res = getResolution(item, mime);
            if (res != null) {
                if (sb.length() > 0) sb.append("  \u00b7  ");
                sb.append(res);
            }
            if (sb.length() > 0) sb.append("  \u00b7  ");
            sb.append(formatSize(item.size));
            if (infoView != null) infoView.setText(sb.toString());
        }

        return rowView;
    }
}
