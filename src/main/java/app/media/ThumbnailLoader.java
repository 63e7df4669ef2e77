/*
 * Produces 512-pixel-wide thumbnails for image and video items and fills in their width, height
 * and duration, keeping those in per-path maps so later MediaItem objects for the same path get
 * them without opening the file again. getThumbnail tries an in-memory LRU cache, then a disk
 * cache, and only then decodes: images are sampled, rotated by EXIF orientation and scaled, and
 * videos give a frame near 5% of their length, scaled and trimmed of dark borders. loadModelData
 * instead decompresses a gzip stream and rebuilds triangle and texture coordinate arrays from
 * bit-packed index deltas.
 */
package app.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Log;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

import app.core.ResourceWrapper;
import app.io.ByteReader;

import se.meltafen.vrtv.R;
import se.meltafen.vrtv.VRTVApplication;

/**
 * One class serving two roles: thumbnails with their media metadata (getInstance) and the mesh
 * reader (loadModelData). The four Object slots are cast to different types in each method, so a
 * method works only on an instance whose slots were filled for its role; any other instance fails
 * with ClassCastException.
 */
public final class ThumbnailLoader {

    public static ThumbnailLoader instance;

    // What these slots hold depends on how the instance was created and which methods use it.
    public Object thumbnailCache;
    public Object durations;
    public Object widths;
    public Object heights;

    /**
     * loadModelData needs heights holding an InputStream, widths null, and thumbnailCache and
     * durations holding ArrayLists before its first call.
     */
    public ThumbnailLoader() {}

    public static ThumbnailLoader getInstance() {
        if (instance == null) {
            // In the thumbnail role durations maps path to milliseconds and widths and heights map
            // path to pixels; thumbnailCache stays null until getThumbnail or getCachedThumbnail
            // builds it.
            ThumbnailLoader loader = new ThumbnailLoader();
            loader.durations = new ConcurrentHashMap<String, Long>();
            loader.widths = new ConcurrentHashMap<String, Integer>();
            loader.heights = new ConcurrentHashMap<String, Integer>();
            instance = loader;
        }
        return instance;
    }

    /**
     * Reads only the image header, so no pixels are allocated. Skipped when the item already has
     * a positive width.
     */
    public void loadImageMetadata(MediaItem item) {
        ConcurrentHashMap<String, Integer> cache = (ConcurrentHashMap<String, Integer>) widths;
        // An item that already has a width is left as it is, even if its height is unset.
        if (item.width > 0) return;

        String path = item.uri;
        // A path already in the cache gives this item the cached size.
        if (path != null && !cache.containsKey(path)) {
            // Only image MIME types are probed; other files leave the item and the maps untouched.
            String mime = MimeUtils.getMimeType(path);
            if (mime != null && mime.startsWith("image")) {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(filePath(path), opts);
                // A header that cannot be read leaves no positive size, so nothing is stored and a
                // later call probes the file again.
                if (opts.outWidth > 0 && opts.outHeight > 0) {
                    item.width = opts.outWidth;
                    item.height = opts.outHeight;
                    cache.put(path, opts.outWidth);
                    ((ConcurrentHashMap<String, Integer>) heights).put(path, opts.outHeight);
                }
            }
        } else if (path != null) {
            // The width map is also filled by loadVideoMetadata and getThumbnail, so a video path
            // cached there gets its size copied here too.
            item.width = cache.get(path);
            item.height = ((ConcurrentHashMap<String, Integer>) heights).get(path);
        }
    }

    public void loadVideoMetadata(MediaItem item) {
        ConcurrentHashMap<String, Long> cache = (ConcurrentHashMap<String, Long>) durations;
        // Returns early only when both duration and width are already set.
        if (item.length > 0 && item.width > 0) return;

        String path = item.uri;
        // Presence in the duration map decides between probing and copying, so a video without
        // duration metadata is probed on every call.
        if (path != null && !cache.containsKey(path)) {
            String mime = MimeUtils.getMimeType(path);
            if (mime != null && mime.startsWith("video")) {
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                try {
                    mmr.setDataSource(filePath(path));

                    String dur = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    if (dur != null) {
                        // A non-numeric duration throws into the catch below, which also skips
                        // reading the size.
                        long d = Long.parseLong(dur);
                        item.length = d;
                        cache.put(path, d);
                    }

                    String wStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                    String hStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                    if (wStr != null && hStr != null) {
                        item.width = Integer.parseInt(wStr);
                        item.height = Integer.parseInt(hStr);
                        ((ConcurrentHashMap<String, Integer>) widths).put(path, item.width);
                        ((ConcurrentHashMap<String, Integer>) heights).put(path, item.height);
                    }
                } catch (Exception ignored) {
                } finally {
                    // The retriever is released on every path, including after a swallowed
                    // exception.
                    try { mmr.release(); } catch (Exception ignored) {}
                }
            }
        } else if (path != null) {
            // the cached duration; loadImageMetadata copies the cached size
            item.length = cache.get(path);
        }
    }

