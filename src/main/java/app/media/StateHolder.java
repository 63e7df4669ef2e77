/*
 * A mutable holder for a single boolean "active" flag.
 */
package app.media;

public final class StateHolder {
    public boolean active;
}
