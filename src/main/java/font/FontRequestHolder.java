package font;

import se.meltafen.vrtv.RegularPlayerActivity;

import subtitle.MediaHandle;

/** Where a loader's result goes, chosen by {@code kind}. */
public final class FontRequestHolder {
    public final int kind;
    public final Object target;

    public FontRequestHolder(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    public void deliver(Object result) {
        switch (kind) {
            case 22:
                // A loaded subtitle track goes to the 2D player.
                ((RegularPlayerActivity) target).subtitleTrack = (MediaHandle) result;
                break;
        }
    }
}
