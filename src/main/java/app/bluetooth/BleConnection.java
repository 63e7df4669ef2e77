package app.bluetooth;

import app.flow.Consumer;
import app.flow.Sink;
import R.ConnectionState;
import R.RemoteData;
import R.ScanResult2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.content.Context;
import android.util.Log;

import java.util.UUID;

import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.flow.MutableSharedFlow;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.SharedFlowKt;
import kotlinx.coroutines.flow.StateFlowKt;

/**
 * The BLE link to the Daydream controller: its scan, its GATT connection and the flows of the
 * connection state, the controller's data, scan results and messages for the user.
 */
public final class BleConnection {
    public static final UUID SERVICE_UUID = UUID.fromString("0000fe55-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("00000001-1000-1000-8000-00805f9b34fb");
    /** The client characteristic configuration descriptor, written to turn notifications on. */
    public static final UUID DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final String TAG = "BleConnection";

    public final Context context;
    /** Null on a device without Bluetooth. */
    public final BluetoothAdapter adapter;
    public final BluetoothGattCallback gattCallback = new GattEventHandler(this);
    public BluetoothGatt gatt;
    public ScanCallback scanCallback;
    public BondStateReceiver bondReceiver;
    public int packetCount;

    public final MutableStateFlow<ConnectionState> connectionState = StateFlowKt.MutableStateFlow(ConnectionState.DISCONNECTED);
    public final MutableSharedFlow<RemoteData> remoteData = SharedFlowKt.MutableSharedFlow(0, 64, BufferOverflow.DROP_OLDEST);
    /** The scan results of accepted devices. */
    public final MutableSharedFlow<ScanResult2> scanResults = SharedFlowKt.MutableSharedFlow(0, 16, BufferOverflow.DROP_OLDEST);
    /** Messages for the user; the last one is replayed to a collector that starts later. */
    public final MutableSharedFlow<String> messages = SharedFlowKt.MutableSharedFlow(1, 0, BufferOverflow.DROP_OLDEST);

    public final Consumer<ConnectionState> stateConsumer = connectionState::setValue;
    public final Consumer<RemoteData> remoteDataSink = remoteData::tryEmit;
    public final Consumer<ScanResult2> scanSink = scanResults::tryEmit;
    public final Sink logger = message -> Log.d(TAG, message);
    public final Sink errorLogger = message -> {
        Log.e(TAG, message);
        messages.tryEmit(message);
    };

    public BleConnection(Context context) {
        this.context = context;
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager == null ? null : manager.getAdapter();
    }

    /** Stops the running scan, if there is one. */
    public void stopScan() {
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanCallback != null && scanner != null && adapter.isEnabled()) {
            scanner.stopScan(scanCallback);
        }
        scanCallback = null;
    }

    public void onGattReady(BluetoothGatt gatt) {
        logger.accept("Controller ready");
    }

    /**
     * The controller takes no recentre command (its published protocol has none): the view
     * recentres in the app, and the request is logged here.
     */
    public void sendRecenter(BluetoothGatt connection) {
        logger.accept(connection == null ? "Recenter: not connected" : "Recenter " + connection.getDevice().getAddress());
    }
}
