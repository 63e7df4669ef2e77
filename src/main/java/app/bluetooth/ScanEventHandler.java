/*
 * Keeps only scan hits whose advertised name exists and passes NameFilter, and forwards each as a
 * ScanResult2 to the manager's scan sink. Scan failures are turned into readable messages for the
 * manager's error logger.
 */
package app.bluetooth;

import R.ScanResult2;
import app.text.NameFilter;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

public final class ScanEventHandler extends ScanCallback {
    public final BleConnection manager;

    public ScanEventHandler(BleConnection manager) {
        this.manager = manager;
    }

    @Override
    public final void onScanResult(int callbackType, ScanResult result) {
        android.bluetooth.BluetoothDevice device = result.getDevice();
        String name = device.getName();
        // Devices with no advertised name are dropped before the filter is consulted. Nothing here
        // removes repeats, so a device reported twice is forwarded twice.
        if (name != null && NameFilter.accepts(name)) {
            manager.scanSink.accept(
                new ScanResult2(
                    name,
                    device.getAddress(),
                    result.getRssi()
                )
            );
        }
    }

    @Override
    public final void onScanFailed(int errorCode) {
        String errorMsg;
        switch (errorCode) {
            case ScanCallback.SCAN_FAILED_ALREADY_STARTED:
                errorMsg = "Scan already started";
                break;
            case ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                errorMsg = "App registration failed";
                break;
            case ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED:
                errorMsg = "BLE scan not supported";
                break;
            case ScanCallback.SCAN_FAILED_INTERNAL_ERROR:
                errorMsg = "Internal error";
                break;
            case ScanCallback.SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES:
                errorMsg = "Out of hardware resources";
                break;
            // Unlisted codes keep the number in the message; for example, code 99 gives "Unknown
            // scan error (code 99)".
            default:
                errorMsg = "Unknown scan error (code " + errorCode + ")";
        }
        manager.errorLogger.accept(errorMsg);
    }
}
