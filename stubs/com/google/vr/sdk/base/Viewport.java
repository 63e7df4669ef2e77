// Stand-in for the Google VR SDK written for this JVM host (the real SDK is a device runtime
// that can't be had here).
package com.google.vr.sdk.base;

/** A rectangle of the drawing surface, in pixels, that one eye is drawn into. */
public class Viewport {
    public int x;
    public int y;
    public int width;
    public int height;

    public void setViewport(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
