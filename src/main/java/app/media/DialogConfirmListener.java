/*
 * Handles the positive button of two kinds of dialog, chosen by mode. In mode 0 it reads the user,
 * password and remember fields from the dialog layout, returns them to the AuthActivity owner as a
 * result Intent and finishes that activity. In any other mode the dialog view itself is an
 * EditText whose text becomes a MediaItem handed to the file browser fragment of the MainActivity
 * owner.
 */
package app.media;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import se.meltafen.vrtv.AuthActivity;
import se.meltafen.vrtv.MainActivity;
import se.meltafen.vrtv.R;

public final class DialogConfirmListener implements DialogInterface.OnClickListener {
    public final app.BaseActivity owner;
    public final View dialogView;
    /**
     * The mode also fixes the casts in onClick: 0 needs an AuthActivity owner, and every other
     * value needs a MainActivity owner and an EditText dialogView, else ClassCastException.
     */
    public final int mode; // 0 = auth confirm, otherwise custom URI entry

    public DialogConfirmListener(app.BaseActivity activity, View dialogView, int mode) {
        this.mode = mode;
        owner = activity;
        this.dialogView = dialogView;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0:
                // Auth dialog confirmed: return the entered values
                Intent result = new Intent();
                TextView userText = (TextView) dialogView.findViewById(R.id.url);
                TextView passwordText = (TextView) dialogView.findViewById(R.id.text);
                CheckBox remember = (CheckBox) dialogView.findViewById(R.id.remember);
                // Extras are keyed "1" to "4": user, password, remember flag and the static
                // AuthActivity.path, so whoever reads this result must use the same keys.
                result.putExtra("1", userText.getText().toString());
                result.putExtra("2", passwordText.getText().toString());
                result.putExtra("3", remember.isChecked());
                result.putExtra("4", AuthActivity.path);
                AuthActivity owner = (AuthActivity) this.owner;
                owner.setResult(Activity.RESULT_OK, result);
                owner.finish();
                break;
            default:
                // Custom URI entered: hand it to the file browser fragment
                Editable text = ((EditText) dialogView).getText();
                // Blank or whitespace-only input closes the dialog without selecting anything.
                if (text.toString().trim().length() == 0) break;
                BrowserFragment fragment = (BrowserFragment) ((MainActivity) this.owner).getFragmentManager()
                        .findFragmentByTag("fileSelectFragment");
                // With no fragment tagged fileSelectFragment the entry is dropped without notice.
                if (fragment != null) {
                    MediaItem item = new MediaItem(text.toString(), text.toString(), 1, true, null);
                    fragment.selectItem(item, true);
                }
                break;
        }
    }
}
