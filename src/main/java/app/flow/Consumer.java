package app.flow;

/** Takes one value into a flow (a connection state, controller data or a scan result). */
public interface Consumer<T> {
    void accept(T value);
}
