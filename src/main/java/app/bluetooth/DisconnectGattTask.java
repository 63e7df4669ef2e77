/*
 * Runnable that disconnects and then closes the manager's current GATT handle, clears it and
 * reports DISCONNECTED.
 */
package app.bluetooth;

import R.ConnectionState;

public final class DisconnectGattTask implements Runnable {
    public final BleConnection manager;

    public DisconnectGattTask(BleConnection owner) {
        manager = owner;
    }

    @Override
    public final void run() {
        // Each step rechecks for null, so with no connection it only clears the handle and reports
        // DISCONNECTED.
        if (manager.gatt != null) {
            manager.gatt.disconnect();
        }
        if (manager.gatt != null) {
            manager.gatt.close();
        }
        manager.gatt = null;
        manager.stateConsumer.accept(ConnectionState.DISCONNECTED);
    }
}
