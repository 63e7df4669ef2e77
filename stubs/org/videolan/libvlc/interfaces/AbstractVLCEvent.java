// Stand-in for libVLC, written for this JVM host: the real engine is native Android code that
// can't load here. Only the members the app uses are provided.
package org.videolan.libvlc.interfaces;

/**
 * Base of the libVLC events; type holds the event code (for the player: 260 Playing,
 * 266 EncounteredError, 267 TimeChanged).
 */
public abstract class AbstractVLCEvent {
	public final int type;

	protected AbstractVLCEvent(int type) {
		this.type = type;
	}
}
