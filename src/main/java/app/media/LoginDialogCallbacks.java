/*
 * Answers libvlc dialog requests for the app, and acts only on login requests. For a login it
 * builds an AlertDialog from the login_dialog layout. A Login button there sends the typed
 * credentials back through LoginClickListener. A cancel listener reports the close to the file
 * browser fragment through FileSelectDismissListener. If the activity is already finishing, the
 * request is dismissed instead.
 */
package app.media;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import se.meltafen.vrtv.MainActivity;
import se.meltafen.vrtv.R;

public final class LoginDialogCallbacks implements org.videolan.libvlc.Dialog.Callbacks {
    /**
     * The dialog is built on the Activity held in its mainActivity field, while this object itself
     * is what the cancel handler casts.
     */
    public final MainActivity activity;

    public LoginDialogCallbacks(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDisplay(org.videolan.libvlc.Dialog.ErrorMessage error) {
    }

    @Override
    public void onDisplay(final org.videolan.libvlc.Dialog.LoginDialog loginDialog) {
        final Activity mainActivity = activity.mainActivity;
        final FileSelectDismissListener dialogHandler = new FileSelectDismissListener();
        dialogHandler.activity = activity;
        // Inflated without a parent because the AlertDialog hosts the view through setView.
        final View v = mainActivity.getLayoutInflater().inflate(R.layout.login_dialog, null, false);

        // When the activity is finishing, no dialog is shown and the login request is dismissed.
        if (mainActivity.isFinishing()) {
            loginDialog.dismiss();
            return;
        }

        // Only the cancel path notifies the browser fragment; pressing Login closes the dialog
        // without calling dialogHandler.
        new AlertDialog.Builder(mainActivity)
                .setTitle("Authentication required")
                .setView(v)
                .setOnCancelListener(dialogHandler)
                .setPositiveButton("Login", new LoginClickListener(dialogHandler, v, loginDialog))
                .show();
    }

    @Override
    public void onDisplay(org.videolan.libvlc.Dialog.QuestionDialog dialog) {
    }

    @Override
    public void onDisplay(org.videolan.libvlc.Dialog.ProgressDialog dialog) {

    }

    @Override
    public void onCanceled(org.videolan.libvlc.Dialog dialog) {
    }

    @Override
    public void onProgressUpdate(org.videolan.libvlc.Dialog.ProgressDialog dialog) {

    }
}
