package R;

/**
 * Device orientation reading.
 * @property x Value on the X axis
 * @property y Value on the Y axis
 * @property z Value on the Z axis
 */
public final class Orientation {
    public final float _x;
    public final float _y;
    public final float _z;

    public Orientation(float x, float y, float z) {
        _x = x;
        _y = y;
        _z = z;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Orientation)) return false;

        Orientation that = (Orientation) o;

        // Comparison behaves like comparing Float.floatToIntBits, so two NaN readings are equal
        // while 0.0f and -0.0f are not.
        if (Float.compare(this._x, that._x) != 0) return false;
        if (Float.compare(this._y, that._y) != 0) return false;
        if (Float.compare(this._z, that._z) != 0) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same x, y, z order as equals, so equal readings always hash alike.
        int result = Float.hashCode(_x);
        result = 31 * result + Float.hashCode(_y);
        result = 31 * result + Float.hashCode(_z);
        return result;
    }

    @Override
    public String toString() {
        return "Orientation(x=" + _x + ", y=" + _y + ", z=" + _z + ')';
    }
}
