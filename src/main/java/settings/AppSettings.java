package settings;

/** The app's settings object, made on first use. */
public final class AppSettings {
	private static AppSettings instance;

	public static synchronized AppSettings get() {
		if (instance == null)
			instance = new AppSettings();
		return instance;
	}
}
