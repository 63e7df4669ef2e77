// Stand-in for libVLC, written for this JVM host: the real engine is native Android code that
// can't load here. Only the members the app uses are provided, plus two helpers that MediaPlayer
// and MediaBrowser share to ask for a login.
package org.videolan.libvlc;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.function.Consumer;

/**
 * Dialogs libVLC asks the app to show. The stand-in only ever asks for a login: a location whose
 * URI names a user but no password (scheme://user@host/path) is listed or played only after
 * LoginDialog.postLogin answers. No credentials are checked.
 */
public abstract class Dialog {
	private final String text;

	Dialog(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	/**
	 * Registers the callbacks that are asked for logins on behalf of libVLC; null clears them.
	 */
	public static void setCallbacks(LibVLC libVLC, Callbacks callbacks) {
		if (libVLC != null) {
			libVLC.dialogCallbacks = callbacks;
		}
	}

	/**
	 * Stand-in helper: true when the location names a user but no password.
	 */
	public static boolean needsLogin(Uri location) {
		String userInfo = location == null ? null : location.getUserInfo();
		return userInfo != null && userInfo.indexOf(':') < 0;
	}

	/**
	 * Stand-in helper: asks the callbacks registered for libVLC with a LoginDialog. onDisplay is
	 * posted to the main looper because the app's callbacks show an AlertDialog there. The first
	 * postLogin hands onLogin the location without its user part, on the thread that answers.
	 * Returns false, asking nothing, when no callbacks are registered.
	 */
	public static boolean requestLogin(LibVLC libVLC, Uri location, Consumer<Uri> onLogin) {
		final Callbacks callbacks = libVLC == null ? null : libVLC.dialogCallbacks;
		if (callbacks == null) {
			return false;
		}
		final LoginDialog dialog = new LoginDialog(withoutUser(location), onLogin);
		new Handler(Looper.getMainLooper()).post(() -> callbacks.onDisplay(dialog));
		return true;
	}

	/** scheme://user@host/path becomes scheme://host/path. */
	static Uri withoutUser(Uri location) {
		String authority = location.getEncodedAuthority();
		if (authority == null) {
			return location;
		}
		return location.buildUpon().encodedAuthority(authority.substring(authority.lastIndexOf('@') + 1)).build();
	}

	public interface Callbacks {
		void onDisplay(ErrorMessage dialog);

		void onDisplay(LoginDialog dialog);

		void onDisplay(QuestionDialog dialog);

		void onDisplay(ProgressDialog dialog);

		void onCanceled(Dialog dialog);

		void onProgressUpdate(ProgressDialog dialog);
	}

	/** Never raised by the stand-in. */
	public static class ErrorMessage extends Dialog {
		ErrorMessage(String text) {
			super(text);
		}
	}

	public static class LoginDialog extends Dialog {
		private final Uri location;
		private Consumer<Uri> onLogin;

		LoginDialog(Uri location, Consumer<Uri> onLogin) {
			super("Please enter a user name and password for " + location);
			this.location = location;
			this.onLogin = onLogin;
		}

		/**
		 * Continues the browse or playback that asked, with the location without its user part.
		 * Only the first answer counts; the credentials are neither checked nor stored.
		 */
		public void postLogin(String username, String password, boolean store) {
			Consumer<Uri> next;
			synchronized (this) {
				next = onLogin;
				onLogin = null;
			}
			if (next != null) {
				next.accept(location);
			}
		}

		/** Cancels the request: the browse or playback that asked does not go on. */
		public void dismiss() {
			synchronized (this) {
				onLogin = null;
			}
		}
	}

	/** Never raised by the stand-in. */
	public static class QuestionDialog extends Dialog {
		QuestionDialog(String text) {
			super(text);
		}
	}

	/** Never raised by the stand-in. */
	public static class ProgressDialog extends Dialog {
		ProgressDialog(String text) {
			super(text);
		}
	}
}
