/*
 * Maps a player state code through TextUtil.stateIndex to the playing, paused or buffering string
 * for indices 1, 2 and 3. Any other index yields null, so callers must handle a missing text.
 */
package app.media;

import android.content.res.Resources;

import app.util.TextUtil;

import se.meltafen.vrtv.R;

public final class StatusMessages {
    public int code;

    public static String getStatusText(int code, Resources res) {
        switch (TextUtil.stateIndex(code)) {
            case 1:
                return res.getString(R.string.vlc_playing);
            case 2:
                return res.getString(R.string.vlc_paused);
            case 3:
                return res.getString(R.string.buffering);
            default:
                return null;
        }
    }
}
