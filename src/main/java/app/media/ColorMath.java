package app.media;

/** Colour arithmetic for PanoramaGeometry.classifyBitmap. */
public final class ColorMath {

    /** A colour as a vector of its red, green and blue components. */
    public static final class ColorVector {
        public float[] values;

        /** All three components set to value. */
        public ColorVector(float value) {
            values = new float[] {value, value, value};
        }

        /** Leaves values to the caller; the kind and flag select nothing here. */
        public ColorVector(int kind, boolean flag) {
        }

        /** Brightness with the ITU-R BT.601 weights. */
        public float luminance() {
            return 0.299f * values[0] + 0.587f * values[1] + 0.114f * values[2];
        }

        /** out = this x other; out may be either operand. */
        public void cross(ColorVector other, ColorVector out) {
            float[] a = values, b = other.values;
            out.values = new float[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
        }

        /** out = this scaled to length 1; a zero vector stays zero. */
        public void normalize(ColorVector out) {
            float[] v = values;
            float length = (float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
            out.values = length == 0f ? new float[3] : new float[] {v[0] / length, v[1] / length, v[2] / length};
        }

        /** Adds the magnitudes of other's components, so that differences never cancel out. */
        public void add(ColorVector other) {
            for (int i = 0; i < 3; i++) {
                values[i] += Math.abs(other.values[i]);
            }
        }
    }
}
