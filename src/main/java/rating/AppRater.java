package rating;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/** Asks the user to rate the app in the store; its counters live in preferences. */
public class AppRater implements DialogInterface.OnClickListener {
	public Context context;
	public SharedPreferences preferences;
	public SharedPreferences.Editor editor;
	public int launchThreshold;
	public int promptDelay;
	public int repeatMode;
	public String packageName;
	public String title;
	public long minInstallAge;

	public void showRateDialog() {
		new AlertDialog.Builder(context).setTitle(title).setPositiveButton("Rate now", this)
				.setNegativeButton("No, thanks", this).show();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Any answer is final: the prompt is never shown again.
		editor.putBoolean("clicked", true).apply();
		if (which == DialogInterface.BUTTON_POSITIVE) {
			try {
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
			} catch (ActivityNotFoundException e) {
				// No store app to open.
			}
		}
		dialog.dismiss();
	}
}
