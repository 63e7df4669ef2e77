// Stand-in for libVLC, written for this JVM host: the real engine is native Android code that
// can't load here. Only the members the app uses are provided.
package org.videolan.libvlc.util;

public final class HWDecoderUtil {

	public enum AudioOutput {
		OPENSLES, AUDIOTRACK
	}

	private HWDecoderUtil() {
	}

	/** This host has no audio device to look up, so it answers the plain Android AudioTrack. */
	public static AudioOutput getAudioOutputFromDevice() {
		return AudioOutput.AUDIOTRACK;
	}
}
