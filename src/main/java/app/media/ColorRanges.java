package app.media;

/** Colour ranges for PanoramaGeometry.classifyBitmap. */
public final class ColorRanges {

    /** The darkest and the brightest colour of a picture. */
    public static final class ColorRange {
        public final ColorMath.ColorVector min;
        public final ColorMath.ColorVector max;

        public ColorRange(ColorMath.ColorVector min, ColorMath.ColorVector max) {
            this.min = min;
            this.max = max;
        }
    }
}
