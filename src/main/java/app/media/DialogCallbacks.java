/*
 * Receives libVLC dialog events for a DisplayActivity; only the login request does anything, and
 * every other callback is empty. A login for a known uri is answered from the stored credentials.
 * A new uri pauses playback, stores an empty Credentials entry and asks the user through
 * dialogView, and AuthResultListener handles the reply.
 */
package app.media;

import java.util.HashMap;

import org.videolan.libvlc.Dialog;

import se.meltafen.vrtv.DisplayActivity;

public final class DialogCallbacks implements Dialog.Callbacks {
    public final DisplayActivity activity;

    @Override
    public final void onCanceled(Dialog dialog) {
    }

    @Override
    public final void onDisplay(Dialog.ErrorMessage message) {
    }

    @Override
    public final void onDisplay(Dialog.LoginDialog dialog) {
        HashMap<String, Credentials> entries = DisplayActivity.credentialsByUri;
        DisplayActivity activity = this.activity;
        // Credentials are remembered per item uri in the shared credentialsByUri map. A uri seen
        // before is answered from the map without asking libVLC to store the login.
        if (entries.containsKey(activity.mediaPlayer.currentItem.uri)) {
            Credentials credentials = entries.get(activity.mediaPlayer.currentItem.uri);
            // A uri mapped to null counts as known but gets no answer from here.
            if (credentials != null) {
                dialog.postLogin(credentials.user, credentials.password, false);
            }

        } else {
            // Unregisters callbacks from the LibVLC instance before prompting, so later libVLC
            // dialogs do not reach this object.
            Dialog.setCallbacks(LibVlcFactory.getInstance(), null);
            Credentials credentials = new Credentials();
            // The empty entry marks the uri as seen, so a later login request for it takes the
            // first branch and posts whatever user and password the entry holds by then.
            entries.put(this.activity.mediaPlayer.currentItem.uri, credentials);
            this.activity.mediaPlayer.pause();
            // Index 1 is "Ok", which matches the which == 1 test in AuthResultListener.
            String[] buttons = new String[2];
            buttons[0] = "Cancel";
            buttons[1] = "Ok";
            this.activity.dialogView.showDialog("Authentication required", "This resource requires authentication.\nVRTV will switch to 2D for authentication", buttons, new AuthResultListener(this));
        }
    }

    @Override
    public final void onDisplay(Dialog.ProgressDialog dialog) {
    }

    @Override
    public final void onDisplay(Dialog.QuestionDialog dialog) {
    }

    @Override
    public final void onProgressUpdate(Dialog.ProgressDialog dialog) {
    }

    public DialogCallbacks(DisplayActivity activity) {
        this.activity = activity;
    }

}
