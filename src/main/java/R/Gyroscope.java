package R;

/**
 * 3-axis gyroscope reading.
 * @property x Value on the X axis
 * @property y Value on the Y axis
 * @property z Value on the Z axis
 */
public final class Gyroscope {
    public final float _x;
    public final float _y;
    public final float _z;

    public Gyroscope(float x, float y, float z) {
        _x = x;
        _y = y;
        _z = z;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Gyroscope)) return false;

        Gyroscope that = (Gyroscope) o;

        // Float.compare makes NaN equal to itself and separates 0.0f from -0.0f, matching
        // Float.hashCode below.
        if (Float.compare(this._x, that._x) != 0) return false;
        if (Float.compare(this._y, that._y) != 0) return false;
        if (Float.compare(this._z, that._z) != 0) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Each axis is folded in with multiplier 31 in x, y, z order, and overflow wraps silently.
        int result = Float.hashCode(_x);
        result = 31 * result + Float.hashCode(_y);
        result = 31 * result + Float.hashCode(_z);
        return result;
    }

    @Override
    public String toString() {
        return "Gyroscope(x=" + _x + ", y=" + _y + ", z=" + _z + ')';
    }
}