    /**
     * Synchronized on the instance, so concurrent callers do one lookup or decode at a time.
     * Returns null for a null item or URI, an unknown MIME type, a type that is neither image nor
     * video, or an image that fails to decode.
     */
    public synchronized Bitmap getThumbnail(MediaItem item, Context ctx) {
        if (item == null || item.uri == null) return null;

        // Lazy init of the thumbnail cache
        if (thumbnailCache == null) {
            ResourceWrapper wrapper = new ResourceWrapper(5);
            wrapper.context = ctx;
            // With LruCache's default sizeOf each entry counts as one, so the in-memory layer
            // holds up to 30 bitmaps.
            wrapper.extra = new LruCache(30);
            thumbnailCache = wrapper;
        }

        // The key is the URI's hashCode in hex plus the 512 target width, the same key
        // getCachedThumbnail builds.
        String key = Integer.toHexString(item.uri.hashCode()) + "_512";

        // 1. Check in-memory LRU cache
        Bitmap bmp = (Bitmap) ((LruCache) ((ResourceWrapper) thumbnailCache).extra).get(key);
        if (bmp != null) {
            // Still fill in metadata that may be missing
            loadVideoMetadata(item);
            loadImageMetadata(item);
            return bmp;
        }

        // 2. Check disk cache
        bmp = ((ResourceWrapper) thumbnailCache).getBitmapFromDiskCache(key);
        if (bmp != null) {
            loadVideoMetadata(item);
            loadImageMetadata(item);
            return bmp;
        }

        // 3. Generate thumbnail
        String mime = MimeUtils.getMimeType(item.uri);
        if (mime == null) return null;

        String file = filePath(item.uri);
        if (mime.startsWith("image")) {
            // The EXIF rotations map to their degrees. Every other value, and
            // an unreadable header, gives 0.
            int rotation = 0;
            try {
                ExifInterface exif = new ExifInterface(file);
                int orient = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                if (orient == ExifInterface.ORIENTATION_ROTATE_90) rotation = 90;
                else if (orient == ExifInterface.ORIENTATION_ROTATE_180) rotation = 180;
                else if (orient == ExifInterface.ORIENTATION_ROTATE_270) rotation = 270;
            } catch (IOException ignored) {}

            // Get dimensions
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file, opts);
            // Unlike loadImageMetadata, these bounds are stored even when they are not positive.
            item.width = opts.outWidth;
            item.height = opts.outHeight;
            ((ConcurrentHashMap<String, Integer>) widths).put(item.uri, opts.outWidth);
            ((ConcurrentHashMap<String, Integer>) heights).put(item.uri, opts.outHeight);

            // Decode with sampling
            opts.inSampleSize = Integer.highestOneBit(Math.max(1, opts.outWidth / 512));
            opts.inJustDecodeBounds = false;
            bmp = BitmapFactory.decodeFile(file, opts);
            bmp = rotateAndResize(bmp, rotation);
        }
        else if (mime.startsWith("video")) {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            try {
                mmr.setDataSource(file);

                String dur = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (dur != null) {
                    // Parse errors are caught here locally, so a bad duration still lets size and
                    // frame extraction run.
                    try {
                        long d = Long.parseLong(dur);
                        item.length = d;
                        ((ConcurrentHashMap<String, Long>) durations).put(item.uri, d);
                    } catch (NumberFormatException ignored) {}
                }

                String wStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                String hStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                if (wStr != null && hStr != null) {
                    try {
                        item.width = Integer.parseInt(wStr);
                        item.height = Integer.parseInt(hStr);
                        ((ConcurrentHashMap<String, Integer>) widths).put(item.uri, item.width);
                        ((ConcurrentHashMap<String, Integer>) heights).put(item.uri, item.height);
                    } catch (NumberFormatException ignored) {}
                }

                // Frame time in microseconds from a duration in milliseconds: 60000 ms gives 3000
                // ms, so 3,000,000 µs; 10000 ms gives 500,000 µs, raised to the 1 s minimum. With
                // no known duration the frame at 1 ms is used.
                long frameTime = 1000L; // microseconds
                if (item.length > 0) {
                    frameTime = (item.length * 5 / 100) * 1000; // 5%
                    frameTime = Math.max(frameTime, 1000000L); // min 1s
                }

                // OPTION_CLOSEST_SYNC takes the sync frame nearest that time, which may lie before
                // or after it.
                bmp = mmr.getFrameAtTime(frameTime, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                if (bmp != null) {
                    // Resize
                    int w = 512, h = (int) ((float)(512 * bmp.getHeight()) / bmp.getWidth());
                    Bitmap scaled = Bitmap.createScaledBitmap(bmp, w, h, true);
                    if (bmp != scaled) bmp.recycle();
                    bmp = cropBlackBorders(scaled);
                } else {
                    // Fallback to default image
                    bmp = BitmapFactory.decodeResource(VRTVApplication.context.getResources(), R.drawable.sample_720);
                }
            } catch (Exception e) {
                Log.e("VRTV", "Thumbnail error: " + e.getMessage());
                // Any failure while probing or extracting yields the bundled sample_720 drawable,
                // which is then written to the disk cache under this item's key like a real
                // thumbnail.
                bmp = BitmapFactory.decodeResource(VRTVApplication.context.getResources(), R.drawable.sample_720);
            } finally {
                try { mmr.release(); } catch (Exception ignored) {}
            }
        }

        if (bmp != null) {
            ((ResourceWrapper) thumbnailCache).addBitmapToDiskCache(key, bmp);
        }
        return bmp;
    }

