/*
 * Runnable that opens a direct (autoConnect false) LE GATT connection to its device and stores the
 * returned handle in manager.gatt for callbacks and teardown.
 */
package app.bluetooth;

import android.bluetooth.BluetoothDevice;

public final class ConnectGattTask implements Runnable {
    public final BleConnection manager;
    public final BluetoothDevice device;

    public ConnectGattTask(BleConnection owner, BluetoothDevice device) {
        manager = owner;
        this.device = device;
    }

    @Override
    public final void run() {
        manager.gatt = device.connectGatt(manager.context, false, manager.gattCallback, BluetoothDevice.TRANSPORT_LE);
    }
}
