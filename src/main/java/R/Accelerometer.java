package R;

/**
 * 3-axis accelerometer reading.
 * @property x Value on the X axis
 * @property y Value on the Y axis
 * @property z Value on the Z axis
 */
public final class Accelerometer {
    public final float _x;
    public final float _y;
    public final float _z;

    public Accelerometer(float x, float y, float z) {
        _x = x;
        _y = y;
        _z = z;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Accelerometer)) return false;

        Accelerometer that = (Accelerometer) o;

        // Float.compare treats NaN as equal to NaN and 0.0f as different from -0.0f, which keeps
        // equals consistent with Float.hashCode.
        if (Float.compare(this._x, that._x) != 0) return false;
        if (Float.compare(this._y, that._y) != 0) return false;
        if (Float.compare(this._z, that._z) != 0) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Example: (0, 0, 0) hashes to 0, while (-0.0f, 0, 0) hashes differently because -0.0f has
        // different bits.
        int result = Float.hashCode(_x);
        result = 31 * result + Float.hashCode(_y);
        result = 31 * result + Float.hashCode(_z);
        return result;
    }

    @Override
    public String toString() {
        return "Accelerometer(x=" + _x + ", y=" + _y + ", z=" + _z + ')';
    }
}
