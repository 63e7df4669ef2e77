package app.bluetooth;

import android.bluetooth.BluetoothDevice;

public final class ConnectGattTask implements Runnable {
    public final BleConnection _this;
    public final BluetoothDevice device;

    public ConnectGattTask(BleConnection owner, BluetoothDevice device) {
        _this = owner;
        this.device = device;
    }

    @Override
    public final void run() {
        // autoConnect false attempts a direct connection now; TRANSPORT_LE forces LE on dual-mode
        // devices.
        _this.gatt = device.connectGatt(_this.context, false, _this.gattCallback, BluetoothDevice.TRANSPORT_LE);
    }
}
