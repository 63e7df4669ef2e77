/*
 * Plays one media item in a flat 2D layout. onCreate reads the item and its view extras from the
 * launching intent and wires the surfaces, seek bars and buttons. onResume then either loads an
 * image through ImageLoadTask or builds a player, choosing VideoPlayer or VlcPlayer from the
 * pref_video_useandroidplayer preference. The player reports back through the VideoPlayerListener
 * callbacks, which resize the surfaces, move the position bar and, for the Android player, step
 * through subtitle cues. releasePlayer, called from onPause and onDestroy, writes the playback
 * position into ImageCache before dropping the player, so the next onResume finds the saved
 * settings for the same uri.
 */
package se.meltafen.vrtv;

import cache.ImageCache;

import font.FontRequestHolder;

import panel.EnvironmentPanel;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import app.ActivityDelegate;
import app.BaseActivity;

import subtitle.Button;
import subtitle.MediaHandle;
import subtitle.SubtitleCue;

import render.ImageLoadTask;
import render.RenderListener;

import widget.GestureListener;
import widget.ToolbarActionBar;


import app.media.BrowserFragment;
import app.media.MimeUtils;
import app.media.PlayerClickListener;
import app.media.PlayerControl;
import app.media.PlayerUiRunnable;
import app.media.VideoPlayer;
import app.media.VideoPlayerListener;
import app.media.VlcPlayer;
import app.media.MediaItem;
import app.media.MediaSettings;
import media.Widget;

/**
 * Regular 2D player activity that plays a video, either with the Android player
 * or with the VLC based player, or shows an image.
 */
