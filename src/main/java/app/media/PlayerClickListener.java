/*
 * Click handler for the player screen: whatever its action code, each click makes the same
 * RegularPlayerActivity.toggleControls call on the stored activity.
 */
package app.media;

import android.view.View;

import se.meltafen.vrtv.RegularPlayerActivity;

public final class PlayerClickListener implements View.OnClickListener {

    /**
     * Only selects a switch branch; case 0 and every other value run the same call.
     */
    public final int action;
    public final RegularPlayerActivity activity;

    public PlayerClickListener(RegularPlayerActivity activity, int action) {
        super();
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        switch (action) {
            case 0:
                RegularPlayerActivity.toggleControls(activity);
                break;
            default:
                RegularPlayerActivity.toggleControls(activity);
                break;
        }
    }

}
