/*
 * FlowCollector that feeds a DdRemoteController from one of two flows. Controller data updates
 * orientation, buttons, touchpad and home button, in that order. A scan result can start a
 * Bluetooth connection: for a matching device it stops scanning and then, only from DISCONNECTED,
 * marks the connection CONNECTING. It then swaps in a fresh bond-state receiver and posts the GATT
 * connect to the main looper.
 */
package app.media;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import app.bluetooth.BleConnection;
import app.bluetooth.BondStateReceiver;
import app.bluetooth.ConnectGattTask;
import R.ConnectionState;
import R.ControllerState;
import R.Orientation;
import R.RemoteData;
import R.ScanResult2;

import se.meltafen.vrtv.DdRemoteController;

/**
 * kind decides how a call to emit is handled: 0 for controller data, any other value for scan
 * results.
 */
public final class RemoteInputHandler implements kotlinx.coroutines.flow.FlowCollector<Object> {

	public final int kind;
	public final DdRemoteController remoteController;

	public RemoteInputHandler(DdRemoteController remoteController, int kind) {
        this.kind = kind;
        this.remoteController = remoteController;
	}

	@Override
	public final Object emit(final Object input, kotlin.coroutines.Continuation<? super kotlin.Unit> continuation) {
		switch (this.kind) {
			case 0: {
				final RemoteData data = (RemoteData)input;
				DdRemoteController controller = remoteController;
				Orientation orientation = data._orientation;
				// These four steps run in this fixed order for every emitted sample.
				controller.updateOrientationMatrix(orientation._x, orientation._y, orientation._z);
				controller.processButtons(data);
				controller.processTouchpad(data);
				controller.processHomeButton(data);
				return kotlin.Unit.INSTANCE;
			}
			default: {
				ScanResult2 result = (ScanResult2)input;
				DdRemoteController controller = remoteController;
				// A scan result leads to a connection only while the controller is not connected
				// and NameFilter accepts the device name.
				if (!controller.isConnected() && app.text.NameFilter.accepts(result._name)) {
					// Scanning stops even when the connection below is skipped because the state
					// is no longer DISCONNECTED.
					controller.remote._manager.stopScan();
					ControllerState state = controller.remote;
					String address = result._address;
					BleConnection connection = state._manager;
					Context context = connection.context;
					kotlinx.coroutines.flow.MutableStateFlow<ConnectionState> connectionState = connection.connectionState;
					Object value = connectionState.getValue();
					if (value == ConnectionState.DISCONNECTED) {
						BluetoothAdapter adapter = connection.adapter;
						BluetoothDevice remoteDevice;
						// A null adapter ends emit with an exception after scanning has stopped
						// but before the state leaves DISCONNECTED.
						if (adapter == null || (remoteDevice = adapter.getRemoteDevice(address)) == null) {
							throw new IllegalArgumentException("Invalid device address: ".concat(address));
						}
						// Setting CONNECTING before the connect is posted makes a second matching
						// result fail the DISCONNECTED check and skip connecting again.
						connectionState.setValue(ConnectionState.CONNECTING);
						// Only one bond receiver stays registered: the old one is unregistered and
						// cleared before the new one is stored.
						BondStateReceiver oldReceiver = connection.bondReceiver;
						if (oldReceiver != null) {
							context.unregisterReceiver(oldReceiver);
						}
						connection.bondReceiver = null;
						BondStateReceiver receiver = new BondStateReceiver(connection, remoteDevice);
						connection.bondReceiver = receiver;
						context.registerReceiver(receiver,
								new IntentFilter("android.bluetooth.device.action.BOND_STATE_CHANGED"));
						// The GATT connect runs later on the main thread, not inside this
						// collector.
						new Handler(Looper.getMainLooper()).post(new ConnectGattTask(connection, remoteDevice));
					}
				}
				// Results that are rejected, or that arrive while connected, complete with no
				// further effect.
				return kotlin.Unit.INSTANCE;
			}
		}
	}
}
