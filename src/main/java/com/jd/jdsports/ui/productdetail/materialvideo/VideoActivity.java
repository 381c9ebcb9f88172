/*
 * Plays one video, given by URL in the launching Intent, either in a local VideoView or through
 * the cast manager. It shows a seek bar, time labels, a play/pause toggle and a floating button
 * that starts playback. The casting flag chooses the path. Cast state callbacks set it, and
 * resumeLocalPlayback clears it. Seeks, toggles and progress updates read it to choose between the
 * VideoView and the cast manager. A Timer ticking every 50 ms posts to the main-thread handler to
 * move the seek bar and time label, and it is started and stopped along with playback. The control
 * bar appears and disappears with circular reveal animations from Lollipop on, and with plain
 * visibility changes before that.
 */
package com.jd.jdsports.ui.productdetail.materialvideo;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.libraries.cast.companionlibrary.cast.b.b_2;
import com.google.android.libraries.cast.companionlibrary.cast.b.d_2;
import com.google.android.libraries.cast.companionlibrary.cast.e_2;
import com.jd.jdsports.analytics.AnalyticsTracker;
import com.jd.jdsports.util.CustomTextView;
import com.jd.jdsports.util.DeviceUtil;
import com.jd.jdsports.womens.R;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class VideoActivity extends AppCompatActivity {

    /**
     * The running progress timer, or null when stopped; startProgressTimer replaces it and
     * stopProgressTimer cancels and clears it.
     */
    private Timer timer;
    private TimerTask timerTask;

    private LinearLayout controlLayout;
    private SeekBar seekBar;
    private VideoView videoView;

    private e_2 castManager;
    private CastCallback castListener;

    private PlayPauseView playPauseView;

    /**
     * Local position in milliseconds, recorded when local playback is paused; -1 before the first
     * pause.
     */
    private int savedPosition = -1;
    /**
     * Length of the local video in milliseconds, taken in onPrepared and also used as the seek bar
     * maximum.
     */
    private int duration = 0;
    /**
     * Created during construction on the main thread, so the timer's background ticks can post
     * view updates through it.
     */
    final Handler handler = new Handler();
    /**
     * Becomes true in onPrepared; the fab and togglePlayback start local playback only after that.
     */
    private boolean prepared = false;
    private String videoUrl = null;
    private FloatingActionButton fab;
    /**
     * Set by revealControls and cleared by hideControls; castVideo checks it so the reveal and
     * timer start run only once.
     */
    private boolean controlsRevealed = false;
    /**
     * Becomes true when onCastStateChanged sees a playing, paused or buffering state, and false in
     * resumeLocalPlayback.
     */
    private boolean casting = false;
    private RelativeLayout castingOverlay;
    private FrameLayout videoContainer;
    /**
     * Last container size seen by the layout listener; both start at 0, so the first layout with a
     * real size triggers a resize.
     */
    private int containerWidth;
    private int containerHeight;
    private String videoName;
    private String imageUrl;
    /**
     * Cleared when casting starts in onCreate, so onPrepared then doesn't also start local
     * playback.
     */
    private boolean autoPlay = true;
    private TextView currentTimeLabel;
    private TextView durationLabel;

    /**
     * The extra keys must match the ones onCreate reads back; any value may be null, and onCreate
     * passes the URL to Uri.parse and setVideoURI.
     */
    public static Intent newIntent(Context context, String videoUrl, String videoName, String imageUrl) {
        Intent intent = new Intent(context, VideoActivity.class);
        intent.putExtra("com.jd.jdsports.ui.productdetail.materialvideo.VIDEO_URL_KEY", videoUrl);
        intent.putExtra("com.jd.jdsports.ui.productdetail.materialvideo.VIDEO_NAME_KEY", videoName);
        intent.putExtra("com.jd.jdsports.ui.productdetail.materialvideo.VIDEO_IMAGE_KEY", imageUrl);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        configureWindow();

        videoUrl = getIntent().getStringExtra("com.jd.jdsports.ui.productdetail.materialvideo.VIDEO_URL_KEY");
        videoName = getIntent().getStringExtra("com.jd.jdsports.ui.productdetail.materialvideo.VIDEO_NAME_KEY");
        imageUrl = getIntent().getStringExtra("com.jd.jdsports.ui.productdetail.materialvideo.VIDEO_IMAGE_KEY");

        currentTimeLabel = (TextView) findViewById(R.id.video_current_time_label);
        durationLabel = (TextView) findViewById(R.id.video_duration_label);

        videoView = (VideoView) findViewById(R.id.video_view);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        castManager = e_2.z();
        castListener = new CastCallback();

        playPauseView = (PlayPauseView) findViewById(R.id.play_pause_view);
        playPauseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The icon and the playback state are kept in step only because every click
                // toggles both.
                playPauseView.animateToggle();
                togglePlayback();
            }
        });

        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.primaryCTA)));
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When castManager.f() is true the video is cast; otherwise a tap before
                // preparation does nothing, and onPrepared clicks the button itself when autoPlay
                // is set.
                if (castManager.f()) {
                    castVideo();
                } else {
                    if (prepared) {
                        revealControls();
                        videoView.start();
                        startProgressTimer();
                    }
                }
            }
        });

        controlLayout = (LinearLayout) findViewById(R.id.control_layout);
        seekBar = (SeekBar) findViewById(R.id.seek_bar);
        // MULTIPLY with white keeps the drawable's own colours, so this changes only parts that
        // have alpha and tint effects.
        seekBar.getProgressDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user seek; the timer's own setProgress calls arrive with
                // fromUser false and are not sent back as seeks. Progress values are milliseconds,
                // because the maximum is the duration.
                if (fromUser) {
                    if (casting) {
                        try {
                            castManager.i(progress);
                        } catch (d_2 | b_2 e) {
                            // A failed cast seek is only logged; the bar stays where the user left
                            // it.
                            DeviceUtil.logException(e);
                        }
                    } else {
                        videoView.seekTo(progress);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Cast straight away when a cast device is already connected
        if (castManager.f()) {
            castVideo();
            autoPlay = false;
        }

        // Any exception from parsing or setting the URL is logged and not rethrown, so the
        // activity stays open.
        try {
            videoView.setVideoURI(Uri.parse(videoUrl));

        } catch (Exception e) {
            Log.e("Error", e.getMessage());
            e.printStackTrace();
        }

        videoView.requestFocus();

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            // Called when the media file is ready for playback.
            public void onPrepared(MediaPlayer mp) {
                videoView.setBackgroundColor(Color.TRANSPARENT);
                videoView.setVisibility(View.VISIBLE);
                // Starts 100 ms into the video before any playback begins.
                videoView.seekTo(100);
                duration = mp.getDuration();
                seekBar.setProgress(0);
                seekBar.setMax(duration);
                prepared = true;

                // Minutes and seconds, e.g. 75000 ms shows as 1:15.
                durationLabel.setText(String.format("%d:%02d", duration / 60000, duration / 1000 % 60));
                durationLabel.setVisibility(View.VISIBLE);

                currentTimeLabel.setText("0");
                currentTimeLabel.setVisibility(View.VISIBLE);

                // Runs the fab's own click handler, so automatic start takes the same path as a
                // tap: callOnClick on Lollipop and later, performClick before.
                if (autoPlay) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        fab.callOnClick();
                    } else {
                        fab.performClick();
                    }
                }
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Stops the progress updates, then hides the controls and restores the fab so the
                // video can be started again.
                stopProgressTimer();
                hideControls();
            }
        });

        videoContainer = (FrameLayout) findViewById(R.id.video_view_container);
        // This runs on every layout pass of the container. The video is resized when the
        // container's size has changed, so it follows rotation; resizing lays out again.
        videoContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                int width = videoContainer.getMeasuredWidth();
                int height = videoContainer.getMeasuredHeight();

                // Compares with the last size seen, so only a real size change such as rotation
                // resizes the video.
                if (width != containerWidth || height != containerHeight) {
                    containerWidth = width;
                    containerHeight = height;
                    resizeVideoView();
                }
            }

        });

        castingOverlay = (RelativeLayout) findViewById(R.id.video_player_casting_overlay);

        AnalyticsTracker.getInstance().trackScreen("Video player");
    }

    @Override
    public void onPause() {
        castManager.b(castListener);
        castManager.c();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        castManager.a(castListener);
        castManager.b();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the Timer so its thread stops posting updates once the activity is destroyed.
        stopProgressTimer();
    }

    /**
     * Centres the video as a square. In landscape the sides equal the container's measured height,
     * so a 720 px tall container gives 720 by 720. In portrait the sides equal the screen width,
     * so a 1080 px wide screen gives 1080 by 1080. Any other orientation leaves the layout params
     * unchanged.
     */
    private void resizeVideoView() {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) videoView.getLayoutParams();
        lp.gravity = Gravity.CENTER;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            int height = videoContainer.getMeasuredHeight();

            if (DeviceUtil.isTablet(VideoActivity.this)) {
                lp.width = height;
                lp.height = height;
            } else {
                lp.width = height;
                lp.height = height;
            }
            videoView.setLayoutParams(lp);
        }
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

            int height = displaymetrics.widthPixels;
            int width = displaymetrics.widthPixels;

            lp.height = height;
            lp.width = width;
            videoView.setLayoutParams(lp);
        }
        videoContainer.invalidate();
    }

    private void castVideo() {
        // Describes the video as a buffered MP4 movie whose title is the name from the Intent.
        MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        mediaMetadata.putString(MediaMetadata.KEY_TITLE, videoName);

        MediaInfo mInfo = new MediaInfo.Builder(videoUrl)
                .setContentType("video/mp4")
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setMetadata(mediaMetadata)
                .build();
        try {
            // A failure here is only logged; the controls, timer and casting text below are still
            // set up.
            castManager.a(mInfo, true, 0, null);
        } catch (Exception e) {
            DeviceUtil.logException(e);
        }
        // The reveal and timer start happen only if the controls aren't already showing, because
        // revealControls also hides the fab.
        if (!controlsRevealed) {
            revealControls();
            startProgressTimer();
        }
        ((CustomTextView)findViewById(R.id.video_player_casting_text)).setText(getResources().getString(R.string.video_player_casting_text) + " " + videoName);
    }

    /**
     * When casting, the timer follows the cast player's state as read before playCast: a paused
     * player is about to resume, so the timer starts, and a playing one is about to pause, so it
     * stops. Other states leave the timer alone. Locally, the video pauses and its position is
     * recorded when it is playing; otherwise it starts only once prepared.
     */
    private void togglePlayback() {
        if (casting) {
            if (castManager.D().getMediaStatus().getPlayerState() == MediaStatus.PLAYER_STATE_PAUSED) {
                startProgressTimer();
            } else if (castManager.D().getMediaStatus().getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING) {
                stopProgressTimer();
            }

            try {
                playCast();
            } catch (com.google.android.libraries.cast.companionlibrary.cast.b.a_2 | d_2 | b_2 e) {
                DeviceUtil.logException(e);
            }

        } else {
            if (videoView.isPlaying()) {
                savedPosition = videoView.getCurrentPosition();
                videoView.pause();
                stopProgressTimer();
            } else {
                if (prepared) {

                    videoView.start();
                    startProgressTimer();
                }
            }
        }
    }

    private void playCast() throws com.google.android.libraries.cast.companionlibrary.cast.b.a_2, d_2, b_2 {
        castManager.Q();
    }

    /**
     * Measures from the fab's screen position: cx is the fab's horizontal centre and cy its top.
     * The radius is the distance of that point from the screen origin; for example, cx 900 and cy
     * 1200 give 1500. The reveal is centred at (cx, 0) inside controlLayout.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void revealControls() {
        controlsRevealed = true;

        // get the center for the clipping circle
        int[] location = new int[2];
        fab.getLocationOnScreen(location);

        final int cx = location[0] + fab.getWidth() / 2;
        final int cy = location[1];


        Log.d("VID", "cx: " + cx + " cy: " + cy);
        Log.d("VID", "layoutTop: " + controlLayout.getTop() + " layoutRight: " + controlLayout.getRight() + " layoutBottom: " + controlLayout.getBottom());

        final float radius = (float) Math.hypot(cx, cy);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            controlLayout.setVisibility(View.VISIBLE);
            // The reveal is started in a post, after the layout has been made visible, and grows
            // from radius 0 over one second.
            controlLayout.post(new Runnable() {
                @Override
                public void run() {
                    // create the animator for this view (the start radius is zero)
                    Animator anim =
                            ViewAnimationUtils.createCircularReveal(controlLayout, cx, 0, 0, radius);
                    anim.setDuration(1000);
                    anim.start();
                }
            });
        } else {
            controlLayout.setVisibility(View.VISIBLE);
            fab.setVisibility(View.GONE);
        }

        // On every API level the fab shrinks to nothing and turns 90 degrees over 300 ms.
        ViewCompat.animate(fab).scaleX(0).scaleY(0).rotation(90).withLayer().setDuration(300).start();
    }

    private void startProgressTimer() {
        // A timer already running is stopped first, so only one keeps updating the views.
        stopProgressTimer();
        // A fresh Timer is needed each time, because a cancelled one cannot schedule again.
        timer = new Timer();

        timerTask = new TimerTask() {
            @Override
            public void run() {

                // Timer runs on its own thread, so view updates are passed to the main-thread
                // handler.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // When casting, the position comes from the object castManager.D()
                        // returns, and the tick is skipped when that is null. Locally, it comes
                        // from the VideoView; for example, 605000 ms shows as 10:05.
                        if (casting) {
                            if (castManager != null && castManager.D() != null) {
                                long position = castManager.D().getApproximateStreamPosition();

                                seekBar.setProgress((int) position);

                                currentTimeLabel.setText(String.format("%d:%02d", position / 60000, position / 1000 % 60));
                            }
                        } else {
                            seekBar.setProgress(videoView.getCurrentPosition());

                            currentTimeLabel.setText(String.format("%d:%02d", videoView.getCurrentPosition() / 60000, videoView.getCurrentPosition() / 1000 % 60));
                        }
                    }
                });
            }
        };

        // The first tick comes after 50 ms, then one every 50 ms.
        timer.schedule(timerTask, 50, 50);
    }

    private void stopProgressTimer() {
        // Clearing the field makes repeated calls do nothing. A runnable already posted to the
        // handler may still run once after cancel.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Acts only on a local video that is playing: it pauses it and, when castManager.f() is true,
     * sends it to castVideo.
     */
    private void pausePlayback() {
        if (!casting) {
            if (videoView.isPlaying()) {
                videoView.pause();

                if (castManager.f()) {
                    castVideo();
                }
            }
        }
    }

    /**
     * Connects cast events to the activity. e() refreshes the state, b() returns to local
     * playback, and the application-metadata overload of a pauses local play and starts the timer.
     * The other overrides do nothing.
     */
    private class CastCallback extends com.google.android.libraries.cast.companionlibrary.cast.a.d_2 {

        @Override
        public void d() {

        }

        @Override
        public void a(final int previousState, final int currentState) {

        }

        @Override
        public void e() {
            onCastStateChanged();
        }

        @Override
        public void b() {
            resumeLocalPlayback();
        }

        @Override
        public void a(ApplicationMetadata applicationMetadata, String sessionId, boolean wasLaunched) {
            pausePlayback();
            startProgressTimer();
        }

        @Override
        public void a(List<MediaQueueItem> mediaQueueItem, MediaQueueItem currentItem, int currentPlayingIndex, boolean shuffle) {
        }

        @Override
        public void f(int i) {
        }

        @Override
        public void c() {

        }

        @Override
        public void a(int i) {
        }
    }

    /**
     * Reads the player state from castManager.R() and compares it with MediaStatus constants. An
     * idle player resets the seek bar to the stream's length and hides the controls and overlay.
     * Playing, paused and buffering states switch to casting, and every other state also shows the
     * overlay. casting is cleared only in resumeLocalPlayback, never here.
     */
    private void onCastStateChanged() {
        int state = castManager.R();

        boolean hidden = false;

        switch (state) {
            case MediaStatus.PLAYER_STATE_IDLE:
                seekBar.setProgress(0);
                seekBar.setMax((int) castManager.D().getStreamDuration());
                hidden = true;
                hideControls();
                break;
            case MediaStatus.PLAYER_STATE_PLAYING:
            case MediaStatus.PLAYER_STATE_PAUSED:
            case MediaStatus.PLAYER_STATE_BUFFERING:
                casting = true;
                hidden = false;
                break;
            default:
                hidden = false;
                break;
        }

        if (!hidden) {
            castingOverlay.setVisibility(View.VISIBLE);
        } else {
            castingOverlay.setVisibility(View.GONE);
        }
    }

    private void resumeLocalPlayback() {
        casting = false;
        // setVideoPath loads the video again, so it is prepared again and onPrepared runs once
        // more.
        videoView.setVideoPath(videoUrl);
        videoView.start();
        castingOverlay.setVisibility(View.GONE);
    }

    /**
     * The reverse of revealControls: the circle shrinks from the same radius to 0 over 500 ms. Its
     * centre is the fab's left edge on screen, not the fab's centre.
     */
    private void hideControls() {
        controlsRevealed = false;

        // get the center for the clipping circle
        int[] location = new int[2];
        fab.getLocationOnScreen(location);

        final int cx = location[0];
        final int cy = location[1];

        final float radius = (float) Math.hypot(cx, cy);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Animator anim =
                    ViewAnimationUtils.createCircularReveal(controlLayout, cx, 0, radius, 0);
            anim.setDuration(500);
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // INVISIBLE rather than GONE keeps the control bar's space in the layout after
                    // the animation.
                    controlLayout.setVisibility(View.INVISIBLE);
                }
            });

            anim.start();
        } else {
            fab.setVisibility(View.VISIBLE);
            controlLayout.setVisibility(View.INVISIBLE);
        }

        // The fab grows back and turns upright over 600 ms on every API level.
        ViewCompat.animate(fab).scaleX(1).scaleY(1).rotation(0).withLayer().setDuration(600).start();
    }

    private void configureWindow() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // From Honeycomb on, a touch outside the window closes the activity.
            setFinishOnTouchOutside(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.cast_player_menu, menu);
        // The menu and the id of its route item are passed to castManager.a after inflation, so
        // the item exists at that point.
        castManager.a(menu,
                R.id.media_route_menu_item);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        switch (item.getItemId()) {
            // The Up arrow set in onCreate closes the activity; all other items go to the
            // superclass.
            case android.R.id.home:
                finish();
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }
        return consumed;
    }
}
