/*
 * Final, empty subclass of ListBase that adds no members.
 */
package app.core;

public final class ListHolder extends ListBase {}
