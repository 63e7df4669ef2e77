/*
 * Builds a BleConnection from the application context and copies its connection state, received
 * frame and scan result flows into public fields. Callers can then observe the controller without
 * reaching into the manager.
 */
package R;

import app.bluetooth.BleConnection;
import kotlinx.coroutines.flow.SharedFlow;
import kotlinx.coroutines.flow.StateFlow;

import android.content.Context;

/**
 * Top-level controller state container.
 *
 * <p>Owns the [BleConnection] and exposes its state holders.</p>
 */
public final class ControllerState {
    public final BleConnection _manager;
    public final StateFlow<ConnectionState> _connectionState;
    public final SharedFlow<RemoteData> _remoteData;
    public final SharedFlow<ScanResult2> _scanResults;

    public ControllerState(Context context) {
        // The connection is given the application context rather than the caller's own context.
        Context applicationContext = context.getApplicationContext();
        _manager = new BleConnection(applicationContext);
        _connectionState = _manager.connectionState;
        _remoteData = _manager.remoteData;
        _scanResults = _manager.scanResults;
    }
}
