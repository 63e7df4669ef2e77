/*
 * Drives DdRemoteController against Robolectric's Bluetooth shadows. setUp grants the scan and
 * connect permissions, turns the adapter on and installs a proxy Callback that logs each call into
 * calls. connect() puts two bonded devices in the LE scanner, starts a scan, then plays the
 * controller's GATT side by offering the notify service and reporting a connection. send() feeds
 * notifications through the GATT callback. The main looper is idled after each step so that posted
 * work runs before any assertion.
 */
package se.meltafen.vrtv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Looper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import R.ConnectionState;

/**
 * The controller's Bluetooth side, with a Callback that records its calls (DisplayActivityTest
 * drives the player's actions through it). The Daydream controller's side is played through
 * Robolectric's Bluetooth shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class DdRemoteControllerTest {

	/**
	 * A 4x4 identity as 16 floats: the orientation matrix expected after disconnect.
	 */
	private static final float[] IDENTITY = { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 };

	private final Application app = RuntimeEnvironment.getApplication();
	private final BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
	/**
	 * Entries look like "onConnectionStateChanged[true]"; a call without arguments is logged as
	 * the bare method name.
	 */
	private final List<String> calls = new ArrayList<>();
	DdRemoteController controller;
	private BluetoothGatt gatt;
	private BluetoothGattCharacteristic characteristic;

	@Before
	public void setUp() {
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
		bluetoothOn();
		controller = new DdRemoteController(app);
		// The dynamic proxy implements every Callback method by logging its name and arguments, so
		// no hand-written stub has to follow the interface.
		controller.setCallback((DdRemoteController.Callback) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { DdRemoteController.Callback.class }, (proxy, method, args) -> {
					calls.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
					return null;
				}));
		// Runs whatever the constructor and setCallback posted to the main looper.
		idle();
	}

	void bluetoothOn() {
		shadowOf(adapter).setEnabled(true);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ConnectionState state() {
		return controller.remote._manager.connectionState.getValue();
	}

	/** A device in range that, as on a phone, tells nothing without the Bluetooth connect permission. */
	private BluetoothDevice inRange(String address, String name) {
		BluetoothDevice found = adapter.getRemoteDevice(address);
		shadowOf(found).setName(name);
		shadowOf(found).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(found).setShouldThrowSecurityExceptions(true);
		// The scan result has no scan record and an RSSI of -50, and the shadow scanner reports it
		// once a scan starts.
		shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(found, null, -50, 0));
		return found;
	}

	/** Puts the controller and another device in range; returns the controller. */
	BluetoothDevice inRange() {
		// The headphones are added first, so the controller must pass over a device in range;
		// connected() checks it opened no GATT to them.
		inRange("00:11:22:33:44:55", "Headphones");
		return inRange("AA:BB:CC:DD:EE:FF", "Daydream controller");
	}

	/** Scans with the controller and another device in range, and connects as the controller. */
	void connect() {
		BluetoothDevice device = inRange();
		controller.startScan();
		connected(device);
	}

	/** Once the scan found the device, it connects as the controller. */
	void connected(BluetoothDevice device) {
		idle();
		// After the scan, the state must be CONNECTING, the headphones must have no GATT and no
		// scan callback may remain, meaning the scan was stopped once a device was picked.
		assertEquals(ConnectionState.CONNECTING, state());
		assertTrue(shadowOf(adapter.getRemoteDevice("00:11:22:33:44:55")).getBluetoothGatts().isEmpty());
		assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());

		gatt = shadowOf(device).getBluetoothGatts().get(0);
		// 00002902 is the standard Client Characteristic Configuration descriptor, which the
		// controller must write to turn on notifications of the notify characteristic.
		BluetoothGattService service = new BluetoothGattService(UUID.fromString("0000fe55-0000-1000-8000-00805f9b34fb"),
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		characteristic = new BluetoothGattCharacteristic(UUID.fromString("00000001-1000-1000-8000-00805f9b34fb"),
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		characteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
				BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(characteristic);
		// The service is made discoverable before STATE_CONNECTED with GATT_SUCCESS is simulated,
		// so service discovery on the connected path finds it; the closing idle lets the posted
		// callbacks run.
		shadowOf(gatt).addDiscoverableService(service);
		shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		idle();
	}

	/** A notification with the given buttons and touch position (0..255, 0 0 for no finger), orientation x 512. */
	void send(int buttons, int touchX, int touchY) {
		// The touch values are packed across bytes 16 to 18: for touch 128, 64 with no buttons,
		// byte 16 is 128 >> 3 = 0x10, byte 17 is (128 << 5, low byte 0) | 64 >> 3 = 0x08, and byte
		// 18 is (64 << 5, low byte 0) | 0 = 0x00, as in ControllerPacketTest.
		byte[] packet = new byte[20];
		packet[2] = 0x40;
		packet[16] = (byte) (touchX >> 3);
		packet[17] = (byte) (touchX << 5 | touchY >> 3);
		packet[18] = (byte) (touchY << 5 | buttons);
		characteristic.setValue(packet);
		// The controller's own BluetoothGattCallback is called directly, as if the device had
		// notified the new value.
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
		idle();
	}

	@Test
	public void scanWithBluetoothOffIsReported() {
		shadowOf(adapter).setEnabled(false);
		controller.startScan();
		// The message is taken from the first entry of the replay cache, so it must be the first
		// message emitted.
		assertEquals("Bluetooth is disabled", controller.remote._manager.messages.getReplayCache().get(0));
	}

	@Test
	public void theDaydreamControllerConnectsWithNotifications() {
		connect();
		assertEquals(ConnectionState.CONNECTED, state());
		assertTrue(controller.isConnected());
		// The descriptor holding ENABLE_NOTIFICATION_VALUE shows the controller wrote the
		// configuration descriptor, and the last logged call reports the connection as true.
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
				characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")).getValue());
		assertEquals("onConnectionStateChanged[true]", calls.get(calls.size() - 1));
	}

	@Test
	public void disconnectReturnsToDisconnectedAndResetsTheOrientation() {
		connect();
		// Even a notification with no buttons carries orientation x 512, which moves the matrix
		// off identity, so the later identity check proves that disconnect reset it.
		send(0, 0, 0);
		assertFalse(Arrays.equals(IDENTITY, controller.getOrientationMatrix()));
		controller.disconnect();
		idle();
		assertEquals(ConnectionState.DISCONNECTED, state());
		// The GATT must be closed as well as the state being DISCONNECTED, and the last callback
		// reports false.
		assertTrue(shadowOf(gatt).isClosed());
		assertArrayEquals(IDENTITY, controller.getOrientationMatrix(), 0);
		assertEquals("onConnectionStateChanged[false]", calls.get(calls.size() - 1));
	}
}