    /**
     * The path of a file: URI, as ExifInterface, BitmapFactory and MediaMetadataRetriever take it;
     * another location as it is.
     */
    static String filePath(String location) {
        return location.startsWith("file:") ? Uri.parse(location).getPath() : location;
    }

    /**
     * Trims rows and columns whose sampled pixels are mostly near-black, scanning inward from each
     * edge; columns are tested only between the top and bottom rows found first. Returns src when
     * nothing is trimmed or its pixels cannot be read, otherwise a new bitmap, and then recycles
     * src.
     */
    public static Bitmap cropBlackBorders(Bitmap src) {
        if (src == null) return null;
        int w = src.getWidth(), h = src.getHeight();
        if (w < 2 || h < 2) return src;

        int[] pixels = new int[w * h];
        try {
            src.getPixels(pixels, 0, w, 0, 0, w, h);
        } catch (IllegalArgumentException e) {
            return src;
        }

        // Find top/bottom non-black rows
        int top = 0, bottom = h - 1;
        for (int y = 0; y < h; y++) {
            // If every row is dark, top stays 0 and the bottom loop finds nothing, so the full
            // height is kept.
            if (!isRowMostlyDark(pixels, y, w, w)) {
                top = y;
                break;
            }
        }
        for (int y = h - 1; y > top; y--) {
            if (!isRowMostlyDark(pixels, y, w, w)) {
                bottom = y;
                break;
            }
        }

        // Find left/right non-black columns (only within vertical range)
        int left = 0, right = w - 1;
        for (int x = 0; x < w; x++) {
            if (!isColumnMostlyDark(x, w, top, bottom, pixels)) {
                left = x;
                break;
            }
        }
        for (int x = w - 1; x > left; x--) {
            if (!isColumnMostlyDark(x, w, top, bottom, pixels)) {
                right = x;
                break;
            }
        }

        int nw = right - left + 1;
        int nh = bottom - top + 1;

        if (nw <= 0 || nh <= 0 || (nw >= w && nh >= h)) {
            return src;
        }

        Bitmap cropped = Bitmap.createBitmap(src, left, top, nw, nh);
        // createBitmap can return src itself, so only a distinct result allows recycling.
        if (cropped != src) src.recycle();
        return cropped;
    }

