package app.flow;

/** Takes one log line. */
public interface Sink {
    void accept(String message);
}
