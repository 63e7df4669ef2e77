package se.meltafen.vrtv;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.opengl.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.vr.ndk.base.DaydreamApi;
import com.google.vr.ndk.base.GvrLayout;
import com.google.vr.sdk.base.GvrView;
import com.google.vr.sdk.base.HeadTransform;

import java.util.ArrayList;
import java.io.File;
import java.net.DatagramSocket;
import java.util.HashMap;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.egl.EGLConfig;

import org.videolan.libvlc.Dialog;

import app.bravedor.render.PlaybackController;
import app.bravedor.render.RenderContext;
import app.bravedor.render.VideoRenderer;
import app.bravedor.render.Widget;
import app.media.ActivityTask;
import app.media.ItemSelectTask;
import app.media.KeyMappings;
import app.media.AuthResultListener;
import app.media.Credentials;
import app.media.ActivityTimerTask;
import app.media.DialogCallbacks;
import app.media.HostPingTask;
import app.media.LabeledThumbnailView;
import app.media.LibVlcFactory;
import app.media.MediaItem;
import app.media.MediaListener;
import app.media.MediaSettings;
import app.media.NtpClient;
import app.media.PlayerControl;
import app.media.ShakeDetector;
import app.media.VideoPlayer;
import app.media.VlcPlayer;
import app.media.VrPermissionListener;
import app.task.DispatchTask;
import cache.ImageCache;
import kotlin.Unit;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.flow.FlowKt;
import playback.MediaHandle;

/**
 * The VR player. A GvrLayout in gvrContainer presents glView, whose renderer (renderContext) draws
 * renderer for each eye, and mediaPlayer plays the item on libVLC or on Android's player. It is
 * started with the item in the extra dataSourceMD (or a VIEW data URI) and optionally
 * projectionType, screenType, videoType, lastPos and vrmode.
 */
public class DisplayActivity extends Activity implements MediaListener, DdRemoteController.Callback {
    /** Set once an instance is destroyed, for the tasks that run later. */
    public static final AtomicBoolean destroyed = new AtomicBoolean();
    /** Logins per item uri, answered to libVLC's next request for the item (DialogCallbacks). */
    public static final HashMap<String, Credentials> credentialsByUri = new HashMap<>();

    public ViewGroup gvrContainer;
    /** Shown only outside VR mode. */
    public View overlayView;
    public GvrLayout gvrLayout;
    public GvrView glView;
    public RenderContext renderContext;
    public VideoRenderer renderer;
    public PlaybackController mediaPlayer;
    public MediaHandle mediaHandle;
    public boolean mediaReady;
    public boolean vrModeEnabled;
    public int windowWidth;
    public int windowHeight;
    public int aspectMode;
    public long fuseStart = -1L;
    public long frameTime;
    /** The item's saved settings; the position goes into lastPos when the player is released. */
    public MediaSettings playbackState;
    /** The start position from the extras, taken over the saved one when above 0; -1 once used. */
    public long lastPos;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /** The Daydream controller and the shake detector, at work while the activity is started. */
    public DdRemoteController controller;
    public ShakeDetector shakeDetector;
    private Job controllerMessages;
    private boolean controllerConnected;
    public final Activity context = this;
    /** Held in a Daydream session: the dialogs leave VR with it before their 2D part. */
    public DaydreamApi daydreamApi;
    /** The VR dialog, drawn over each eye (renderContext's overlay). */
    public Widget dialogView;
    /** The overlay's halves, showing loading while no media is ready. */
    public LabeledThumbnailView primaryPanel;
    public LabeledThumbnailView secondaryPanel;
    /** Talks to the peer (pref_IP) on syncThread while the activity is active. */
    public final NtpClient ntpClient = new NtpClient();
    public Thread syncThread;
    /** Asks the peer to start together, then reports the position to it. */
    public Timer syncTimer;
    /** Starts playback at the agreed time, or after a wait, while syncThread listens. */
    public Timer playTimer;
    /** When the peer last asked for a pause (elapsedRealtime). */
    public long pauseTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        destroyed.set(false);
        setContentView(R.layout.activity_display);
        gvrContainer = findViewById(R.id.gvrContainer);
        overlayView = findViewById(R.id.overlayView);