    /**
     * Samples row y at a step of sampleCount/8 and calls it dark when more than half of samples/2
     * is exceeded, a pixel counting as dark when red, green and blue are all below 24; alpha is
     * ignored. With w 512: step 64, x = 0 to 448, 8 samples, at least 5 must be dark.
     */
    public static boolean isRowMostlyDark(int[] pixels, int y, int w, int sampleCount) {
        final int THRESHOLD = 24;
        int darkCount = 0;
        int samples = Math.min(sampleCount, 8);
        int step = Math.max(1, sampleCount / samples);
        int darkNeeded = samples / 2;
        for (int x = 0; x < sampleCount; x += step) {
            int p = pixels[y * w + x];
            int r = (p >> 16) & 0xFF, g = (p >> 8) & 0xFF, b = p & 0xFF;
            if (r < THRESHOLD && g < THRESHOLD && b < THRESHOLD) {
                darkCount++;
            }
        }
        return darkCount > darkNeeded;
    }

    /**
     * Same test down column x from top to bottom inclusive, with the step taken from bottom - top:
     * rows 0 to 287 give step 35 and 9 samples at 0, 35, …, 280, of which more than 4 must be
     * dark.
     */
    public static boolean isColumnMostlyDark(int x, int w, int top, int bottom, int[] pixels) {
        final int THRESHOLD = 24;
        int darkCount = 0;
        int sampleSize = bottom - top;
        int samples = Math.min(sampleSize, 8);
        int step = Math.max(1, sampleSize / samples);
        int darkNeeded = samples / 2;
        for (int y = top; y <= bottom; y += step) {
            int p = pixels[y * w + x];
            int r = (p >> 16) & 0xFF, g = (p >> 8) & 0xFF, b = p & 0xFF;
            if (r < THRESHOLD && g < THRESHOLD && b < THRESHOLD) {
                darkCount++;
            }
        }
        return darkCount > darkNeeded;
    }

    /**
     * Rotates by the given degrees and scales so that an unrotated bitmap becomes 512 pixels wide
     * with its aspect kept: 2000x1500 gives scaleFactor 0.256 and 512x384. The source is recycled
     * whenever a new bitmap is returned, so callers must not use it afterwards.
     */
    public static synchronized Bitmap rotateAndResize(Bitmap src, int rotation) {
        if (src == null) return null;

        float scaleFactor = (float) 512 / src.getWidth();
        int newH = (int) (src.getHeight() * scaleFactor);

        synchronized (ThumbnailLoader.class) {
            int w = src.getWidth(), h = src.getHeight();
            Matrix m = new Matrix();
            m.postRotate(rotation);
            m.postScale((float) 512 / w, (float) newH / h);
            Bitmap result = Bitmap.createBitmap(src, 0, 0, w, h, m, false);
            if (src != result) src.recycle();
            return result;
        }
    }

    /** Returns the thumbnail from the in-memory cache without generating one. */
    public Bitmap getCachedThumbnail(MediaItem item, Context ctx) {
        // The first call only creates the cache and returns null, since it is empty then; ctx is
        // used only in that case.
        if (thumbnailCache == null) {
            ResourceWrapper wrapper = new ResourceWrapper(5);
            wrapper.context = ctx;
            wrapper.extra = new LruCache(30);
            thumbnailCache = wrapper;
            return null;
        }
        if (item == null) return null;
        String uri = item.uri;
        if (uri == null) return null;
        String key = Integer.toHexString(uri.hashCode()) + "_512";
        return (Bitmap) ((LruCache) ((ResourceWrapper) thumbnailCache).extra).get(key);
    }

