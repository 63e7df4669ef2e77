package subtitle;

/** One subtitle: its text, shown from start to end (ms). */
public final class SubtitleCue {
    public final long start;
    public final long end;
    public String text;

    public SubtitleCue(long start, long end) {
        this.start = start;
        this.end = end;
    }
}
