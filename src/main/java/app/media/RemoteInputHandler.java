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
 * kind decides how a call to a is handled: 0 for controller data, any other value for scan
 * results.
 */
public final class RemoteInputHandler implements Z0.a_2 {

	public final int kind;
	public final DdRemoteController remoteController;

	public RemoteInputHandler(DdRemoteController remoteController, int kind) {
        this.kind = kind;
        this.remoteController = remoteController;
	}

	@Override
	public final Object a(final Object input, M0.b_2 continuation) {
		switch (this.kind) {
			case 0: {
				final RemoteData data = (RemoteData)input;
				DdRemoteController controller = remoteController;
				Orientation orientation = data.orientation;
				// Orientation is updated first, then buttons, touchpad and home button, in this
				// order.
				controller.updateOrientationMatrix(orientation.x, orientation.y, orientation.z);
				controller.processButtons(data);
				controller.processTouchpad(data);
				controller.processHomeButton(data);
				return I0.e_2.a;
			}
			default: {
				ScanResult2 result = (ScanResult2)input;
				DdRemoteController controller = remoteController;
				// A scan result leads to a connection only while the controller is not connected
				// and V0.g_2.R accepts the device name.
				if (!controller.isConnected() && V0.g_2.R(result.name)) {
					// Scanning is stopped before any connection attempt begins.
					controller.remote.manager.stopScan();
					ControllerState state = controller.remote;
					String address = result.address;
					BleConnection connection = state.manager;
					Context context = connection.context;
					Z0.h_2 connectionState = connection.connectionState;
					E0.x_2 nullSymbol = a1.b_2.b;
					// the state flow stores null as a marker symbol
					Object value = Z0.h_2.e.get(connectionState);
					// Connecting starts only from DISCONNECTED; in any other state the scan result
					// is dropped.
					if ((value == nullSymbol ? null : value) == ConnectionState.DISCONNECTED) {
						BluetoothAdapter adapter = connection.adapter;
						BluetoothDevice remoteDevice;
						// If there is no Bluetooth adapter or the address gives no device, an
						// exception is thrown before the state changes.
						if (adapter == null || (remoteDevice = adapter.getRemoteDevice(address)) == null) {
							throw new IllegalArgumentException("Invalid device address: ".concat(address));
						}
						connectionState.g(ConnectionState.CONNECTING);
						// Any earlier bond receiver is unregistered before being replaced, so only
						// one stays registered at a time.
						BondStateReceiver oldReceiver = connection.bondReceiver;
						if (oldReceiver != null) {
							context.unregisterReceiver(oldReceiver);
						}
						connection.bondReceiver = null;
						BondStateReceiver receiver = new BondStateReceiver(connection, remoteDevice);
						connection.bondReceiver = receiver;
						context.registerReceiver(receiver,
								new IntentFilter("android.bluetooth.device.action.BOND_STATE_CHANGED"));
						// The GATT connection is started on the main looper after the bond
						// receiver is registered.
						new Handler(Looper.getMainLooper()).post(new ConnectGattTask(connection, remoteDevice));
					}
				}
				return I0.e_2.a;
			}
		}
	}
}
