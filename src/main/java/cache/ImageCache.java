package cache;

import android.content.Context;
import android.util.JsonReader;
import android.util.JsonWriter;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;

import app.media.MediaSettings;

import se.meltafen.vrtv.VRTVApplication;

/**
 * The view settings saved per media source (MediaSettings by dataSource), kept in the app's files
 * directory as a JSON array, and the browser's status object.
 */
public final class ImageCache {
    private static final String FILE_NAME = "media_settings.json";

    private static ImageCache instance;

    public final HashMap<String, MediaSettings> settings = new HashMap<>();
    /** BrowserFragment's status, as the detail view last showed it. */
    private Object status;

    /** The first call reads what was saved, so a save never drops settings of an earlier run. */
    public static synchronized ImageCache getInstance() {
        if (instance == null) {
            instance = new ImageCache();
            if (VRTVApplication.context != null) {
                instance.refresh(VRTVApplication.context);
            }
        }
        return instance;
    }

    public void setStatus(Object status) {
        this.status = status;
    }

    public synchronized MediaSettings get(String dataSource) {
        return settings.get(dataSource);
    }

    public synchronized void put(MediaSettings mediaSettings) {
        settings.put(mediaSettings.dataSource, mediaSettings);
    }

    /** Reads the saved settings again, in place of those held. */
    public synchronized void refresh(Context context) {
        settings.clear();
        try (JsonReader reader = new JsonReader(new FileReader(new File(context.getFilesDir(), FILE_NAME)))) {
            reader.beginArray();
            while (reader.hasNext()) {
                put(MediaSettings.readJson(reader));
            }
            reader.endArray();
        } catch (FileNotFoundException e) {
            // Nothing saved yet.
        } catch (IOException | RuntimeException e) {
            Log.e("VRTV", "reading " + FILE_NAME + ": " + e);
        }
    }

    public synchronized void save(Context context) {
        try (JsonWriter writer = new JsonWriter(new FileWriter(new File(context.getFilesDir(), FILE_NAME)))) {
            writer.beginArray();
            for (MediaSettings mediaSettings : settings.values()) {
                mediaSettings.writeJson(writer);
            }
            writer.endArray();
        } catch (IOException e) {
            Log.e("VRTV", "saving " + FILE_NAME + ": " + e);
        }
    }
}