    /** Reads gzip-compressed mesh data into position and texture coordinate arrays. */
    public void loadModelData() {
        // On the first call the whole gzip stream in heights is decompressed into memory and the
        // null widths is replaced by a ByteReader at position 0, so a later call goes on reading
        // from where the previous one stopped.
        if (widths == null) {
            InputStream input = (InputStream) heights;
            ByteReader reader = new ByteReader();
            byte[] data;
            try {
                byte[] buffer = new byte[1024];
                InputStream gzip = new GZIPInputStream(input);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                while (true) {
                    int read = gzip.read(buffer);
                    if (read <= -1) {
                        break;
                    }
                    out.write(buffer, 0, read);
                }
                out.flush();
                gzip.close();
                System.out.println("readFile ok");
                data = out.toByteArray();
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("readFile fail");
                data = null;
            } finally {
                // The source stream is closed whether decompression succeeded or not.
                try { input.close(); } catch (Exception ignored) {}
            }
            reader.data = data;
            System.out.println(data.length);
            reader.position = 0;
            reader.bitBuffer = 0;
            reader.bitCount = 0;
            widths = reader;
        }
        ((ByteReader) widths).readInt();
        ((ByteReader) widths).readInt();

        // Two header ints are read and discarded just above; this third one is the size of the
        // float table.
        int vertexCount = ((ByteReader) widths).readInt();
        // Bits per index delta come from the float table size: 1000 floats give ceil(log2 2000) =
        // 11.
        int posBitRate = (int) Math.ceil(Math.log(vertexCount * 2) / Math.log(2.0));
        System.out.println(vertexCount);

        float[] vertices = new float[vertexCount];
        int vi = 0;
        while (vi < vertexCount) {
            vertices[vi++] = ByteBuffer.wrap(((ByteReader) widths).readBytes(4)).order(ByteOrder.BIG_ENDIAN).getFloat();
        }

        int uvCount = ((ByteReader) widths).readInt();
        int uvSize = uvCount * 2;
        // Bits per group index: 300 entries give uvSize 600 and ceil(log2 600) = 10.
        int uvBitRate = (int) Math.ceil(Math.log(uvSize) / Math.log(2.0));
        System.out.println(uvCount);
        float[] posArray = new float[uvCount * 3]; // x,y,z
        float[] uvArray = new float[uvSize]; // u,v

        // Each component is stored as a delta to the previous index into vertices
        int px = 0; int py = 0; int pz = 0; int tx = 0; int ty = 0;
        int posIdx = 0;
        // Each entry takes five posBitRate-bit deltas, three for x, y, z and two for u, v; each
        // running sum is its own index into the float table, so a delta of 0 repeats the previous
        // value.
        while (posIdx < uvCount) {
            px += ((ByteReader) widths).readBits(posBitRate);
            posArray[posIdx * 3] = vertices[px];

            py += ((ByteReader) widths).readBits(posBitRate);
            posArray[posIdx * 3 + 1] = vertices[py];

            pz += ((ByteReader) widths).readBits(posBitRate);
            posArray[posIdx * 3 + 2] = vertices[pz];

            tx += ((ByteReader) widths).readBits(posBitRate);
            uvArray[posIdx * 2] = vertices[tx];

            ty += ((ByteReader) widths).readBits(posBitRate);
            uvArray[posIdx * 2 + 1] = vertices[ty];
            posIdx++;
        }

        int indexCount = ((ByteReader) widths).readInt();
        posIdx = 0;
        while (posIdx < indexCount) {
            // Each group starts with two flag bytes and then an int count of vertices.
            byte flag1 = ((ByteReader) widths).readBytes(1)[0];
            byte flag2 = ((ByteReader) widths).readBytes(1)[0];
            int numVerts = ((ByteReader) widths).readInt();
            float[] tri = new float[numVerts * 3];
            float[] uv = new float[numVerts * 4];

            ByteReader reader = (ByteReader) widths;
            reader.bitCount = 0;
            reader.bitBuffer = 0;
            int k = 0;
            for (int j = 0; j < numVerts; j++) {
                // Indices are again running sums of deltas, here into the entry arrays; v is
                // flipped to 1 - v, and each texture coordinate is padded to four floats with 0
                // and 1.
                k += ((ByteReader) widths).readBits(uvBitRate);
                tri[j * 3] = posArray[k * 3];
                tri[j * 3 + 1] = posArray[k * 3 + 1];
                tri[j * 3 + 2] = posArray[k * 3 + 2];
                uv[j * 4] = uvArray[k * 2];
                uv[j * 4 + 1] = 1.0f - uvArray[k * 2 + 1];
                uv[j * 4 + 2] = 0.0f;
                uv[j * 4 + 3] = 1.0f;
            }
            ((ArrayList) thumbnailCache).add(tri);
            ((ArrayList) durations).add(uv);
            posIdx++;
        }
    }
}
