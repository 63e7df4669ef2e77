package android.support.v4.media.session;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.util.Collection;
import java.util.Vector;

/** Static helpers of the app. */
public final class AppHelpers {
	/** The open descriptor of the content the app was launched with. */
	public static ParcelFileDescriptor launchDescriptor;

	/** The file path of a content://media URI, or null when the provider has none. */
	public static String queryFilePath(Activity activity, Uri uri) {
		try (Cursor cursor = activity.getContentResolver().query(uri, new String[] { "_data" }, null, null, null)) {
			if (cursor != null && cursor.moveToFirst())
				return cursor.getString(0);
		} catch (RuntimeException e) {
			// No such column or provider: no path.
		}
		return null;
	}

	/** A polygon's index list as triangles, fanned out from its first corner. */
	public static Collection triangulate(Vector polygon) {
		Vector<Object> triangles = new Vector<>();
		for (int i = 1; i + 1 < polygon.size(); i++) {
			triangles.add(polygon.get(0));
			triangles.add(polygon.get(i));
			triangles.add(polygon.get(i + 1));
		}
		return triangles;
	}

	/**
	 * One 20-byte notification of the Daydream controller as its data, from the controller's
	 * published packet layout; a shorter packet throws.
	 */
	public static R.RemoteData parseControllerPacket(byte[] packet) {
		if (packet.length < 20)
			throw new IllegalArgumentException("Packet of " + packet.length + " bytes, 20 expected");
		int[] b = new int[20];
		for (int i = 0; i < 20; i++)
			b[i] = packet[i] & 0xff;
		// Orientation, acceleration and gyro x, y, z: 13-bit fields, each sign-extended from bit 12.
		int[] f = { (b[1] & 0x03) << 11 | b[2] << 3 | (b[3] & 0x80) >> 5, (b[3] & 0x1f) << 8 | b[4],
				b[5] << 5 | (b[6] & 0xf8) >> 3, (b[6] & 0x07) << 10 | b[7] << 2 | (b[8] & 0xc0) >> 6,
				(b[8] & 0x3f) << 7 | (b[9] & 0xfe) >> 1, (b[9] & 0x01) << 12 | b[10] << 4 | (b[11] & 0xf0) >> 4,
				(b[11] & 0x0f) << 9 | b[12] << 1 | (b[13] & 0x80) >> 7, (b[13] & 0x7f) << 6 | (b[14] & 0xfc) >> 2,
				(b[14] & 0x03) << 11 | b[15] << 3 | (b[16] & 0xe0) >> 5 };
		for (int i = 0; i < f.length; i++)
			f[i] = f[i] << 19 >> 19;
		float angle = (float) (2 * Math.PI / 4095), accel = 8 * 9.8f / 4095, rate = (float) (2048 / 180.0 * Math.PI / 4095);
		// (0, 0) is no finger on the pad.
		float x = ((b[16] & 0x1f) << 3 | (b[17] & 0xe0) >> 5) / 255f, y = ((b[17] & 0x1f) << 3 | (b[18] & 0xe0) >> 5) / 255f;
		return new R.RemoteData(b[0] << 1 | (b[1] & 0x80) >> 7, (b[1] & 0x7c) >> 2,
				new R.Orientation(f[0] * angle, f[1] * angle, f[2] * angle),
				new R.Accelerometer(f[3] * accel, f[4] * accel, f[5] * accel),
				new R.Gyroscope(f[6] * rate, f[7] * rate, f[8] * rate),
				new R.TouchpadEvent(x, y, x != 0 || y != 0),
				(b[18] & 0x01) != 0, (b[18] & 0x02) != 0, (b[18] & 0x04) != 0, (b[18] & 0x08) != 0, (b[18] & 0x10) != 0);
	}
}
