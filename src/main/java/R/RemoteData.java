/*
 * Immutable value holding one parsed controller frame: a time and a sequence number, three motion
 * readings, the touchpad event and five button flags. Equality, hash and string form cover all
 * eleven fields, so two frames are equal only when every value matches.
 */
package R;

import kotlin.jvm.internal.Intrinsics;

/**
 * A single frame of controller data received over BLE.
 * @property time Timestamp of the frame
 * @property sequence Sequence number of the frame
 */
public final class RemoteData {
    /**
     * An int with no unit or origin fixed by this class; it is compared and hashed like any other
     * field.
     */
    public final int _time;
    /**
     * Nothing here checks ordering or gaps between frames; the sequence number only takes part in
     * equality, hashing and printing.
     */
    public final int _sequence;
    public final Orientation _orientation;
    public final Accelerometer _accelerometer;
    public final Gyroscope _gyroscope;
    public final TouchpadEvent _touchpad;
    /**
     * The five button flags are plain booleans taken as given, with no relation enforced between
     * them.
     */
    public final boolean _buttonClick;
    public final boolean _buttonHome;
    public final boolean _buttonApp;
    public final boolean _buttonVolumeDown;
    public final boolean _buttonVolumeUp;

    /**
     * Stores each argument as given, with no null check or copy. The sensor and touchpad classes
     * have only final fields, so the whole frame stays fixed once built.
     */
    public RemoteData(
        int time,
        int sequence,
        Orientation orientation,
        Accelerometer accelerometer,
        Gyroscope gyroscope,
        TouchpadEvent touchpad,
        boolean buttonClick,
        boolean buttonHome,
        boolean buttonApp,
        boolean buttonVolumeDown,
        boolean buttonVolumeUp) {
        _time = time;
        _sequence = sequence;
        _orientation = orientation;
        _accelerometer = accelerometer;
        _gyroscope = gyroscope;
        _touchpad = touchpad;
        _buttonClick = buttonClick;
        _buttonHome = buttonHome;
        _buttonApp = buttonApp;
        _buttonVolumeDown = buttonVolumeDown;
        _buttonVolumeUp = buttonVolumeUp;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RemoteData)) return false;

        RemoteData that = (RemoteData) o;

        if (this._time != that._time) return false;
        if (this._sequence != that._sequence) return false;
        // Intrinsics.areEqual tolerates null on either side, so equals still works if a nested
        // reading is null.
        if (!Intrinsics.areEqual(this._orientation, that._orientation)) return false;
        if (!Intrinsics.areEqual(this._accelerometer, that._accelerometer)) return false;
        if (!Intrinsics.areEqual(this._gyroscope, that._gyroscope)) return false;
        if (!Intrinsics.areEqual(this._touchpad, that._touchpad)) return false;
        if (this._buttonClick != that._buttonClick) return false;
        if (this._buttonHome != that._buttonHome) return false;
        if (this._buttonApp != that._buttonApp) return false;
        if (this._buttonVolumeDown != that._buttonVolumeDown) return false;
        if (this._buttonVolumeUp != that._buttonVolumeUp) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Standard 31-multiplier chain. For example, time 5 and sequence 2 give 31*5+2 = 157
        // before the nested readings and flags are folded in.
        int result = Integer.hashCode(_time);
        result = 31 * result + Integer.hashCode(_sequence);
        // The four nested objects must be non-null here, because hashCode is called on each one
        // directly.
        result = 31 * result + _orientation.hashCode();
        result = 31 * result + _accelerometer.hashCode();
        result = 31 * result + _gyroscope.hashCode();
        result = 31 * result + _touchpad.hashCode();
        result = 31 * result + Boolean.hashCode(_buttonClick);
        result = 31 * result + Boolean.hashCode(_buttonHome);
        result = 31 * result + Boolean.hashCode(_buttonApp);
        result = 31 * result + Boolean.hashCode(_buttonVolumeDown);
        result = 31 * result + Boolean.hashCode(_buttonVolumeUp);
        return result;
    }

    @Override
    public String toString() {
        // Nested readings print through their own toString, so the output contains, for example,
        // orientation=Orientation(x=..., y=..., z=...).
        return "RemoteData(time=" + _time + ", sequence=" + _sequence + ", orientation=" + _orientation + ", accelerometer=" + _accelerometer + ", gyroscope=" + _gyroscope + ", touchpad=" + _touchpad + ", buttonClick=" + _buttonClick + ", buttonHome=" + _buttonHome + ", buttonApp=" + _buttonApp + ", buttonVolumeDown=" + _buttonVolumeDown + ", buttonVolumeUp=" + _buttonVolumeUp + ')';
    }
}