public class RegularPlayerActivity extends BaseActivity implements VideoPlayerListener,
        SeekBar.OnSeekBarChangeListener, View.OnClickListener, RenderListener {

    /**
     * Receives the click listener and, in toggleControls, the system UI layout flags.
     */
    public View rootContainer;
    public View controlsContainer;
    /**
     * Passed as the flags argument to AudioManager; 0 sets none of its flags, so no system volume
     * panel is requested on changes.
     */
    public static final int DEFAULT_FLAGS = 0;

    /**
     * Last reported video size in pixels. releasePlayer resets both to 0, and updateVideoLayout
     * skips layout while their product is at most 1.
     */
    public int videoWidth, videoHeight;

    /**
     * MIME type from MimeUtils. A value starting with "image" switches onResume and
     * onPrepareOptionsMenu to image mode; null skips the UI update at the end of onResume.
     */
    public String mediaType;

    /**
     * Taken from the "dataSourceMD" extra, or else built from the intent's data URI; if it stays
     * null, onResume does nothing.
     */
    public MediaItem dataSource;
    /**
     * Settings for the current uri, loaded from ImageCache in onResume or created fresh there;
     * releasePlayer writes the player position into it before saving the cache.
     */
    public MediaSettings playbackState;
    /** The start position from the extras, taken over the saved one when above 0; 0 once used. */
    public long lastPos;
    /**
     * These three strings, like vrMode, are copied from the intent extras and handed unchanged to
     * DisplayActivity by the details button.
     */
    public String screenType;
    public String projectionType;
    public String videoType;
    /**
     * From the "vrmode" extra, which defaults to true when absent.
     */
    public boolean vrMode;
    public LinearLayout bottomBar;
    public LinearLayout playbackControls;
    public SeekBar brightnessSeekBar;
    public SeekBar volumeSeekBar;
    public SeekBar positionSeekBar;
    public TextView currentTimeText;
    public TextView durationText;
    public LinearLayout topBar;
    public ImageButton orientationButton;
    public ImageButton playPauseButton;
    public ImageButton seekBackButton;
    public ImageButton seekForwardButton;
    public ImageButton detailsButton;
    /**
     * Starts true in onCreate; toggleControls reads it to choose between hiding and showing.
     */
    public boolean controlsVisible;
    /**
     * video surface
     */
    public SurfaceView videoSurface;
    /**
     * Gets the fixed buffer size in updateVideoLayout and the keep-screen-on request in onResume.
     */
    public SurfaceHolder videoHolder;
    /**
     * subtitle surface
     */
    public SurfaceView subtitleSurface;
    /**
     * Set translucent in onCreate so that only drawn subtitle pixels cover the video below.
     */
    public SurfaceHolder subtitleHolder;

    public TouchImageView touchImage;

    /**
     * These tasks run on handler. toggleControls cancels fadeOutTask before posting fadeInTask,
     * and hideControls does the reverse, so only the last requested change runs.
     */
    public final PlayerUiRunnable fadeOutTask = new PlayerUiRunnable(this, 1);

    public final PlayerUiRunnable fadeInTask = new PlayerUiRunnable(this, 2);

    /**
     * Posted only through scheduleAutoHide. It is cancelled when a bar is shown from the menu or
     * when an image is opened.
     */
    public final PlayerUiRunnable autoHideTask = new PlayerUiRunnable(this, 3);

    /**
     * Attached in onCreate as the touch listener of the play/pause button, alongside its click
     * listener.
     */
    public final GestureListener touchListener = new GestureListener(1, this);

    /**
     * Null before onResume, while an image is shown, and after releasePlayer; the callers that can
     * run without a player check it first.
     */
    public PlayerControl player;
    public AudioManager audioManager;
    /**
     * Holds a Configuration.ORIENTATION_* value. It is saved under
     * "pref_ui2d_last_used_orientation" on each orientation button press and in onPause.
     */
    public int orientationMode;
    /**
     * Set to false when selectNextAudioTrack returns a negative index; onPrepareOptionsMenu uses
     * it to pick the audio icon.
     */
    public boolean hasAudioTrack = true;
    public FrameLayout videoFrame;
    public TextImageView subtitleView;
    /**
     * Copied from the preference in onResume. Cue lookup in onProgressUpdate and the subtitle
     * menu's plain on/off toggle apply only when this is true.
     */
    public boolean useAndroidPlayer;
    public boolean subtitlesEnabled;
    /**
     * End time of the last cue found; it is compared against the time passed to onProgressUpdate,
     * and -1 forces the next lookup.
     */
    public long subtitleEnd;
    public long subtitleStart;
    /**
     * Cue source for the Android player path; onPlaybackCompleted resets its currentIndex to 0.
     */
    public MediaHandle subtitleTrack;

    /**
     * Created with the activity on the main thread, so the tasks posted here run on the main
     * looper and may touch views.
     */
    public final Handler handler = new Handler();

    /**
     * Fades the view to alpha 0 while moving it up by its own height over 200 ms. The end of the
     * animation is handled by the EnvironmentPanel listener built with that view.
     */
    public static void fadeOutView(View view) {
        view.animate().alpha(0f).translationY(-view.getHeight()).setDuration(200).setListener(new EnvironmentPanel(3, view));
    }

    /**
     * Turns milliseconds into whole seconds, then peels off seconds and minutes by modulo 60. For
     * example, 3725000 ms gives 5 s, 2 min and 1 h, formatted as " 1:02:05". Under an hour, 65000
     * ms gives " 1:05". The leading field is padded with a space to width 2.
     */
    public static String formatTime(long time) {
        time /= 1000;

        long seconds = time % 60L;

        time /= 60;
        long minutes = time % 60L;

        time /= 60;
        long hours = time;

        if (hours > 0) {
            return String.format("%2d:%02d:%02d", hours, minutes, seconds);
        } else {
            return String.format("%2d:%02d", minutes, seconds);
        }
    }

    /**
     * Hides the controls if they are visible. Otherwise it lets content lay out under the system
     * bars, marks them visible, swaps a pending fade-out for a fade-in 200 ms later, and arms
     * auto-hide for 3 s.
     */
    public static void toggleControls(RegularPlayerActivity activity) {
        if (activity.controlsVisible) {
            activity.hideControls();
            return;
        }
        activity.rootContainer.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        activity.controlsVisible = true;

        activity.handler.removeCallbacks(activity.fadeOutTask);
        activity.handler.postDelayed(activity.fadeInTask, 200);
        activity.scheduleAutoHide(3000);
    }

    /**
     * Slides the controls container down by its own height and fades both bars out. It then swaps
     * any pending fade-in for a fade-out after 200 ms, the same length as the animations.
     */
    public final void hideControls() {
        controlsContainer.animate().translationY(controlsContainer.getHeight()).setDuration(200).setListener(new EnvironmentPanel(4, this));

        fadeOutView(bottomBar);
        fadeOutView(topBar);

        handler.removeCallbacks(fadeInTask);
        handler.postDelayed(fadeOutTask, 200);
    }

    /**
     * Does nothing without a player. The position is stored in playbackState and put into the
     * cache before save(this), so the saved cache includes it. Zeroing the size makes
     * updateVideoLayout leave the layout alone until the next player reports a size.
     */
    public final void releasePlayer() {
        if (player == null) {
            return;
        }
        playbackState.lastPos = player.getCurrentPosition();
        ImageCache.getInstance().put(playbackState);
        ImageCache.getInstance().save(this);
        player.release();
        player = null;
        videoWidth = 0;
        videoHeight = 0;
    }

    /**
     * Stores the size even when it returns early, so a later onConfigurationChanged can lay out
     * with it. It returns when the size is at most 1 pixel in area or the video surface is
     * missing.
     */
    public final void updateVideoLayout(int width, int height) {
        videoWidth = width;
        videoHeight = height;
        if (videoWidth * videoHeight <= 1 || videoHolder == null || videoSurface == null) {
            return;
        }

        // get screen size
        int w = getWindow().getDecorView().getWidth();
        int h = getWindow().getDecorView().getHeight();

        // getWindow().getDecorView() doesn't always take orientation into
        // account, we have to correct the values
        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        if (w > h && isPortrait || w < h && !isPortrait) {
            int i = w;
            w = h;
            h = i;
        }

        // Example: a 1920x1080 video has ratio 1.778. On a 2400x1080 landscape screen (ratio
        // 2.22), h becomes 2400/1.778 = 1350, so the top and bottom are cut. On a 1080x1920
        // portrait screen (ratio 0.5625), w becomes 1920*1.778 = 3413, so the sides are cut.
        float videoAR = (float) videoWidth / (float) videoHeight;
        float screenAR = (float) w / (float) h;

        // fill the screen, cropping the side that does not fit
        if (screenAR > videoAR) {
            h = (int) (w / videoAR);
        } else {
            w = (int) (h * videoAR);
        }

        // set display size
        this.videoHolder.setFixedSize(videoWidth, videoHeight);
        // The buffer keeps the video's own size while the view gets the scaled w by h, so the
        // surface stretches the buffer to fill the view.
        ViewGroup.LayoutParams lp = videoSurface.getLayoutParams();
        lp.width = w;
        lp.height = h;
        videoSurface.setLayoutParams(lp);
        videoSurface.invalidate();
        // The player is given the video's pixel size, not the scaled view size.
        if (player != null) {
            player.setWindowSize(videoWidth, videoHeight);
        }

        // set subtitle size
        lp = subtitleSurface.getLayoutParams();
        lp.width = w;
        lp.height = h;
        subtitleSurface.setLayoutParams(lp);

        lp = videoFrame.getLayoutParams();
        lp.width = w;
        lp.height = h;
        videoFrame.setLayoutParams(lp);

        // The subtitle text box is half the view width and a fifth of that in height; for w = 2400
        // it is 1200x240.
        float textWidth = w * 0.5f;
        lp = subtitleView.getLayoutParams();
        lp.width = (int) textWidth;
        lp.height = (int) (textWidth * 0.2f);
        subtitleView.setLayoutParams(lp);
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekBar == positionSeekBar) {
            if (player != null && fromUser) {
                long length = player.getDuration();
                long time = length * progress / seekBar.getMax();
                currentTimeText.setText(formatTime(time));
                player.seekTo((int) time);
                scheduleAutoHide(3000);
            }
        } else if (seekBar == brightnessSeekBar) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.screenBrightness = progress / (float) brightnessSeekBar.getMax();
            getWindow().setAttributes(lp);
        } else if (seekBar == volumeSeekBar) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress,
                    DEFAULT_FLAGS);
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar view) {
        if (view == positionSeekBar) {
            if (player != null && player.isPlaying()) {
                player.pause();
                view.setTag("wasplaying");
            }
        }
    }

    @Override
    public final void onStopTrackingTouch(SeekBar view) {
        if (view == positionSeekBar) {
            if (view.getTag() != null && player != null) {
                player.play();
            }
            view.setTag(null);
        }
    }

    /**
     * Removing the task before posting it means repeated calls push the deadline back instead of
     * stacking several runs.
     */
    public final void scheduleAutoHide(int delay) {
        handler.removeCallbacks(autoHideTask);
        handler.postDelayed(autoHideTask, delay);
    }

    @Override
    public final void onProgressUpdate(long time) {
        long length = player.getDuration();
        currentTimeText.setText(formatTime(time));
        durationText.setText(formatTime(length));
        if (length == 0) {
            positionSeekBar.setProgress(0);
        } else {
            positionSeekBar.setProgress((int) (positionSeekBar.getMax() * time / length));
        }
        if (useAndroidPlayer && subtitlesEnabled && subtitleTrack != null) {
            // subtitleEnd is the end time of the cue on screen. Once playback passes it, the text
            // is hidden until a later lookup shows text again.
            if (time > subtitleEnd) {
                subtitleView.setAlpha(0);
            }
            // A new cue is looked up only after the current cue's end time. subtitleEnd starts at
            // 0 and is set to -1 on completion and after a seek, so the first update after start,
            // a restart or a seek always triggers a lookup.
            if (time > subtitleEnd) {
                SubtitleCue cue = subtitleTrack.getCueAt(time);
                if (cue != null) {
                    if (cue.text != null) {
                        String text = cue.text;
                        // count lines
                        int count = 1, index = 0;
                        if (!text.isEmpty()) {
                            do {
                                index = text.indexOf("\n", index) + 1;
                                if (index != 0) {
                                    count++;
                                }
                            } while (index != 0);
                        }
                        // Only text with three or more lines is trimmed of surrounding whitespace.
                        // Newlines then become "<br>" for the subtitle view.
                        if (count > 2) {
                            text = text.trim();
                        }
                        text = text.replace("\n", "<br>");
                        subtitleStart = cue.start;
                        subtitleView.setText(text);
                        subtitleView.setAlpha(1);
                    }
                    // A cue with null text still moves subtitleEnd, so the next lookup waits until
                    // that cue ends. When no cue is found, subtitleEnd stays unchanged and the
                    // next update searches again.
                    subtitleEnd = cue.end;
                }
            }
        }
    }

    @Override
    public final void onVideoSizeChanged(int w, int h) {
        if (w * h == 0) {
            return;
        }

        this.videoWidth = w;
        this.videoHeight = h;
        updateVideoLayout(videoWidth, videoHeight);
    }

    @Override
    public final void onPlaybackCompleted() {
        if (subtitleTrack != null) {
            subtitleTrack.currentIndex = 0;
        }
        subtitleEnd = -1;
        subtitleView.setAlpha(0);

        long time = player.getCurrentPosition();
        onProgressUpdate(time);
    }

    /** After a seek the cue of the new time is looked up, as after completion. */
    @Override
    public final void onSeekComplete() {
        subtitleEnd = -1;
    }

    @Override
    public final void onFirstFrame() {
        videoSurface.setVisibility(View.VISIBLE);
        touchImage.setVisibility(View.GONE);

        handler.post(new PlayerUiRunnable(this, 0));
    }

    @Override
    public final void onImageSizeChanged(int width, int height) {
        touchImage.setVisibility(View.VISIBLE);
        videoSurface.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(View view) {
        if (view == orientationButton) {
            if (orientationMode == Configuration.ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                orientationMode = Configuration.ORIENTATION_PORTRAIT;
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                orientationMode = Configuration.ORIENTATION_LANDSCAPE;
            }
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putInt("pref_ui2d_last_used_orientation", orientationMode);
            editor.commit();
        } else if (view == playPauseButton) {
            if (player != null) {
                if (player.isPlaying()) {
                    player.pause();
                    playPauseButton.setImageResource(R.drawable.ic_play);
                } else {
                    player.play();
                    playPauseButton.setImageResource(R.drawable.ic_pause);
                }
            }
        } else if (view == seekBackButton || view == seekForwardButton) {
            // The step is the pref_timeSkip seconds that the VR player skips by as well.
            if (player != null) {
                // The default is 10 s, giving 10000 ms. Seeking back clamps at 0; for example,
                // from 4000 ms, max(0, -6000) gives 0.
                long step = PreferenceManager.getDefaultSharedPreferences(this).getInt("pref_timeSkip", 10) * 1000L;
                player.seekTo(Math.max(0, player.getCurrentPosition() + (view == seekBackButton ? -step : step)));
            }
        } else if (view == detailsButton) {
            // Forwards the same extras this activity received, but with lastPos taken from the
            // current playbackState.
            Intent intent = new Intent(this, DisplayActivity.class);
            intent.putExtra("dataSourceMD", dataSource);
            intent.putExtra("projectionType", projectionType);
            intent.putExtra("screenType", screenType);
            intent.putExtra("videoType", videoType);
            intent.putExtra("lastPos", playbackState.lastPos);
            intent.putExtra("vrmode", vrMode);
            startActivity(intent);
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateVideoLayout(videoWidth, videoHeight);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        setContentView(R.layout.activity_player_regular);
        ActivityDelegate actionBar = getSupportActionBar();
        if (actionBar != null) {
            // show the home-as-up button
            ToolbarActionBar decorToolbar = (ToolbarActionBar) actionBar.decorToolbar;
            actionBar.displayHomeAsUpSet = true;
            // Clears DISPLAY_HOME_AS_UP from the current options and sets it again, leaving the
            // other option bits unchanged.
            decorToolbar.setDisplayOptions(decorToolbar.displayOptions & ~ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_HOME_AS_UP);
            ColorDrawable color = new ColorDrawable(getColor(R.color.color_windows_accent));
            actionBar.containerView.setPrimaryBackground(color);
            actionBar.containerView.setElevation(0.0f);
        }

        controlsVisible = true;

        controlsContainer = findViewById(R.id.player_ui_controls_container);
        rootContainer = findViewById(R.id.root_container);

        final Intent intent = getIntent();
        dataSource = (MediaItem) intent.getSerializableExtra("dataSourceMD");
        if (dataSource == null) {
            Uri uri = intent.getData();
            if (uri != null) {
                dataSource = MainActivity.createMedia(this, uri);
            }
        }
        projectionType = intent.getStringExtra("projectionType");
        screenType = intent.getStringExtra("screenType");
        videoType = intent.getStringExtra("videoType");
        // A lastPos of 0 means no override; onResume uses it only when above 0.
        lastPos = intent.getLongExtra("lastPos", 0);
        vrMode = intent.getBooleanExtra("vrmode", true);

        if (dataSource != null) {
            // Computed here as well as in onResume, so the menu can choose image or video mode
            // from the start.
            mediaType = MimeUtils.getMimeType(dataSource.uri);
        }

        rootContainer.setOnClickListener(new PlayerClickListener(this, 0));

        videoSurface = (SurfaceView) findViewById(R.id.player_surface);
        subtitleSurface = (SurfaceView) findViewById(R.id.subtitles_surface);
        videoHolder = videoSurface.getHolder();
        subtitleHolder = subtitleSurface.getHolder();

        // Puts the subtitle surface above the video surface within the window's media layers.
        subtitleSurface.setZOrderMediaOverlay(true);
        subtitleHolder.setFormat(PixelFormat.TRANSLUCENT);

        touchImage = (TouchImageView) findViewById(R.id.player_touch_image_view);
        touchImage.setOnClickListener(new PlayerClickListener(this, 1));

        findViewById(R.id.action_button_play_pause).setOnTouchListener(touchListener);

        playbackControls = (LinearLayout) findViewById(R.id.playback_controls);

        positionSeekBar = (SeekBar) findViewById(R.id.playback_position_seekbar);
        positionSeekBar.setOnSeekBarChangeListener(this);
        // With a max of 1000, the position bar moves in steps of a thousandth of the duration.
        positionSeekBar.setMax(1000);
        currentTimeText = (TextView) findViewById(R.id.playback_current_time);
        durationText = (TextView) findViewById(R.id.playback_duration);

        // top bar
        topBar = (LinearLayout) findViewById(R.id.top_bar_container);
        brightnessSeekBar = (SeekBar) findViewById(R.id.brightness_seekbar);
        // Starts the bar at the system brightness on a 0..255 scale. If the setting is missing,
        // the max is never set to 255 and the bar keeps its defaults.
        try {
            int brightness = Settings.System.getInt(getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS);
            brightnessSeekBar.setMax(255);
            brightnessSeekBar.setProgress(brightness);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        brightnessSeekBar.setOnSeekBarChangeListener(this);

        // Queued on the bar's message queue, so it runs after onCreate returns.
        topBar.post(new PlayerUiRunnable(this, 4));

        // bottom bar
        bottomBar = (LinearLayout) findViewById(R.id.bottom_bar_container);

        volumeSeekBar = (SeekBar) findViewById(R.id.volume_seekbar);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // With the max equal to the stream maximum, each bar step is one volume index.
        volumeSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumeSeekBar.setProgress(volume);
        volumeSeekBar.setOnSeekBarChangeListener(this);

        bottomBar.post(new PlayerUiRunnable(this, 5));

        orientationMode = getResources().getConfiguration().orientation;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // A saved orientation takes precedence over the current configuration; the matching sensor
        // variant is then requested.
        orientationMode = pref.getInt("pref_ui2d_last_used_orientation", orientationMode);
        if (orientationMode == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        orientationButton = (ImageButton) findViewById(R.id.playback_track);
        orientationButton.setOnClickListener(this);

        playPauseButton = (ImageButton) findViewById(R.id.action_button_play_pause);
        playPauseButton.setOnClickListener(this);
        seekBackButton = (ImageButton) findViewById(R.id.action_button_seek_back);
        seekBackButton.setOnClickListener(this);
        seekForwardButton = (ImageButton) findViewById(R.id.action_button_seek_forward);
        seekForwardButton.setOnClickListener(this);
        detailsButton = (ImageButton) findViewById(R.id.action_button_details);
        detailsButton.setOnClickListener(this);

        videoFrame = (FrameLayout) findViewById(R.id.video_surface_frame);
        subtitleView = (TextImageView) findViewById(R.id.subtitles_view);
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.player_menu, menu);
        return true;
    }

    @Override
    public final void onDestroy() {
        // After onPause this finds no player, so releasePlayer returns at once.
        super.onDestroy();
        releasePlayer();
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_RAISE, DEFAULT_FLAGS);
                int currentVolume = audioManager
                        .getStreamVolume(AudioManager.STREAM_MUSIC);
                volumeSeekBar.setProgress(currentVolume);
                return true;

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_LOWER, DEFAULT_FLAGS);
                currentVolume = audioManager
                        .getStreamVolume(AudioManager.STREAM_MUSIC);
                volumeSeekBar.setProgress(currentVolume);
                return true;

            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_toggle_topbar) {
            if (topBar.getVisibility() == View.GONE) {
                if (bottomBar.getVisibility() != View.GONE) {
                    fadeOutView(bottomBar);
                }

                topBar.setVisibility(View.VISIBLE);
                topBar.animate().alpha(1).translationY(0).setDuration(200).setListener(null);
                handler.removeCallbacks(autoHideTask);
            } else {
                fadeOutView(topBar);
                scheduleAutoHide(3000);
            }
        } else if (id == R.id.menu_toggle_bottombar) {
            if (bottomBar.getVisibility() == View.GONE) {
                if (topBar.getVisibility() != View.GONE) {
                    fadeOutView(topBar);
                }

                bottomBar.setVisibility(View.VISIBLE);
                bottomBar.animate().alpha(1).translationY(0).setDuration(200).setListener(null);
                handler.removeCallbacks(autoHideTask);
            } else {
                fadeOutView(bottomBar);
                scheduleAutoHide(3000);
            }
        } else if (id == R.id.menu_audio) {
            if (player != null) {
                int index = player.selectNextAudioTrack();
                hasAudioTrack = index >= 0;

                invalidateOptionsMenu();

                String name = player.getAudioTrackName(index);
                if (name != null) {
                    Toast.makeText(this, name, Toast.LENGTH_SHORT).show();
                }
            }
        } else if (id == R.id.menu_subtitle) {
            // With the Android player, subtitles are only a local on/off flag; turning them off
            // also hides any text on screen.
            if (useAndroidPlayer) {
                subtitlesEnabled = !subtitlesEnabled;
                if (subtitlesEnabled == false) {
                    subtitleView.setAlpha(0);
                }
            } else if (player != null) {
                int track = player.selectNextSubtitleTrack();

                String name = player.getSubtitleName(track);
                if (name != null) {
                    Toast.makeText(this, name, Toast.LENGTH_SHORT).show();
                }

                subtitlesEnabled = track != 0;
            }

            invalidateOptionsMenu();
        }

        return false;
    }

    @Override
    public final void onPause() {
        super.onPause();
        releasePlayer();

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("pref_ui2d_last_used_orientation", orientationMode);
        editor.commit();
    }

    @Override
    public final void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        scheduleAutoHide(100);
    }

    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem subtitleItem = menu.findItem(R.id.menu_subtitle);
        MenuItem videoItem = menu.findItem(R.id.menu_toggle_bottombar);
        MenuItem audioItem = menu.findItem(R.id.menu_audio);

        if (mediaType != null && mediaType.startsWith("image")) {
            // disable these menu items for images
            videoItem.setEnabled(false);
            videoItem.setIcon(R.drawable.ic_aspect_ratio_disabled);
            audioItem.setEnabled(false);
            audioItem.setIcon(R.drawable.ic_volume_off);
            subtitleItem.setEnabled(false);
            subtitleItem.setIcon(R.drawable.ic_closed_caption_disabled);

        } else {
            videoItem.setEnabled(true);
            audioItem.setEnabled(true);
            subtitleItem.setEnabled(true);
            // update subtitles icon
            if (subtitlesEnabled) {
                subtitleItem.setIcon(R.drawable.ic_closed_caption);
            } else {
                subtitleItem.setIcon(R.drawable.ic_closed_caption_outline);
            }

            // update audio track icon
            if (hasAudioTrack) {
                audioItem.setIcon(R.drawable.ic_track_changes);
            } else {
                audioItem.setIcon(R.drawable.ic_mic_off);
            }

            videoItem.setIcon(R.drawable.ic_aspect_ratio);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public final void onResume() {
        super.onResume();

        if (dataSource != null) {
            ActivityDelegate actionBar = getSupportActionBar();
            if (actionBar != null) {
                String title = dataSource.title;
                ToolbarActionBar decorToolbar = (ToolbarActionBar) actionBar.decorToolbar;
                decorToolbar.titleSet = true;
                decorToolbar.title = title;
                // the title is only shown when its display option is set
                if ((decorToolbar.displayOptions & ActionBar.DISPLAY_SHOW_TITLE) != 0) {
                    decorToolbar.toolbar.setTitle(title);
                }
            }

            mediaType = MimeUtils.getMimeType(dataSource.uri);

            if (player != null && mediaType != null && !mediaType.startsWith("image")) {
                player.stop();
                player.open(dataSource.uri);
                player.play();
            } else if (dataSource != null && dataSource.uri != null) {
                String url = dataSource.uri;

                releasePlayer();

                mediaType = MimeUtils.getMimeType(url);

                playbackState = ImageCache.getInstance().get(dataSource.uri);

                if (playbackState == null) {
                    playbackState = new MediaSettings(dataSource.uri);
                }
                if (lastPos > 0) {
                    playbackState.lastPos = lastPos;
                    lastPos = 0;
                }

                videoHolder.setKeepScreenOn(true);

                // Images load asynchronously into touchImage, with this activity as the render
                // listener. Video gets a new player wired to both surfaces.
                if (mediaType != null && mediaType.startsWith("image")) {
                    ImageLoadTask imageLoader = new ImageLoadTask(this, dataSource.uri, touchImage,
                            this);
                    imageLoader.execute();
                } else {
                    boolean useAndroidPlayer = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_video_useandroidplayer", false);
                    if (useAndroidPlayer) {
                        player = new VideoPlayer();
                    } else {
                        player = new VlcPlayer();
                    }
                    player.init(this);
                    player.setPlayerListener(this);
                    player.setSurfaceViews(videoSurface, subtitleSurface);

                    Uri uri = Uri.parse(url);
                    // A uri with a scheme, such as content: or file:, goes through loadMedia; a
                    // bare path is opened as a string.
                    if (uri.getScheme() != null) {
                        // content: file:
                        player.loadMedia(this, uri);
                    } else {
                        player.open(url);
                    }

                    this.useAndroidPlayer = PreferenceManager.getDefaultSharedPreferences(this).
                            getBoolean("pref_video_useandroidplayer", false);
                    // For the Android player, a Button is attached to the subtitle view with
                    // top-center gravity. Subtitle files found by BrowserFragment.findSubtitles
                    // are handed to a Widget task on the thread pool. The VLC path only marks
                    // subtitles as on.
                    if (this.useAndroidPlayer) {
                        TextImageView view = subtitleView;
                        view.button = new Button(this, view);
                        view.button.init();
                        Button button = view.button;
                        button.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                        TextView textView = button.textView;
                        if (textView != null) {
                            textView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                        }
                        view.button.enabled = true;
                        String[][] subtitles = {BrowserFragment.findSubtitles(this, url)};
                        new Widget(new FontRequestHolder(22, this)).executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR,
                                subtitles);
                    } else {
                        subtitlesEnabled = true;
                    }
                }
            }

            // update UI
            if (mediaType != null) {
                // For images, playback controls are hidden and auto-hide is cancelled so the bars
                // stay. For video, they are shown and auto-hide is armed for 3 s.
                if (mediaType.startsWith("image")) {
                    playPauseButton.setVisibility(View.GONE);
                    playbackControls.setVisibility(View.INVISIBLE);
                    handler.removeCallbacks(autoHideTask);
                } else {
                    playPauseButton.setVisibility(View.VISIBLE);
                    playbackControls.setVisibility(View.VISIBLE);
                    scheduleAutoHide(3000);
                }
                invalidateOptionsMenu();
            }
        }
    }
}
