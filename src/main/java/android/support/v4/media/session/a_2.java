package android.support.v4.media.session;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.util.Collection;
import java.util.Vector;

/** Static helpers of the app. */
public final class a_2 {
	/** The open descriptor of the content the app was launched with. */
	public static ParcelFileDescriptor d;

	/** The file path of a content://media URI, or null when the provider has none. */
	public static String q(Activity activity, Uri uri) {
		try (Cursor cursor = activity.getContentResolver().query(uri, new String[] { "_data" }, null, null, null)) {
			if (cursor != null && cursor.moveToFirst())
				return cursor.getString(0);
		} catch (RuntimeException e) {
			// No such column or provider: no path.
		}
		return null;
	}

	/** A polygon's index list as triangles, fanned out from its first corner. */
	public static Collection P(Vector polygon) {
		Vector<Object> triangles = new Vector<>();
		for (int i = 1; i + 1 < polygon.size(); i++) {
			triangles.add(polygon.get(0));
			triangles.add(polygon.get(i));
			triangles.add(polygon.get(i + 1));
		}
		return triangles;
	}
}
