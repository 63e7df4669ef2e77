package app.util;

/** Text helpers. */
public final class TextUtil {

    /**
     * Maps a PanoramaGeometry.classifyBitmap code to the case of StatusMessages.getStatusText:
     * 3 (halves alike side by side) to 1, 4 (top and bottom) to 2, 1 (neither) to 3, others to 0.
     */
    public static int stateIndex(int code) {
        switch (code) {
            case 3:
                return 1;
            case 4:
                return 2;
            case 1:
                return 3;
            default:
                return 0;
        }
    }
}
