/*
 * Turns a Bluetooth remote's reported state into callbacks and a controller orientation matrix. On
 * construction, three coroutines on the main dispatcher start collecting scan results, connection
 * state and input data from ControllerState. Connection changes update isConnected, reset the
 * orientation when not connected, and notify the callback. The button, home and touchpad methods
 * detect edges by comparing each RemoteData sample with fields saved from the previous one, so
 * they must see samples in order from a single thread. The control methods act directly on the
 * manager behind remote.
 */
package se.meltafen.vrtv

import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import app.bluetooth.DisconnectGattTask
import app.bluetooth.ScanEventHandler
import app.media.RemoteInputHandler
import R.ConnectionState
import R.ControllerState
import R.RemoteData
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class DdRemoteController(context: Context) {

    companion object {
        /**
         * Minimum travel along the swipe's main axis, in touchpad units; TOUCH_SLOP caps travel on
         * the other axis.
         */
        private const val TOUCH_SWIPE_MIN = 0.2f
        private const val TOUCH_SLOP = 0.2f
        /**
         * Milliseconds from touch-down to lift-off; a slower gesture is not treated as a swipe.
         */
        private const val SWIPE_MAX_TIME = 700L
        private const val RECENTER_HOLD_MS = 1000L
    }

    /** Controller orientation as a 4×4 column-major rotation matrix, identity until updated. */
    @Volatile var orientationMatrix = FloatArray(16).also {
        it[0] = 1f; it[5] = 1f; it[10] = 1f; it[15] = 1f
    }

    /** Position of the pointer origin: [x, y, z]. */
    val position = floatArrayOf(0f, -0.05f, -0.15f)

    interface Callback {
        fun onConnectionStateChanged(connected: Boolean)
        fun onClickButton()
        fun onAppButton()
        fun onVolumeUp()
        fun onVolumeDown()
        fun onHomeButton()
        fun onRecenter()
        fun onSwipeLeft()
        fun onSwipeRight()
        fun onSwipeUp()
        fun onSwipeDown()
    }

    var callback: Callback? = null

    @Volatile var isConnected = false
        private set

    @JvmField val remote = ControllerState(context)
    // Scope for the flow collectors, running on the main thread.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * The collectors start as soon as the object exists, so remote must be built first. Under the
     * SupervisorJob, one collector failing does not cancel the other two.
     */
    init {
        scope.launch { collectScanResults() }
        scope.launch { collectState() }
        scope.launch { collectData() }
    }

    // Edge-detection state for button events
    private var prevClick   = false
    private var prevApp     = false
    private var prevHome    = false
    private var prevVolUp   = false
    private var prevVolDown = false
    private var homePressedTime = 0L
    private var homePressActive = false
    private var recenterFired = false

    // Edge-detection state for touchpad swipes
    private var prevTouching  = false
    private var touchDownX    = 0f
    private var touchDownY    = 0f
    private var touchDownTime = 0L
    // Last position with a finger on the pad: the lift-off sample itself reads (0, 0)
    private var lastTouchX    = 0f
    private var lastTouchY    = 0f

    // =========================================================================
    // Flow collectors
    // =========================================================================


    suspend fun collectData() {
        remote._remoteData.collect(RemoteInputHandler(this, 0))
    }

    suspend fun collectScanResults() {
        remote._scanResults.collect(RemoteInputHandler(this, 1))
    }

    suspend fun collectState() {
        remote._connectionState.collect { state ->
            val connected = state == ConnectionState.CONNECTED
            isConnected = connected
            // Any state other than CONNECTED, including DISCONNECTING, resets orientation to
            // identity before the callback, if one is set, is told.
            if (state != ConnectionState.CONNECTED) {
                // Writes the identity into the current array in place, whereas
                // updateOrientationMatrix swaps in a new array.
                orientationMatrix[0] = 1f; orientationMatrix[1] = 0f; orientationMatrix[2] = 0f; orientationMatrix[3] = 0f
                orientationMatrix[4] = 0f; orientationMatrix[5] = 1f; orientationMatrix[6] = 0f; orientationMatrix[7] = 0f
                orientationMatrix[8] = 0f; orientationMatrix[9] = 0f; orientationMatrix[10] = 1f;
                orientationMatrix[11] = 0f; orientationMatrix[12] = 0f; orientationMatrix[13] = 0f;
                orientationMatrix[14] = 0f; orientationMatrix[15] = 1f
            }
            callback?.let {
                it.onConnectionStateChanged(connected)
            }
        }
    }

    // =========================================================================
    // Button + touchpad processing
    // =========================================================================

    fun processButtons(data: RemoteData) {
        // Each event fires on release, when a button goes from true to false. For example, click
        // samples true, true, false fire onClickButton once, on the third sample.
        val click   = data._buttonClick
        val app     = data._buttonApp
        val volUp   = data._buttonVolumeUp
        val volDown = data._buttonVolumeDown

        if (!click   && prevClick)   callback?.onClickButton()
        if (!app     && prevApp)     callback?.onAppButton()
        if (!volDown && prevVolDown) callback?.onVolumeDown()
        if (!volUp   && prevVolUp)   callback?.onVolumeUp()

        prevClick   = data._buttonClick
        prevApp     = app
        prevVolDown = volDown
        prevVolUp   = volUp
    }

    /**
     * A press that ends before RECENTER_HOLD_MS fires onHomeButton on release; a longer hold fires
     * onRecenter once and suppresses onHomeButton. Release is seen when buttonHome reads false.
     */
    fun processHomeButton(data: RemoteData) {
        val homePressedNow = data._buttonHome

        if (homePressedNow && !homePressActive) {
            homePressActive = true
            homePressedTime = SystemClock.elapsedRealtime()
            recenterFired = false
        }

        // Checked on every sample while the button is held, so onRecenter fires on the first
        // sample at or after 1000 ms. If no sample arrives during the hold, it does not fire until
        // the next one.
        if (homePressedNow && homePressActive && !recenterFired &&
            SystemClock.elapsedRealtime() - homePressedTime >= RECENTER_HOLD_MS
        ) {
            callback?.onRecenter()
            recenterFired = true
        }

        // Release clears homePressActive, so the next press starts a fresh timer and resets
        // recenterFired.
        if (!homePressedNow && homePressActive) {
            if (!recenterFired) callback?.onHomeButton()
            homePressActive = false
        }
    }

    fun processTouchpad(data: RemoteData) {
        val t  = data._touchpad
        val x  = t._x
        val y  = t._y
        val touching = t._clicking

        // The touch-down position and time are recorded only on the false-to-true edge.
        if (touching && !prevTouching) {
            touchDownX    = x
            touchDownY    = y
            touchDownTime = SystemClock.elapsedRealtime()
        }

        // Displacement uses the last sample taken while touching, not x and y, which read zero at
        // lift-off. Example: down at (0.1, 0.5), last at (0.6, 0.55) after 400 ms gives dx 0.5 and
        // dy 0.05, so onSwipeRight fires. A diagonal with both offsets at 0.2 or more fires
        // nothing.
        if (!touching && prevTouching) {
            val dx      = lastTouchX - touchDownX
            val dy      = lastTouchY - touchDownY
            val elapsed = SystemClock.elapsedRealtime() - touchDownTime
            if (elapsed < SWIPE_MAX_TIME) {
                when {
                    kotlin.math.abs(dy) < TOUCH_SLOP && kotlin.math.abs(dx) > TOUCH_SWIPE_MIN ->
                        if (dx > 0) callback?.onSwipeRight() else callback?.onSwipeLeft()
                    kotlin.math.abs(dx) < TOUCH_SLOP && kotlin.math.abs(dy) > TOUCH_SWIPE_MIN ->
                        if (dy > 0) callback?.onSwipeDown() else callback?.onSwipeUp()
                }
            }
        }
        prevTouching = touching
        // Updated after the lift-off check so that check still sees the previous touching
        // position.
        if (touching) { lastTouchX = x; lastTouchY = y }
    }

    /** Builds a rotation matrix from a rotation vector (axis scaled by angle) and remaps its axes. */
    fun updateOrientationMatrix(x: Float, y: Float, z: Float) {
        // The vector's length is the rotation angle in radians. A near-zero vector leaves the
        // previous matrix in place rather than dividing by zero.
        val norm = sqrt(x * x + y * y + z * z)
        if (norm < 1e-6f) return
        val qx = x / norm
        val qy = y / norm
        val qz = z / norm
        val cs = cos(norm)
        val ss = sin(norm)
        val omc = 1f - cs

        // Rodrigues' rotation formula, written column by column. For example, m[1], the entry in
        // row 1 and column 0, is qx·qy·(1−cos) + qz·sin.
        val m = floatArrayOf(
            qx * qx * omc + cs, qx * qy * omc + qz * ss, qx * qz * omc - qy * ss, 0f,
            qx * qy * omc - qz * ss, qy * qy * omc + cs, qy * qz * omc + qx * ss, 0f,
            qx * qz * omc + qy * ss, qy * qz * omc - qx * ss, qz * qz * omc + cs, 0f,
            0f, 0f, 0f, 1f
        )
        // In column-major form this maps x to −z, keeps y, and maps z to x: a quarter turn about
        // y, applied after m.
        val temp = floatArrayOf(
            0f, 0f, -1f, 0f,
            0f, 1f, 0f, 0f,
            1f, 0f, 0f, 0f,
            0f, 0f, 0f, 1f
        )

        val out = FloatArray(16)
        android.opengl.Matrix.multiplyMM(out, 0, temp, 0, m, 0)
        // Publishes a fresh array through the volatile field, so readers never see a half-written
        // matrix.
        orientationMatrix = out
    }

    // =========================================================================
    // Public control methods
    // =========================================================================

    fun disconnect() {
        val bleManager = remote._manager
        // The state is set to DISCONNECTING before any teardown begins.
        bleManager.connectionState.value = ConnectionState.DISCONNECTING
        val receiver = bleManager.bondReceiver
        // The receiver is unregistered only if set and then nulled, so a second call does not
        // unregister it again. Android throws when unregistering a receiver that is not
        // registered.
        if (receiver != null) {
            bleManager.context.unregisterReceiver(receiver)
        }
        bleManager.bondReceiver = null
        bleManager.stopScan()
        // GATT teardown is posted to the main looper, so it runs after the current main-thread
        // work instead of inline.
        Handler(Looper.getMainLooper()).post(DisconnectGattTask(bleManager))
    }

    fun recenter() {
        val bleManager = remote._manager
        bleManager.sendRecenter(bleManager.gatt)
    }

    fun startScan() {
        val bleManager = remote._manager
        val messages = bleManager.messages
        val adapter = bleManager.adapter
        val scanner = adapter?.bluetoothLeScanner
        when {
            // A null scanner also covers a null adapter, so the next branch's adapter!! cannot be
            // null there.
            scanner == null    -> messages.tryEmit("Bluetooth not available")
            !adapter!!.isEnabled -> messages.tryEmit("Bluetooth is disabled")
            else -> {
                // Any running scan is stopped first, so only the newly stored ScanEventHandler
                // receives results. The null filter list scans all devices.
                bleManager.stopScan()
                val sch = ScanEventHandler(bleManager)
                bleManager.scanCallback = sch
                scanner.startScan(
                    null,
                    ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build(),
                    sch
                )
            }
        }
    }

    fun stopScan() {
        remote._manager.stopScan()
    }
}
