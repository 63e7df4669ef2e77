/*
 * Checks that AppHelpers.parseControllerPacket turns a 20-byte controller notification into
 * RemoteData (time, sequence, orientation, accelerometer, touchpad and button flags) and that it
 * refuses an array of another length.
 */
package android.support.v4.media.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import R.RemoteData;

/** The Daydream controller's notifications as AppHelpers.parseControllerPacket parses them. */
public class ControllerPacketTest {

	@Test
	public void knownPacketsGiveTheirData() {
		byte[] packet = new byte[20];
		packet[0] = 0x01;
		packet[1] = (byte) 0x97; // time low bit, sequence 5, orientation x top bits
		packet[2] = (byte) 0xff;
		packet[3] = (byte) 0x80; // orientation x = 0x1ffc, i.e. -4
		packet[4] = 0x10; // orientation y = 16
		packet[16] = 0x10; // touch x = 128
		packet[17] = 0x08; // touch y = 64
		packet[18] = 0x11; // click and volume up
		RemoteData data = AppHelpers.parseControllerPacket(packet);
		assertEquals(3, data._time);
		assertEquals(5, data._sequence);
		// The asserts show orientation as the signed raw count times 2π/4095, so -4 and 16 become
		// small angles in radians. Touch coordinates are divided by 255 into 0..1, so 128 gives
		// about 0.502.
		assertEquals(-4 * 2 * Math.PI / 4095, data._orientation._x, 1e-6);
		assertEquals(16 * 2 * Math.PI / 4095, data._orientation._y, 1e-6);
		assertEquals(0, data._accelerometer._x, 0);
		assertEquals(128 / 255f, data._touchpad._x, 1e-6);
		assertEquals(64 / 255f, data._touchpad._y, 1e-6);
		assertTrue(data._touchpad._clicking);
		assertTrue(data._buttonClick && data._buttonVolumeUp);
		assertFalse(data._buttonHome || data._buttonApp || data._buttonVolumeDown);

		// A fresh zero array with only the home bit set shows each button is read on its own: home
		// alone leaves click and the touchpad's clicking flag false.
		packet = new byte[20];
		packet[18] = 0x02;
		data = AppHelpers.parseControllerPacket(packet);
		assertTrue(data._buttonHome);
		assertFalse(data._buttonClick || data._touchpad._clicking);

		// One byte short of 20 must throw rather than read past the end.
		assertThrows(IllegalArgumentException.class, () -> AppHelpers.parseControllerPacket(new byte[19]));
	}
}
