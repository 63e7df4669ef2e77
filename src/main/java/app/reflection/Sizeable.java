/*
 * Declares a single size method for types that report an int count.
 */
package app.reflection;

public interface Sizeable {
    int size();
}
