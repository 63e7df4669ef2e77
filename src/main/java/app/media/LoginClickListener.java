/*
 * Collects the user name, password and store choice from the inflated login view when the dialog's
 * button is clicked. It hands them to the libvlc login dialog through postLogin, which answers the
 * pending login request.
 */
package app.media;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import se.meltafen.vrtv.R;

public final class LoginClickListener implements DialogInterface.OnClickListener {
    public final FileSelectDismissListener dialogHandler;
    public final org.videolan.libvlc.Dialog.LoginDialog loginDialog;
    public final View dialogView;

    public LoginClickListener(FileSelectDismissListener dialogHandler, View dialogView, org.videolan.libvlc.Dialog.LoginDialog loginDialog) {
        this.dialogHandler = dialogHandler;
        this.dialogView = dialogView;
        this.loginDialog = loginDialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The views are looked up at click time, so they hold what the user typed, and dialogView
        // must be the layout that contains these three ids.
        final TextView userText = (TextView)dialogView.findViewById(R.id.login_dialog_user);
        final TextView pwdText = (TextView)dialogView.findViewById(R.id.login_dialog_pwd);
        final CheckBox storeItem = (CheckBox)dialogView.findViewById(R.id.login_dialog_store);

        final String user = userText.getText().toString();
        final String pwd = pwdText.getText().toString();
        final boolean shouldStore = storeItem.isChecked();

        // The checkbox state goes as the third argument of postLogin, next to the typed user and
        // password.
        loginDialog.postLogin(user, pwd, shouldStore);
    }
}
