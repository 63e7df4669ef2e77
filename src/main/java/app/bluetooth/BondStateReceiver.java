/*
 * Listens for bond state broadcasts and keeps only those for the one device it was built for,
 * logging each bonding transition. When bonding completes, it resumes GATT setup on the manager's
 * current gatt handle by requesting a 512-byte MTU and high connection priority. That leads to
 * GattEventHandler's MTU callback and then service discovery.
 */
package app.bluetooth;

import kotlin.jvm.internal.Intrinsics;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class BondStateReceiver extends BroadcastReceiver {
    public final BluetoothDevice device;
    public final BleConnection manager;

    public BondStateReceiver(BleConnection manager, BluetoothDevice device) {
        this.device = device;
        this.manager = manager;
    }

    @Override
    @SuppressWarnings("deprecation")
    public final void onReceive(Context context, Intent intent) {
        // Any other action is ignored; the comparison is by value, so a null action just fails the
        // match.
        if (Intrinsics.areEqual(intent.getAction(), "android.bluetooth.device.action.BOND_STATE_CHANGED")) {
            BluetoothDevice bondedDevice = intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
            // Broadcasts for other devices are dropped by comparing address strings, not device
            // objects.
            if (bondedDevice != null && Intrinsics.areEqual(bondedDevice.getAddress(), this.device.getAddress())) {
                // -1 is the fallback when the extra is missing; it matches no case, so only the
                // log line is written.
                int bondState = intent.getIntExtra("android.bluetooth.device.extra.BOND_STATE", -1);
                manager.logger.accept("Bond state: " + bondState);
                switch(bondState) {
                    // Bonded resumes the MTU request that onConnectionStateChange skipped while
                    // unbonded.
                    case BluetoothDevice.BOND_BONDED:
                        manager.logger.accept("Pairing complete");
                        // The handle is read from the manager when the broadcast arrives; if the
                        // connection was already torn down it is null, and nothing is requested.
                        BluetoothGatt gatt = manager.gatt;
                        if (gatt != null) {
                            manager.logger.accept("Proceeding with MTU request");
                            gatt.requestMtu(512);
                            gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                        }
                        break;
                    case BluetoothDevice.BOND_NONE:
                        manager.logger.accept("Not paired");
                        break;
                    case BluetoothDevice.BOND_BONDING:
                        manager.logger.accept("Pairing in progress...");
                        break;
                }
            }
        }
    }
}
