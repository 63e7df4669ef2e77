/*
 * Parses the first given path as UTF-8 text with MediaHandle.parse on a background thread. The
 * resulting track, or null, goes to holder.deliver on the UI thread.
 */
package media;

import android.os.AsyncTask;
import android.util.Log;

import font.FontRequestHolder;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import subtitle.MediaHandle;

/** Loads the first of the given subtitle files (SRT) off the UI thread and hands the track on. */
public class Widget extends AsyncTask<String[], Void, MediaHandle> {
    public final FontRequestHolder holder;

    public Widget(FontRequestHolder holder) {
        this.holder = holder;
    }

    @Override
    protected MediaHandle doInBackground(String[]... files) {
        // Only the first path of the first array is read. An empty or null array gives null, which
        // onPostExecute still delivers.
        if (files[0] == null || files[0].length == 0) {
            return null;
        }
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                new FileInputStream(files[0][0]), StandardCharsets.UTF_8))) {
            return MediaHandle.parse(in);
        } catch (IOException | RuntimeException e) {
            // Read errors and runtime errors from the parser are logged and give null, so the
            // holder hears of the failure.
            Log.e("VRTV", "Subtitles not read from " + files[0][0], e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(MediaHandle track) {
        holder.deliver(track);
    }
}
