/*
 * VR parameters provider that stores device and display parameters as serialized nano protobuf
 * messages in a Cardboard folder inside the app's private files directory. The constructor copies
 * an existing device-params file from external storage when no internal copy exists yet. Reads go
 * through readParams, which loads the whole file into a fresh message and returns null on any
 * failure. Writes go through writeParams, which overwrites the file and reports success as a
 * boolean. Recent headsets, user preferences and SDK configuration return fixed empty values or
 * null, and preference updates are accepted without being stored.
 */
package se.meltafen.vrtv;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.google.common.logging.nano.Vr$VREvent$SdkConfigurationParams;
import com.google.protobuf.nano.MessageNano;
import com.google.vr.cardboard.VrParamsProvider;
import com.google.vr.sdk.proto.nano.CardboardDevice$DeviceParams;
import com.google.vr.sdk.proto.nano.CardboardDevice$DeviceParamsList;
import com.google.vr.sdk.proto.nano.Display$DisplayParams;
import com.google.vr.sdk.proto.nano.Preferences;
import com.google.vr.sdk.proto.nano.SdkConfiguration$SdkConfigurationRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A {@link VrParamsProvider} that reads/writes its configuration files in
 * {@link android.content.Context#getFilesDir()}.
 */
public class AppStorageVrParamsProvider implements VrParamsProvider {

    private static final String TAG = "VrParamsProvider";
    private static final String CONFIG_DIR = "Cardboard";
    private static final String DEVICE_PARAMS_FILE = "current_device_params";
    private static final String DISPLAY_PARAMS_FILE = "phone_params";
    private final Context context;

    public AppStorageVrParamsProvider(Context context) {
        // The application context is kept instead of the passed one; it is what getFilesDir is
        // later called on.
        this.context = context.getApplicationContext();
        // Migration runs before any read, so a first readDeviceParams already sees the copied
        // file.
        migrateFromExternalStorage();
    }

    /**
     * Creates the destination folder, then streams the file in 4096-byte chunks. The nested
     * finally blocks close the output and then the input even when a read or write throws; the
     * exception still reaches the caller.
     */
    private static void copyFile(File src, File dst) throws IOException {
        dst.getParentFile().mkdirs();
        FileInputStream inStream = new FileInputStream(src);
        try {
            FileOutputStream outStream = new FileOutputStream(dst);
            try {
                byte[] buffer = new byte[4096];
                int bytesRead;
                while ((bytesRead = inStream.read(buffer)) != -1) {
                    outStream.write(buffer, 0, bytesRead);
                }
                outStream.flush();
            } finally {
                outStream.close();
            }
        } finally {
            inStream.close();
        }
    }

    /**
     * For example, DEVICE_PARAMS_FILE resolves to <filesDir>/Cardboard/current_device_params.
     */
    private File getConfigFile(String filename) {
        File filesDir = context.getFilesDir();
        File configDir = new File(filesDir, CONFIG_DIR);
        return new File(configDir, filename);
    }

    /**
     * Only the device params file is migrated, and an existing internal file is never overwritten.
     * Any exception, such as an unreadable external file, is logged as a warning and construction
     * continues.
     */
    private void migrateFromExternalStorage() {
        try {
            File externalDir = Environment.getExternalStorageDirectory();
            File externalConfigDir = new File(externalDir, CONFIG_DIR);
            File externalConfigFile = new File(externalConfigDir, DEVICE_PARAMS_FILE);
            File internalConfigFile = getConfigFile(DEVICE_PARAMS_FILE);
            if (externalConfigFile.exists() && !internalConfigFile.exists()) {
                copyFile(externalConfigFile, internalConfigFile);
            }
        } catch (Exception e) {
            Log.w(TAG, "Could not migrate Cardboard config from external storage", e);
        }
    }

    /**
     * A missing file makes FileInputStream throw, so the method returns null. Otherwise it reads
     * until size bytes arrive or the stream ends, then merges the bytes into a new instance;
     * malformed data also lands in the catch and yields null.
     */
    private <T extends MessageNano> T readParams(Class<T> paramClass, String filename) {
        File file = getConfigFile(filename);
        try {
            int size = (int) file.length();
            byte[] content = new byte[size];
            FileInputStream inputStream = new FileInputStream(file);
            try {
                int bytesRead = 0;
                while (bytesRead < size) {
                    int count = inputStream.read(content, bytesRead, size - bytesRead);
                    if (count < 0) {
                        break;
                    }
                    bytesRead += count;
                }
            } finally {
                inputStream.close();
            }
            // Requires the message class to have an accessible no-argument constructor, as
            // generated nano messages do.
            T paramInstance = paramClass.newInstance();
            MessageNano.mergeFrom(paramInstance, content);
            return paramInstance;

        } catch (Exception e) {
            Log.w(TAG, "Error reading " + filename, e);

            return null;
        }
    }

    /**
     * mkdirs is harmless if the folder already exists. Only IOException is caught, and it is
     * turned into a false return after logging.
     */
    private boolean writeParams(MessageNano paramInstance, String filename) {
        File file = getConfigFile(filename);
        File dir = file.getParentFile();
        dir.mkdirs();

        try {
            FileOutputStream outputStream = new FileOutputStream(file);
            try {
                outputStream.write(MessageNano.toByteArray(paramInstance));
                outputStream.flush();
            } finally {
                outputStream.close();
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Could not write " + filename, e);
            return false;
        }
    }

    @Override
    public void close() {}

    @Override
    public CardboardDevice$DeviceParams readDeviceParams() {
        return readParams(CardboardDevice$DeviceParams.class, DEVICE_PARAMS_FILE);
    }

    @Override
    public Display$DisplayParams readDisplayParams() {
        return readParams(Display$DisplayParams.class, DISPLAY_PARAMS_FILE);
    }

    @Override
    public CardboardDevice$DeviceParamsList readRecentHeadsets() {
        // Always an empty list rather than null, so callers can iterate without a check.
        CardboardDevice$DeviceParamsList result = new CardboardDevice$DeviceParamsList();
        result.params = new CardboardDevice$DeviceParams[0];
        return result;
    }

    @Override
    public Preferences.UserPrefs readUserPrefs() {
        return new Preferences.UserPrefs();
    }

    @Override
    public boolean writeDeviceParams(CardboardDevice$DeviceParams deviceParams) {
        return writeParams(deviceParams, DEVICE_PARAMS_FILE);
    }

    @Override
    public boolean updateUserPrefs(Preferences.UserPrefs updatedUserPrefs) {
        // The preferences are discarded, yet success is reported; readUserPrefs keeps returning
        // fresh default preferences.
        return true;
    }

    @Override
    public Vr$VREvent$SdkConfigurationParams readSdkConfigurationParams(SdkConfiguration$SdkConfigurationRequest request) {
        return null;
    }
}
