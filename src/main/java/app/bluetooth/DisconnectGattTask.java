package app.bluetooth;

import R.ConnectionState;

public final class DisconnectGattTask implements Runnable {
    public final BleConnection _this;

    public DisconnectGattTask(BleConnection owner) {
        _this = owner;
    }

    @Override
    public final void run() {
        if (_this.gatt != null) {
            _this.gatt.disconnect();
        }
        if (_this.gatt != null) {
            _this.gatt.close();
        }
        // Cleared after close so later callers never reuse a closed handle; DISCONNECTED is
        // published even without one.
        _this.gatt = null;
        _this.stateConsumer.accept(ConnectionState.DISCONNECTED);
    }
}
