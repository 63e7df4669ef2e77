package R;

/**
 * High-level BLE lifecycle states for a [BleConnection].
 */
public enum ConnectionState {
    /** No active connection */
    DISCONNECTED,
    /** BLE device scan in progress */
    SCANNING,
    /** GATT connection initiated */
    CONNECTING,
    /** Ready for data exchange */
    CONNECTED,
    /** Disconnection in progress */
    DISCONNECTING;

    /**
     * Reordering the constants changes their ordinal() values and the order values() returns.
     */
    ConnectionState() {}
}
