/*
 * Drives setup after GATT connects: bond if needed, then request the MTU and high priority, which
 * triggers service discovery. After discovery it enables notifications on the controller
 * characteristic and reports CONNECTED. Each incoming notification is logged as hex and parsed
 * into a RemoteData frame for the manager's remote data sink. A failed discovery or a missing
 * service closes the gatt, clears the manager's handle and reports DISCONNECTED. BondStateReceiver
 * performs the MTU step when pairing finishes after the connection is made.
 */
package app.bluetooth;

import app.flow.Consumer;
import app.flow.Sink;
import R.ConnectionState;
import R.RemoteData;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

/**
 * GATT callbacks for the controller connection; forwards events to the owning [BleConnection].
 */
public final class GattEventHandler extends BluetoothGattCallback {
    public final BleConnection manager;

    public GattEventHandler(BleConnection owner) {
        manager = owner;
    }

    @Override
    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        Sink logger = manager.logger;
        // Only a successful connect moves on; a connected state with a non-success status matches
        // neither branch and does nothing.
        if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
            logger.accept("GATT connected, bondState=" + gatt.getDevice().getBondState());
            // While the device is unbonded the MTU request is held back; BondStateReceiver issues
            // it once the bond completes.
            if (gatt.getDevice().getBondState() != BluetoothDevice.BOND_BONDED) {
                logger.accept("Not bonded, initiating pairing...");
                gatt.getDevice().createBond();
            } else {
                logger.accept("Proceeding with MTU request");
                gatt.requestMtu(512);
                gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            logger.accept("GATT disconnected");
            // DISCONNECTED is reported for every disconnect, whatever the status code.
            manager.stateConsumer.accept(ConnectionState.DISCONNECTED);
        }
    }

    @Override
    public final void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        Sink logger = manager.logger;
        logger.accept("MTU changed: " + mtu + " (status=" + status + ")");
        // Discovery starts whatever the MTU status, so setup continues even when the MTU request
        // was not accepted.
        gatt.discoverServices();
    }

    @Override
    public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
        Consumer stateConsumer = manager.stateConsumer;
        // A failed discovery tears the connection down inline, with the same disconnect, close and
        // clear steps that DisconnectGattTask performs.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            gatt.disconnect();
            gatt.close();
            manager.gatt = null;
            stateConsumer.accept(ConnectionState.DISCONNECTED);
            return;
        }

        // Log every service and characteristic discovered -- helps debug which chars exist
        Sink logger = manager.logger;
        for (BluetoothGattService service : gatt.getServices()) {
            logger.accept("Service: " + service.getUuid());
            for (BluetoothGattCharacteristic chars : service.getCharacteristics()) {
                logger.accept(String.format("  Char: " + chars.getUuid() + " props=0x%x", chars.getProperties()));
            }
        }

        // The controller is recognised only by SERVICE_UUID containing CHARACTERISTIC_UUID; if
        // either is missing, control falls through to the error path below.
        BluetoothGattService service = gatt.getService(BleConnection.SERVICE_UUID);
        if (service != null) {
            BluetoothGattCharacteristic chars = service.getCharacteristic(BleConnection.CHARACTERISTIC_UUID);
            if (chars != null) {
                int props = chars.getProperties();
                logger.accept(String.format(
                    "Found char uuid=" + chars.getUuid() + " props=0x%x notify=%b indicate=%b read=%b write=%b",
                    props,
                    (props & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0,
                    (props & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0,
                    (props & BluetoothGattCharacteristic.PROPERTY_READ) != 0,
                    ((props & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0)
                ));

                // This only enables delivery on the local side; the descriptor write below asks
                // the peripheral itself to start sending notifications.
                gatt.setCharacteristicNotification(chars, true);

                BluetoothGattDescriptor descriptor = chars.getDescriptor(BleConnection.DESCRIPTOR_UUID);
                if (descriptor != null) {
                    logger.accept("CCCD found, writing 0x0001");
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    // The result of this write arrives later in onDescriptorWrite. CONNECTED is
                    // reported before then, so a failed write is only logged.
                    gatt.writeDescriptor(descriptor);
                } else {
                    logger.accept("No CCCD descriptor on characteristic");
                }

                manager.onGattReady(gatt);
                stateConsumer.accept(ConnectionState.CONNECTED);
                return;
            }
        }

        // Reached when either the service or the characteristic was not found.
        manager.errorLogger.accept("Daydream controller service not found on this device");
        gatt.disconnect();
        gatt.close();
        manager.gatt = null;
        stateConsumer.accept(ConnectionState.DISCONNECTED);
    }

    @Override
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        Sink logger = manager.logger;
        byte[] bytes = characteristic.getValue();
        // A null value is skipped without counting the packet.
        if (bytes == null) return;
        // The counter covers only non-null notifications and labels each log line; if it was 2,
        // this packet is logged as #3.
        manager.packetCount++;
        StringBuilder sb = new StringBuilder();
        sb.append("");
        int index = 0;
        // Each byte becomes two lowercase hex digits with no separator between bytes; for example,
        // bytes 0x0a and 0xff give "0aff".
        for (byte b : bytes) {
            if (++index > 1) {
                sb.append("");
            }
            sb.append(String.format("%02x", b));
        }
        sb.append("");
        logger.accept(String.format("#" + manager.packetCount + " %d bytes: %s", bytes.length, sb.toString()));
        // Any Exception from parsing is logged and the frame is dropped, so a malformed packet
        // does not escape the callback.
        try {
            RemoteData data = android.support.v4.media.session.AppHelpers.parseControllerPacket(bytes);
            manager.remoteDataSink.accept(data);
        } catch (Exception e) {
            logger.accept("Parse error: " + e.getMessage());
        }
    }

    @Override
    public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // Only a failed write is routed to the error logger; nothing else reacts to the outcome.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            manager.logger.accept("Descriptor write OK uuid=" + descriptor.getUuid() + " char=" + descriptor.getCharacteristic().getUuid());
        } else {
            manager.errorLogger.accept("Failed to enable notifications (status=" + status + ")");
        }
    }
}
