package R;

import kotlin.jvm.internal.Intrinsics;

/**
 * A BLE device discovered during a scan.
 * @property name Advertised device name
 * @property address MAC address of the device
 * @property rssi Signal strength at the time of discovery
 */
public final class ScanResult2 {
    public final String _name;
    public final String _address;
    public final int _rssi;

    public ScanResult2(String name, String address, int rssi) {
        _name = name;
        _address = address;
        _rssi = rssi;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ScanResult2)) return false;

        ScanResult2 that = (ScanResult2) o;

        // Equality includes rssi, so two reports of the same device at different signal strengths
        // are not equal.
        if (!Intrinsics.areEqual(this._name, that._name)) return false;
        if (!Intrinsics.areEqual(this._address, that._address)) return false;
        if (this._rssi != that._rssi) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // A null name hashes as 0, but address is dereferenced here and must be non-null.
        int result = (_name != null) ? _name.hashCode() : 0;
        result = 31 * result + _address.hashCode();
        result = 31 * result + Integer.hashCode(_rssi);
        return result;
    }

    @Override
    public String toString() {
        return "ScanResult(name=" + _name + ", address=" + _address + ", rssi=" + _rssi + ')';
    }
}