        renderContext = new RenderContext(this) {
            @Override
            public void onSurfaceCreated(EGLConfig config) {
                super.onSurfaceCreated(config);
                // The item is opened once its video texture exists.
                runOnUiThread(new ActivityTask(DisplayActivity.this, 0));
            }

            @Override
            public void onNewFrame(HeadTransform headTransform) {
                updateVideoFrame();
                super.onNewFrame(headTransform);
            }
        };
        renderer = new VideoRenderer(renderContext, this, this);
        renderer.displayActivity = this;
        // Nothing feeds a border texture (secondaryTexture), so no border is drawn over the video.
        renderer.drawBorder = false;
        renderContext.renderers.add(renderer);
        mediaPlayer = new PlaybackController(renderer, this);

        glView = new GvrView(this);
        glView.setRenderer(renderContext);
        gvrLayout = new GvrLayout(this);
        gvrLayout.setPresentationView(glView);
        gvrContainer.addView(gvrLayout, 0);
        // The preferences hide the layout's buttons once it is up.
        gvrContainer.post(new DispatchTask(this, this, 6, false));
        initDialogs();

        Intent intent = getIntent();
        mediaPlayer.currentItem = (MediaItem) intent.getSerializableExtra("dataSourceMD");
        if (mediaPlayer.currentItem == null && intent.getData() != null) {
            mediaPlayer.currentItem = MainActivity.createMedia(this, intent.getData());
        }
        lastPos = intent.getLongExtra("lastPos", -1L);
        vrModeEnabled = intent.getBooleanExtra("vrmode", true);
        new ActivityTask(this, 2).run();
    }

    @Override
    public void onResume() {
        super.onResume();
        gvrLayout.onResume();
        startSync();
        // Back from a pause the video texture exists, so the item opens again at once.
        if (renderer.frameTexture != null && mediaPlayer.playerControl == null) {
            loadMedia();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        stopSync();
        releasePlayer();
        gvrLayout.onPause();
    }

    @Override
    public void onDestroy() {
        destroyed.set(true);
        releasePlayer();
        gvrLayout.shutdown();
        super.onDestroy();
    }

    /**
     * Looks for the Daydream controller (what keeps it from scanning is shown to the user) and
     * runs the shake detector on its own thread.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (controller == null) {
            controller = new DdRemoteController(this);
            controller.setCallback(this);
        }
        controllerMessages = FlowKt.launchIn(FlowKt.onEach(controller.remote._manager.messages,
                (message, continuation) -> {
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return Unit.INSTANCE;
                }), CoroutineScopeKt.MainScope());
        startController(true);
        shakeDetector = new ShakeDetector();
        shakeDetector.sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        shakeDetector.accelerometer = shakeDetector.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        shakeDetector.history = new ArrayList();
        shakeDetector.distances = new float[20];
        shakeDetector.handler = handler;
        shakeDetector.activity = this;
        new Thread(shakeDetector, "ShakeDetector").start();
    }

    /**
     * Scans for the controller once the permissions that a scan needs are granted (Android 12 and
     * later: BLUETOOTH_SCAN and BLUETOOTH_CONNECT; older ones: the location), else asks for them
     * (request 5) when ask is set.
     */
    private void startController(boolean ask) {
        String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new String[] { Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT }
                : new String[] { Manifest.permission.ACCESS_FINE_LOCATION };
        for (String permission : permissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                if (ask) {
                    requestPermissions(permissions, 5);
                }
                return;
            }
        }
        controller.startScan();
    }

    /** Stops the shake detector and disconnects the controller. */
    @Override
    public void onStop() {
        synchronized (shakeDetector) {
            shakeDetector.activity = null;
        }
        shakeDetector.sensorManager.unregisterListener(shakeDetector);
        controllerMessages.cancel(null);
        controller.remote._manager.messages.resetReplayCache();
        controller.disconnect();
        super.onStop();
    }

    /** Back returns to the browser. */
    @Override
    public void onBackPressed() {
        new ActivityTask(this, 1).run();
    }

    /**
     * Opens mediaPlayer.currentItem with the player that pref_video_useandroidplayer picks, and
     * shows it with the projection, screen type, video type and position of the extras, else of
     * the item's saved settings, else the defaults (plane, flat, monocular, start).
     */
    public void loadMedia() {
        MediaItem item = mediaPlayer.currentItem;
        if (destroyed.get() || item == null) {
            return;
        }
        releasePlayer();
        if (renderer.frameTexture == null) {
            renderer.textureMatrix = new float[16];
            Matrix.setIdentityM(renderer.textureMatrix, 0);
            renderer.frameTexture = new SurfaceTexture(renderer.textureId);
            renderer.frameTexture.setOnFrameAvailableListener(renderer);
            renderer.frameSurface = new Surface(renderer.frameTexture);
        }
        if (needsStoragePermission(item.uri)) {
            dialogView.showDialog("Permission required", "VRTV needs to read the storage to play this.\nVRTV will switch to 2D to ask for it", new String[]{"Cancel", "Ok"}, new VrPermissionListener(this));
            return;
        }
        MediaSettings saved = ImageCache.getInstance().get(item.uri);
        playbackState = saved != null ? saved : new MediaSettings(item.uri);
        Intent intent = getIntent();
        renderer.setMedia(item.uri,
                setting(intent.getStringExtra("projectionType"), playbackState.projectionType, R.string.projection_Plane),
                setting(intent.getStringExtra("screenType"), playbackState.screenType, R.string.stereotype_flat),
                setting(intent.getStringExtra("videoType"), playbackState.videoType, R.string.eyemonocular),
                lastPos > 0 ? lastPos : playbackState.lastPos);
        setAspectMode(aspectMode);
        boolean useAndroidPlayer = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("pref_video_useandroidplayer", false);
        PlayerControl player = useAndroidPlayer ? new VideoPlayer() : new VlcPlayer();
        renderer.player = player;
        mediaPlayer.open(this, player, renderer.frameSurface);
        if (!renderContext.scene.contains(renderer)) {
            renderContext.scene.add(renderer);
        }
    }

    private String setting(String extra, String saved, int defaultId) {
        return extra != null ? extra : saved != null ? saved : getString(defaultId);
    }

    /** Stores the position as the 2D player does, then releases the player. */
    public void releasePlayer() {
        PlayerControl player = mediaPlayer.playerControl;
        if (player == null) {
            return;
        }
        playbackState.lastPos = player.getCurrentPosition();
        ImageCache.getInstance().put(playbackState);
        ImageCache.getInstance().save(this);
        lastPos = -1L;
        renderer.player = null;
        mediaPlayer.release();
    }

    /**
     * The handle goes to VrPermissionListener (panels and overlay). Ready media gets the pending
     * seek, then plays (with a peer, at the moment agreed with it) unless another player has taken
     * its place.
     */
    @Override
    public void onMediaReady(MediaHandle handle) {
        new VrPermissionListener(this).onMediaReady(handle);
        if (handle == null) {
            return;
        }
        PlayerControl player = mediaPlayer.playerControl;
        renderer.onMediaPrepared(player);
        if (!syncWithPeer()) {
            handler.post(new DispatchTask(renderer, player, 5, false));
        }
    }

    /**
     * Fits the screen to the window's aspect ratio and places a Plane in front of the camera, beyond
     * the near plane, at twice its half-size: its edges are about 27 degrees off the view's centre,
     * so it is seen whole. Panoramas stay around the eye. mode is kept for the next call.
     */
    public void setAspectMode(int mode) {
        aspectMode = mode;
        if (windowWidth > 0 && windowHeight > 0) {
            renderer.setAspect((float) windowWidth / windowHeight, 1f);
            boolean plane = getString(R.string.projection_Plane).equals(renderer.projectionType);
            renderer.offsetZ = plane ? -2f * renderer.scaleFactor : 0f;
            renderer.updateModelMatrix();
        }
    }

    /** Called off the UI thread with the item to play instead; it is loaded on the UI thread. */
    public void setMedia(MediaItem item) {
        mediaPlayer.currentItem = item;
        // The start's extras describe the first item only; another one gets its saved settings.
        setIntent(new Intent());
        runOnUiThread(new ActivityTask(this, 0));
    }

    /** Opens the next (kind 0) or the previous (kind 1) media file of the current item's folder. */
    public void selectItem(int kind) {
        new ItemSelectTask(this, this, kind).execute(new MediaItem[] { mediaPlayer.currentItem });
    }

    /** Keys mapped on the controls screen to the next or previous item or to the browser. */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (KeyMappings.instance().remoteKeyFor(keyCode)) {
            case NEXT:
                selectItem(0);
                return true;
            case PREVIOUS:
                selectItem(1);
                return true;
            case OPEN_FILEBROWSER:
                new ActivityTask(this, 1).run();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    // The Daydream controller's buttons and swipes.

    @Override
    public void onConnectionStateChanged(boolean connected) {
        if (connected != controllerConnected) {
            controllerConnected = connected;
            Toast.makeText(this, connected ? R.string.controller_connected : R.string.controller_disconnected,
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClickButton() {
        // A shown VR dialog takes the click as its trigger.
        if (dialogView.onTrigger(renderContext.headTracker.headView)) {
            return;
        }
        PlayerControl player = mediaPlayer.playerControl;
        if (player != null && player.isPlaying()) {
            mediaPlayer.pause();
        } else {
            renderer.playMedia();
        }
    }

    @Override
    public void onAppButton() {
        vrModeEnabled = !vrModeEnabled;
        new ActivityTask(this, 2).run();
    }

    @Override
    public void onVolumeUp() {
        ((AudioManager) getSystemService(AUDIO_SERVICE)).adjustStreamVolume(AudioManager.STREAM_MUSIC,
                AudioManager.ADJUST_RAISE, 0);
    }

    @Override
    public void onVolumeDown() {
        ((AudioManager) getSystemService(AUDIO_SERVICE)).adjustStreamVolume(AudioManager.STREAM_MUSIC,
                AudioManager.ADJUST_LOWER, 0);
    }

    @Override
    public void onHomeButton() {
        new ActivityTask(this, 1).run();
    }

    @Override
    public void onRecenter() {
        renderContext.recenter();
        controller.recenter();
    }

    @Override
    public void onSwipeLeft() {
        PlayerControl player = renderer.player;
        if (player != null) {
            player.seekTo(Math.max(0, player.getCurrentPosition() - renderer.skipMillis));
        }
    }

    @Override
    public void onSwipeRight() {
        renderer.skipForward();
    }

    @Override
    public void onSwipeUp() {
        selectItem(1);
    }

    @Override
    public void onSwipeDown() {
        selectItem(0);
    }

    /** Takes the newest video frame and its transform into the texture before the eyes are drawn. */
    void updateVideoFrame() {
        synchronized (renderer) {
            if (!renderer.mainFrameReady) {
                return;
            }
            renderer.mainFrameReady = false;
        }
        renderer.frameTexture.updateTexImage();
        renderer.frameTexture.getTransformMatrix(renderer.textureMatrix);
    }

    /**
     * The VR dialog and the loading panels; libVLC's logins are asked through DialogCallbacks and
     * a tap on the view is the dialog's trigger.
     */
    private void initDialogs() {
        dialogView = renderContext.overlay;
        primaryPanel = ((CardboardOverlayView) overlayView).leftView;
        secondaryPanel = ((CardboardOverlayView) overlayView).rightView;
        onMediaReady(null);
        daydreamApi = DaydreamApi.create(this);
        Dialog.setCallbacks(LibVlcFactory.getInstance(), new DialogCallbacks(this));
        glView.setOnClickListener(v -> dialogView.onTrigger(renderContext.headTracker.headView));
    }

    /** The overlay redraws with the panels as they now are. */
    public void updateOverlay() {
        overlayView.invalidate();
    }

    /** A file on external storage that can't be read while READ_EXTERNAL_STORAGE isn't granted. */
    private boolean needsStoragePermission(String location) {
        Uri uri = Uri.parse(location);
        String path = uri.getPath();
        return (uri.getScheme() == null || "file".equals(uri.getScheme())) && path != null
                && path.startsWith(Environment.getExternalStorageDirectory().getPath()) && !new File(path).canRead()
                && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Once VR is left (2: storage permission, 3: login) the dialog's Ok goes on in 2D. A login from
     * AuthActivity (4) is kept for its item, which loads again with the callbacks registered.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == 2) {
            new VrPermissionListener(this).onAction(1);
        } else if (requestCode == 3) {
            new AuthResultListener(new DialogCallbacks(this)).onAction(1);
        } else if (requestCode == 4) {
            Credentials credentials = new Credentials();
            credentials.user = data.getStringExtra("1");
            credentials.password = data.getStringExtra("2");
            credentialsByUri.put(data.getStringExtra("4"), credentials);
            Dialog.setCallbacks(LibVlcFactory.getInstance(), new DialogCallbacks(this));
            loadMedia();
        }
    }

    /** The storage permission granted (request 1), the item loads; the Bluetooth ones (5), the controller starts. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadMedia();
        } else if (requestCode == 5) {
            startController(false);
        }
    }

    /** The peer's time exchanges and commands are taken on syncThread while the activity is active. */
    private void startSync() {
        ntpClient.display = this;
        playTimer = new Timer();
        syncThread = new Thread(ntpClient, "NtpClient");
        syncThread.start();
    }

    /**
     * The listening socket is closed and its thread awaited: the port is free only once the
     * thread has left its receive, and the next start binds it.
     */
    private void stopSync() {
        syncThread.interrupt();
        DatagramSocket socket = ntpClient.socket;
        if (socket != null) {
            socket.close();
        }
        try {
            syncThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (syncTimer != null) {
            syncTimer.cancel();
        }
        playTimer.cancel();
    }

    /**
     * With pref_IP set, asks the peer to start in 2 s together with this device, which then
     * reports its position every 5 s; false without a peer.
     */
    private boolean syncWithPeer() {
        String host = PreferenceManager.getDefaultSharedPreferences(this).getString("pref_IP", "").trim();
        if (host.isEmpty()) {
            return false;
        }
        if (syncTimer != null) {
            syncTimer.cancel();
        }
        syncTimer = new Timer();
        syncTimer.schedule(new HostPingTask(this, host, 1), 0L);
        syncTimer.schedule(new HostPingTask(this, host, 0), 2000L, 5000L);
        return true;
    }

    /** Starts playback at time (wall clock, ms); frameTime is the start reference. */
    public void scheduleAt(long time) {
        frameTime = SystemClock.elapsedRealtime();
        long delay = Math.max(0L, time - System.currentTimeMillis());
        playTimer.schedule(new ActivityTimerTask(this, delay), delay);
    }

    /**
     * The peer's report: it was at timeMs at startVideoMs (this device's clock). Returns this
     * device's lead over the peer's position now; ahead, this device waits that long itself.
     */
    public long syncAudioVideo(long startVideoMs, long timeMs) {
        PlayerControl player = renderer.player;
        if (player == null) {
            return 0L;
        }
        long lead = player.getCurrentPosition() - (timeMs + System.currentTimeMillis() - startVideoMs);
        if (lead > 0) {
            player.pause();
            frameTime = SystemClock.elapsedRealtime();
            playTimer.schedule(new ActivityTimerTask(this, lead), lead);
        }
        return lead;
    }
}
