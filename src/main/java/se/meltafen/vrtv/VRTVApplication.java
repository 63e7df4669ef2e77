package se.meltafen.vrtv;

import android.app.Application;
import android.content.Context;

/** The application; it keeps its Context where code without one reaches it. */
public class VRTVApplication extends Application {
	public static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
	}
}
