/*
 * Detects a sudden jolt in accelerometer readings and posts a FlushTask to the handler when one is
 * found. run raises the thread priority, prepares a Looper, registers this object at the fastest
 * sensor rate and then loops, so it blocks the thread that runs it. The fields sensorManager,
 * accelerometer, history, distances and handler must all be set before run starts. Each nonzero
 * reading joins a sliding history of at most 41 samples. Once at least 40 samples are held, the
 * older and the newer block of 20 are each measured by their distance to the latest sample. A
 * match clears the history, so detection waits for 40 fresh samples.
 */
package app.media;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import java.util.ArrayList;

import se.meltafen.vrtv.DisplayActivity;
import app.tasks.FlushTask;

public final class ShakeDetector implements Runnable, SensorEventListener {

    public SensorManager sensorManager;
    public Sensor accelerometer;
    public ArrayList history;
    /**
     * Reused scratch space for one block of 20 distances; it must hold exactly 20 entries, or
     * extra slots would enter the minimum and maximum.
     */
    public float[] distances;
    public DisplayActivity activity;
    public Handler handler;

    @Override
    public void onSensorChanged(SensorEvent event) {

        int size = 40;
        int backgroundSize = 20;


        if (event.sensor.equals(accelerometer)) {
            // All-zero readings are skipped and never enter the history.
            if (event.values[0] != 0 || event.values[1] != 0 || event.values[2] != 0) {
                // Cloned because the framework may reuse the event's values array for later
                // events.
                float[] currentValue = event.values.clone();
                float[] latest;

                // Removing at 41 before adding keeps the history at 41 samples at most; with 41
                // samples the latest is entry 40, outside both blocks.
                if (history.size() > size) history.remove(0);
                history.add(currentValue);

                if (history.size() >= size) {
                    float[] averageDistance = new float[2];
                    float[] maximumDistance = new float[2];
                    float[] minimumDistance = new float[2];

                    latest = (float[]) history.get(history.size() - 1);

                    // distances of the older and the newer half of the history to the latest sample
                    for (int offset = 0; offset < 2; offset++) {
                        // Block 0 covers entries 0 to 19 and block 1 covers entries 20 to 39.
                        int shift = offset * backgroundSize;
                        int i;
                        for (i = 0; i < backgroundSize; i++) {
                            float[] values = (float[]) history.get(shift + i);
                            float[] difference = new float[3];

                            difference[0] = (values[0] - latest[0]);
                            difference[1] = (values[1] - latest[1]);
                            difference[2] = (values[2] - latest[2]);

                            distances[i] = (float) Math.sqrt(difference[0] * difference[0] + difference[1] * difference[1] + difference[2] * difference[2]);
                        }
                        float sum = 0;
                        // average
                        for (float dist : distances) sum += dist;
                        averageDistance[offset] = (sum / distances.length);

                        // maximum
                        float max = -1;
                        for (float dist : distances) max = Math.max(dist, max);
                        maximumDistance[offset] = max;

                        float min = Float.MAX_VALUE;
                        for (float dist : distances) min = Math.min(dist, min);
                        minimumDistance[offset] = min;
                    }
                    // Fires when some older sample lies within 30 of the latest reading while some
                    // newer sample lies more than 130 away, meaning a large swing that has come
                    // back near its earlier value.
                    if (minimumDistance[0] < 30.0 && maximumDistance[1] > 130.0) {
                        history.clear();
                        // The task is posted only while an activity is attached, and the check is
                        // made under this object's lock.
                        synchronized(this) {
                            if (activity != null)
                                handler.post(new FlushTask(15, this));
                        }
                    }
                }
            }
        }
    }

    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        Looper.prepare();
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_FASTEST);
        Looper.loop();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
