/*
 * Activity that shows a login dialog built from the auth_dialog layout and keeps the intent's
 * "path" extra in a static field. The Login button is handled by DialogConfirmListener, created
 * with index 0. Cancelling also dismisses the dialog, so onDismiss is where the activity sets
 * RESULT_CANCELED and finishes.
 */
package se.meltafen.vrtv;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import app.BaseActivity;
import app.media.DialogConfirmListener;

public class AuthActivity extends BaseActivity implements android.content.DialogInterface.OnDismissListener, android.content.DialogInterface.OnCancelListener {

    /**
     * Static, so the value outlives this instance; each onCreate overwrites it, with null when the
     * extra is absent.
     */
    public static String path;

//Public Methods
    @Override
    public final void onCancel(DialogInterface dialog) {}

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        View dialogView = getLayoutInflater().inflate(R.layout.auth_dialog, null, false);
        path = getIntent().getStringExtra("path");
        new AlertDialog.Builder(this).setTitle("Authentication required").setView(dialogView).setOnDismissListener(this).setOnCancelListener(this).setPositiveButton("Login", new DialogConfirmListener(this, dialogView, 0)).show();
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        // This also runs after the Login button, because the dialog dismisses itself after a
        // button press.
        setResult(RESULT_CANCELED);
        finish();
    }

}
