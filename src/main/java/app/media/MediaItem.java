/*
 * Describes one browsable media entry, such as a file or a directory, with its URI, title, type,
 * local flag, playback state and a link to its parent entry. An item can be built empty, from
 * explicit values, as a copy of another item, or from a libvlc IMedia. Sorting puts directories
 * before all other types and then orders by title, ignoring case. Equality looks only at uri,
 * title and type.
 */
package app.media;

import java.io.Serializable;

import org.videolan.libvlc.interfaces.IMedia;

public final class MediaItem implements Comparable, Serializable {
    public String uri, title;
    public boolean local;

    public boolean played;
    public MediaItem parent;
    public long position;
    public long length;
    public int width;
    public int height;
    public int type;
    public long size;

    public MediaItem() {
    }

    public MediaItem(String uri, String title, int type, boolean local, MediaItem parent) {
        this.uri = uri;
        this.title = title;
        this.type = type;
        this.local = local;

        this.played = false;

        this.parent = parent;
    }
    
    /**
     * Shallow copy: parent is shared with the source, and size is not copied, so it stays 0.
     */
    public MediaItem(MediaItem copyFrom) {
        this.uri = copyFrom.uri;
        this.title = copyFrom.title;
        this.local = copyFrom.local;

        this.type = copyFrom.type;
        this.played = copyFrom.played;
        this.parent = copyFrom.parent;
        this.position = copyFrom.position;
        this.length = copyFrom.length;
        this.width = copyFrom.width;
        this.height = copyFrom.height;
    }
    
    /**
     * The title comes from the media's Title metadata; local is always true and parent stays null.
     */
    public MediaItem(IMedia libvlcMedia) {
        this.uri = libvlcMedia.getUri().toString();
        this.title = libvlcMedia.getMeta(IMedia.Meta.Title);
        this.type = libvlcMedia.getType();
        this.local = true;

        this.played = false;
    }

    @Override
    public int compareTo(Object another) {
        // Throws ClassCastException when another is not a MediaItem.
        MediaItem anotherItem = (MediaItem) another;
        if(this.type == MediaItem.DIRECTORY && anotherItem.type != MediaItem.DIRECTORY) return -1;
        if(this.type != MediaItem.DIRECTORY && anotherItem.type == MediaItem.DIRECTORY) return 1;
        // Example: a directory titled "b" sorts before a file titled "A", because the type check
        // returns -1 first; two files "beta" and "Alpha" compare as "beta" against "alpha", so the
        // result is positive.
        return this.title.toLowerCase().compareTo(anotherItem.title.toLowerCase());
    }

    public static final int DIRECTORY = 2;

    @Override
    public boolean equals(Object o) {
        String uris = uri;
        if(o == null || !(o instanceof MediaItem)) return false;
        MediaItem cmpItem = (MediaItem)o;

        // Two null uris, or two null titles, count as equal; position, played, parent and size
        // play no part.
        if(((cmpItem.uri == null && uris == null) || (cmpItem.uri != null && cmpItem.uri.equals(uris))) && (cmpItem.title == null && title == null || cmpItem.title != null && cmpItem.title.equals(title)) && cmpItem.type == type)
            return true;

        return false;
    }
}
