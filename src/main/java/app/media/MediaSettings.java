/*
 * Per-media viewing settings (screen, video and projection types, picture adjustments and playback
 * position) that can be written to and read from JSON with android.util. writeJson emits one
 * object with the string fields that are set and every numeric and boolean field. readJson
 * rebuilds an instance from such an object and keeps constructor defaults for anything absent.
 * Equality rests on dataSource alone: equals and hashCode both use it, so two settings for the
 * same source are equal whatever else differs.
 */
package app.media;

import android.util.JsonReader;
import android.util.JsonWriter;

import java.io.IOException;

public final class MediaSettings {
    public String aspectType;
    /**
     * With a null value the object is never written and equals nothing, not even itself.
     */
    public String dataSource;
    public String dimension;
    public String displayName;
    public boolean network;
    public float crop;
    public float fovScale;
    public float gamma;
    public float saturation;
    public float zoom;
    public long lastAccess;
    public long lastPos;
    public String projectionType;
    public String screenType;
    public String videoType;

    /**
     * zoom, crop, gamma, saturation and fovScale start at 1.0 and lastPos at 0, while the string
     * type fields stay null, so writeJson leaves them out until they are set.
     */
    public MediaSettings(final String dataSource) {
        this.lastPos = 0L;
        this.fovScale = 1.0F;
        this.gamma = 1.0F;
        this.saturation = 1.0F;
        this.crop = 1.0F;
        this.zoom = 1.0F;
        this.lastAccess = -1L;
        this.dataSource = dataSource;
    }

    @Override
    public final boolean equals(final Object other) {
        // Also false for null, since instanceof fails on null.
        if (!(other instanceof MediaSettings))
            return false;
        String otherSource = ((MediaSettings)other).dataSource;
        String ownSource = this.dataSource;
        // Both sources must be non-null; for example, two instances with dataSource "a" are equal
        // even when their zoom differs.
        return otherSource != null && ownSource != null && otherSource.equals(ownSource);
    }

    /** Taken from dataSource alone, as equals is. */
    @Override
    public final int hashCode() {
        return dataSource == null ? 0 : dataSource.hashCode();
    }

    @Override
    public final String toString() {
        // Only the three type fields appear, giving "screen : null, video: null, proj: null" for a
        // fresh instance.
        StringBuilder builder = new StringBuilder();
        builder.append("screen : ");
        builder.append(this.screenType);
        builder.append(", video: ");
        builder.append(this.videoType);
        builder.append(", proj: ");
        builder.append(this.projectionType);
        return builder.toString();
    }

    public final void writeJson(final JsonWriter writer) throws IOException {
        // A null dataSource writes nothing at all, not even an empty object, so an enclosing JSON
        // array simply gets no element for it.
        if (this.dataSource == null)
            return;
        writer.beginObject();
        String dataSource = this.dataSource;

        String screenType = this.screenType;

        String projectionType = this.projectionType;

        String videoType = this.videoType;

        String aspectType = this.aspectType;

        String dimension = this.dimension;

        String displayName = this.displayName;
        // Null string fields are left out rather than written as JSON null, which readJson's
        // nextString would reject with IllegalStateException.
        if (dataSource != null) {
            StringBuilder key = new StringBuilder();
            key.append("dataSource");
            writer.name(key.toString()).value(dataSource);
        }

        if (screenType != null) {
            StringBuilder key = new StringBuilder();
            key.append("screenType");
            writer.name(key.toString()).value(screenType);
        }

        if (projectionType != null) {
            StringBuilder key = new StringBuilder();
            key.append("projectionType");
            writer.name(key.toString()).value(projectionType);
        }

        if (videoType != null) {
            StringBuilder key = new StringBuilder();
            key.append("videoType");
            writer.name(key.toString()).value(videoType);
        }

        if (aspectType != null) {
            StringBuilder key = new StringBuilder();
            key.append("aspectType");
            writer.name(key.toString()).value(aspectType);
        }

        if (dimension != null) {
            StringBuilder key = new StringBuilder();
            key.append("dimension");
            writer.name(key.toString()).value(dimension);
        }

        if (displayName != null) {
            StringBuilder key = new StringBuilder();
            key.append("displayName");
            writer.name(key.toString()).value(displayName);
        }

        // The boolean, long and float fields are written on every call, so each written object
        // carries all eight of them.
        boolean network = this.network;
        StringBuilder key = new StringBuilder();
        key.append("network");
        writer.name(key.toString()).value(network);
        long longValue = this.lastPos;
        key = new StringBuilder();
        key.append("lastPos");
        writer.name(key.toString()).value(longValue);
        longValue = this.lastAccess;
        key = new StringBuilder();
        key.append("lastAccess");
        writer.name(key.toString()).value(longValue);
        // Floats widen to double through JsonWriter.value(double), so 1.1f is written as
        // 1.100000023841858.
        float floatValue = this.fovScale;
        key = new StringBuilder();
        key.append("fovScale");
        writer.name(key.toString()).value(floatValue);
        floatValue = this.gamma;
        key = new StringBuilder();
        key.append("gamma");
        writer.name(key.toString()).value(floatValue);
        floatValue = this.saturation;
        key = new StringBuilder();
        key.append("saturation");
        writer.name(key.toString()).value(floatValue);
        floatValue = this.crop;
        key = new StringBuilder();
        key.append("crop");
        writer.name(key.toString()).value(floatValue);
        floatValue = this.zoom;
        key = new StringBuilder();
        key.append("zoom");
        writer.name(key.toString()).value(floatValue);
        writer.endObject();
    }

    /**
     * Reads one object that writeJson wrote. Fields it left out keep the defaults of
     * MediaSettings(String), and names it does not write are skipped.
     */
    public static MediaSettings readJson(final JsonReader reader) throws IOException {
        // Starts from a null dataSource, so an object without that name yields settings that
        // writeJson skips and equals rejects.
        MediaSettings settings = new MediaSettings(null);
        reader.beginObject();
        while (reader.hasNext()) {
            // A name that appears twice keeps its last value.
            switch (reader.nextName()) {
                case "dataSource": settings.dataSource = reader.nextString(); break;
                case "screenType": settings.screenType = reader.nextString(); break;
                case "projectionType": settings.projectionType = reader.nextString(); break;
                case "videoType": settings.videoType = reader.nextString(); break;
                case "aspectType": settings.aspectType = reader.nextString(); break;
                case "dimension": settings.dimension = reader.nextString(); break;
                case "displayName": settings.displayName = reader.nextString(); break;
                case "network": settings.network = reader.nextBoolean(); break;
                case "lastPos": settings.lastPos = reader.nextLong(); break;
                case "lastAccess": settings.lastAccess = reader.nextLong(); break;
                // Narrowing the double back to float restores the written float; for example,
                // 1.100000023841858 becomes 1.1f again.
                case "fovScale": settings.fovScale = (float) reader.nextDouble(); break;
                case "gamma": settings.gamma = (float) reader.nextDouble(); break;
                case "saturation": settings.saturation = (float) reader.nextDouble(); break;
                case "crop": settings.crop = (float) reader.nextDouble(); break;
                case "zoom": settings.zoom = (float) reader.nextDouble(); break;
                // Skipping the value of an unknown name lets objects with extra names still load.
                default: reader.skipValue();
            }
        }
        reader.endObject();
        return settings;
    }

    /**
     * Leaves every field at its Java default, with floats at 0, lastAccess at 0 and dataSource
     * null, unlike MediaSettings(String).
     */
    public MediaSettings() {
    }
}
