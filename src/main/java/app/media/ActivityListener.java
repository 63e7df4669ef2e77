package app.media;

/** The activity that hosts the browser. */
public interface ActivityListener {
}
