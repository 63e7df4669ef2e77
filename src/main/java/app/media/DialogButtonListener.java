/*
 * Routes a dialog click to one of four private handlers, chosen by the buttonIndex fixed at
 * construction rather than by the which value the dialog reports.
 */
package app.media;

import android.content.DialogInterface;

public final class DialogButtonListener implements DialogInterface.OnClickListener {
    public final int buttonIndex;

    public DialogButtonListener(int buttonIndex) {
        this.buttonIndex = buttonIndex;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The switch reads only buttonIndex, and which is passed on unchanged; any index outside 0
        // to 3, such as -1 or 4, falls to default and cancels the dialog.
        switch (buttonIndex) {
            case 0:
                onPositiveClick(dialog, which);
                break;
            case 1:
                onNegativeClick(dialog, which);
                break;

            case 2:
                onNeutralClick(dialog, which);
                break;

            case 3:
                onItemClick(dialog, which);
                break;
            default:
                dialog.cancel();
        }
    }

    private void onPositiveClick(DialogInterface dialog, int which) {
    }

    private void onNegativeClick(DialogInterface dialog, int which) {
    }

    private void onNeutralClick(DialogInterface dialog, int which) {

    }

    private void onItemClick(DialogInterface dialog, int which) {
    }

}
