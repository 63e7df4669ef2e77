/*
 * Lazily builds one shared LibVLC engine from a fixed option list plus three user preferences,
 * then caches it for every later caller. VlcPlayer takes its engine from getInstance both for its
 * MediaPlayer and for each Media it opens. The preferences are read only on the first call, so
 * later changes don't affect the cached instance.
 */
package app.media;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.util.AndroidUtil;
import org.videolan.libvlc.util.HWDecoderUtil;

import se.meltafen.vrtv.VRTVApplication;

public abstract class LibVlcFactory {
	public static LibVLC instance;

	public static LibVLC getInstance() {
		if (instance == null) {
			Context context = VRTVApplication.context;
			ArrayList<String> args = new ArrayList<String>();
			args.add("--subsdec-encoding");
			// The subtitle decoder charset comes from pref_vlc_subs_encoding and falls back to
			// UTF-8 when the preference is unset.
			args.add(PreferenceManager.getDefaultSharedPreferences(context).getString("pref_vlc_subs_encoding", "UTF-8"));
			if (HWDecoderUtil.getAudioOutputFromDevice() == HWDecoderUtil.AudioOutput.OPENSLES) {
				args.add("--aout=opensles");
			} else {
				args.add("--aout=android_audiotrack");
			}
			args.add("--input-fast-seek");
			args.add("--vout=gles2,none");
			if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_vlc_audiostretch", false)) {
				args.add("--audio-time-stretch");
			} else {
				args.add("--no-audio-time-stretch");
			}
			args.add("--swscale-mode=0");

			// Frame skipping defaults to on: both skip options get 2 when it is enabled and 0 when
			// it is disabled, while the two loop-filter skips stay fixed at 4.
			boolean frameSkip = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_vlc_frameskip_ex", true);
			args.add("--avcodec-skip-frame");
			args.add(frameSkip ? "2" : "0");
			args.add("--avcodec-skip-idct");
			args.add(frameSkip ? "2" : "0");
			args.add("--avcodec-skiploopfilter");
			args.add("4");
			args.add("--ffmpeg-skiploopfilter");
			args.add("4");
			args.add("--audio-resampler");
			args.add("ugly");
			args.add("--avcodec-fast");

			args.add("--no-drop-late-frames");
			args.add("--skip-frames");

			args.add("--keystore");
			// Marshmallow and later releases get the encrypted file keystore, and older ones the
			// plaintext file; none is the fallback in both lists.
			if (AndroidUtil.isMarshMallowOrLater) {
				args.add("file_crypt,none");
			} else {
				args.add("file_plaintext,none");
			}
			args.add("--keystore-file");
			// The keystore file sits in the app-private "keystore" directory, which getDir creates
			// if it is absent.
			args.add(new File(context.getDir("keystore", Context.MODE_PRIVATE), "file").getAbsolutePath());

			instance = new LibVLC(context, args);
		}
		return instance;
	}
}
