package subtitle;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** A loaded subtitle track: its cues in time order and a cursor at the last cue found. */
public final class MediaHandle {
    public final List<SubtitleCue> cues = new ArrayList<>();
    public int currentIndex;

    /**
     * The cue shown at this time (start inclusive, end exclusive), or null between cues. The search
     * goes on from the last cue found, and starts over when the time went back before it.
     */
    public SubtitleCue getCueAt(long time) {
        int i = currentIndex < cues.size() && cues.get(currentIndex).start <= time ? currentIndex : 0;
        for (; i < cues.size() && cues.get(i).start <= time; i++) {
            if (time < cues.get(i).end) {
                currentIndex = i;
                return cues.get(i);
            }
        }
        return null;
    }

    /** SRT: blocks of a number, a "00:01:02,345 --> 00:01:04,000" line and text lines, ended by a blank line. */
    public static MediaHandle parse(BufferedReader in) throws IOException {
        MediaHandle track = new MediaHandle();
        SubtitleCue cue = null;
        String line;
        while ((line = in.readLine()) != null) {
            line = line.replace("\uFEFF", "").trim();
            if (line.contains("-->")) {
                String[] times = line.split("-->");
                cue = new SubtitleCue(time(times[0]), time(times[1]));
                track.cues.add(cue);
            } else if (line.isEmpty()) {
                cue = null;
            } else if (cue != null) {
                cue.text = cue.text == null ? line : cue.text + "\n" + line;
            }
        }
        return track;
    }

    private static long time(String text) {
        String[] parts = text.trim().split("\\s+")[0].split("[:,.]");
        return ((Long.parseLong(parts[0]) * 60 + Long.parseLong(parts[1])) * 60
                + Long.parseLong(parts[2])) * 1000 + Long.parseLong(parts[3]);
    }
}
