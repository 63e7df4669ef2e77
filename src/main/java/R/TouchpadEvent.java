package R;

/**
 * Touch position and click state on the remote's touchpad surface.
 * @property x Horizontal coordinate on the touchpad
 * @property y Vertical coordinate on the touchpad
 * @property clicking Whether the touchpad surface is currently being pressed
 */
public final class TouchpadEvent {
    public final float _x;
    public final float _y;
    public final boolean _clicking;

    public TouchpadEvent(float x, float y, boolean clicking) {
        _x = x;
        _y = y;
        _clicking = clicking;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TouchpadEvent)) return false;

        TouchpadEvent that = (TouchpadEvent) o;

        // Float.compare keeps NaN equal to NaN and tells 0.0f from -0.0f, consistent with
        // Float.hashCode.
        if (Float.compare(this._x, that._x) != 0) return false;
        if (Float.compare(this._y, that._y) != 0) return false;
        if (this._clicking != that._clicking) return false;
        return true;
    }

    @Override
    public int hashCode() {
        int result = Float.hashCode(_x);
        result = 31 * result + Float.hashCode(_y);
        // Boolean.hashCode contributes 1231 when clicking and 1237 otherwise, so a press at the
        // same position hashes differently.
        result = 31 * result + Boolean.hashCode(_clicking);
        return result;
    }

    @Override
    public String toString() {
        return "TouchpadEvent(x=" + _x + ", y=" + _y + ", clicking=" + _clicking + ')';
    }
}
