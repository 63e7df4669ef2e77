/*
 * Tells the fragment tagged fileSelectFragment that its dialog has closed, with the same
 * null-and-true call whether the dialog was cancelled or dismissed.
 */
package app.media;

import android.content.DialogInterface;

import se.meltafen.vrtv.MainActivity;

public final class FileSelectDismissListener implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {
    /**
     * Must be set before either callback fires, and must really be a MainActivity, because both
     * callbacks cast it.
     */
    public ActivityListener activity;

    @Override
    public void onCancel(DialogInterface unused) {
        final BrowserFragment fileFragment = (BrowserFragment) ((MainActivity) activity).getFragmentManager().findFragmentByTag("fileSelectFragment");
        // When no fragment with that tag is attached, the close goes unreported.
        if (fileFragment != null)
            fileFragment.onDialogClosed(null, true);
    }

    @Override
    public void onDismiss(DialogInterface unused) {
        final BrowserFragment fileFragment = (BrowserFragment) ((MainActivity) activity).getFragmentManager().findFragmentByTag("fileSelectFragment");
        if (fileFragment != null)
            fileFragment.onDialogClosed(null, true);
    }
}
