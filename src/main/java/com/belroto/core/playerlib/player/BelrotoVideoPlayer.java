/*
 * Custom FrameLayout video view that wraps one ExoPlayer, draws its own control bar, and plays
 * either a content video or a preroll ad on one SurfaceView. A host calls initializePlayer to
 * inflate the layout and hook the surface, then initializeCustomPlayer to bind views, then
 * setVideo, setLiveVideo or showPreroll, each of which sets contentType and contentUri before
 * preparePlayer builds or rebuilds the player. Playback state changes arrive in onStateChanged,
 * which switches the loading, preroll and control layouts, measures startup time and schedules
 * quartile timers. User actions and playback milestones go to the single Listener, so it has to be
 * set before playback or clicks. Shared flags such as prerollView, prerollEnded, videoStarted and
 * hdcase link the callbacks to the public methods.
 */
package com.belroto.core.playerlib.player;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belroto.core.R;
import com.belroto.core.exolib.audio.AudioCapabilities;
import com.belroto.core.exolib.audio.AudioCapabilitiesReceiver;
import com.belroto.core.exolib.util.Util;
import com.belroto.core.models.Item;
import com.belroto.core.valuebarlib.ValueBar;
import com.squareup.picasso.Picasso;

import java.util.Calendar;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own click, seek bar, surface and player listener, so one instance receives callbacks
 * from all of them.
 */
public class BelrotoVideoPlayer extends FrameLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, SurfaceHolder.Callback, ExoPlayer.Listener, ExoPlayer.Id3MetadataListener, AudioCapabilitiesReceiver.Listener, EventLogger.Listener {

    SurfaceView surfaceView;
    /**
     * Layout params of playerButtonsRel, taken once in initializeCustomPlayer and edited in
     * showControls to make room for the HD button.
     */
    RelativeLayout.LayoutParams relativeParams;

    private AudioCapabilities audioCapabilities;

    ImageView imgPlay, imgNext, imgPause, imgPlayerMMS, imgPlayerFB, imgPlayerTwitter, imgPlayerWhatsApp;
    ImageButton imgPlayerHD;
    FrameLayout layoutLoading;

    ImageButton imgbtnExitFullscreen;
    ImageView imgVideoThumbnail, imgbtnMinimize, imgBelroto;
    SeekBar seekBar;
    FrameLayout smartPLayout;
    TextView txtCurrentTime, txtVideoLength, txtSkipAd, txtPrerollTimer, txtHashtag;
    /**
     * Milliseconds from the start timestamp to the ready state, passed to onVideoStarted or
     * onPrerollStarted.
     */
    long total;
    /**
     * Fullscreen flag, set only through showBelrotoBranding; showControls uses it to pick the
     * fullscreen icon and show the share buttons.
     */
    private boolean screenStatus = false;
    /**
     * Each quartile is reported at most once per timer run; the flags are cleared by
     * cancelTimerQuartile (also reached from setVideo) and by showPreroll.
     */
    private boolean firstSent = false, secondSent = false, thirdSent = false;
    /**
     * -1 until a source is set, then one of TYPE_DASH, TYPE_HLS or TYPE_OTHER, which
     * getRendererBuilder reads.
     */
    private int contentType = -1;
    /**
     * Last playbackState seen by onStateChanged, turned into a label through eventLogger by
     * getState and getPlayerState.
     */
    int currentState;
    /**
     * Session time strings compared by the 20 second buffering watchdog in onStateChanged.
     */
    String currentSessionTime, currentSessionTimeBuffer;
    /**
     * 0 until the first preparing state after a reported start; makes the preparing branch record
     * start only once.
     */
    int playerstate = 0;
    boolean seekbarTouched = false;
    /**
     * Empty until a source is set; preparePlayer builds the renderer from this and contentType.
     */
    private Uri contentUri = Uri.parse("");
    String contentId = "BelrotoAndroidPlayer";
    /**
     * Only ever 0 in this class; forwarded as-is to onVideoStarted.
     */
    int changed = 0;
    long end, start;
    boolean prerollBuffer;
    RelativeLayout bottomControls, playerButtonsRel, btnSkipAd, layoutHashtag;
    DashRendererBuilder dashRendererBuilder;
    HlsRendererBuilder hlsRendererBuilder;
    /**
     * Whether the HD url is selected; set by setHighDefinitionPlayback and read by setVideo's
     * quality switch path and the HD icon.
     */
    boolean hdcase;
    /**
     * Set to 1 on the first preparing state and back to 0 when content reports its start; an idle
     * state while it is 0 reports onVideoError.
     */
    int state = 0;
    Context context;
    Item.Video currentVideo;
    ProgressBar progressBar;
    int count;
    /**
     * Records whether showControls or hideControls ran last; play and pause only swap icons while
     * it is true.
     */
    public boolean controlsVisible;
    /**
     * Created in initializeCustomPlayer and cancelled when the view is detached.
     */
    Timer timer;
    /**
     * Replaced with a fresh Timer each time quartile tracking starts, because a cancelled
     * java.util.Timer cannot schedule new tasks.
     */
    private Timer timerQuartile;
    Handler handler;
    ExoPlayer videoPlayer;
    ExtractorRendererBuilder extractorRendererBuilder;
    float valueBarCurrentValue;

    /**
     * isDragging stops the time updater from overwriting the drag preview; videoStarted lets one
     * ready state per preparePlayer report a start.
     */
    boolean isDragging = false, videoStarted = false;
    Listener listener;
    FrameLayout frameLayoutPreroll, frameLayoutPlayer;
    String userAgent;


    /**
     * Only this constructor creates timerQuartile; the others leave it null until a ready state
     * schedules one, which the null checks around it allow.
     */
    public BelrotoVideoPlayer(Context context) {
        super(context);
        this.context = context;
        timerQuartile = new Timer();
    }

    public BelrotoVideoPlayer(Context context, AttributeSet attrs) {

        super(context, attrs);
        this.context = context;

    }

    public BelrotoVideoPlayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;

    }

    /**
     * False before preparePlayer has created the player.
     */
    public boolean isPlaying() {
        return videoPlayer != null && videoPlayer.getState();
    }

    /**
     * Treats the url as HLS live content: hides the preroll, shows a black placeholder and the
     * loading layout, and prepares at once. Quartile flags are left as they are.
     */
    public void setLiveVideo(String url) {
        frameLayoutPreroll.setVisibility(GONE);
        frameLayoutPlayer.setVisibility(VISIBLE);


        imgVideoThumbnail.setBackgroundColor(Color.parseColor("#000000"));


        imgVideoThumbnail.setVisibility(VISIBLE);


        layoutLoading.setVisibility(VISIBLE);

        // Clearing prerollView makes the next ready state take the content branch.
        prerollView = false;
        contentType = BelrotoVideoPlayer.TYPE_HLS;

        contentUri = Uri.parse(url);
        preparePlayer();
    }

    public Uri getContentUri() {
        return contentUri;
    }


    /**
     * Reposts itself every 300 ms on handler while the user is not dragging; once isDragging is
     * true it stops reposting, and onStopTrackingTouch restarts it.
     */
    private Runnable currentTimeUpdater = new Runnable() {

        @Override
        public void run() {

            if (!isDragging) {

                if (videoPlayer != null) {

                    long currentTime = videoPlayer.getCurrentPosition();

                    // Example: 3725000 ms gives 1 h, 2 min, 5 s and prints 01:02:05; under an hour
                    // only mm:ss is shown. Hours wrap at 24.
                    int seconds = (int) (currentTime / 1000) % 60;
                    int minutes = (int) ((currentTime / (1000 * 60)) % 60);
                    int hours = (int) ((currentTime / (1000 * 60 * 60)) % 24);

                    try {
                        if (hours > 0) {
                            txtCurrentTime.setText(String.format("%02d:%02d:%02d", hours,
                                    minutes, seconds));
                        } else {
                            txtCurrentTime.setText(String.format("%02d:%02d", minutes, seconds));
                        }
                    } catch (Exception e) {
                    }

                    try {
                        // Percent of duration, e.g. 45000 of 180000 ms gives 25. A zero duration
                        // throws ArithmeticException, which the catch logs.
                        int progress = (int) ((videoPlayer.getCurrentPosition() * 100) / videoPlayer.getDuration());
                        seekBar.setProgress(progress);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    handler.postDelayed(this, 300);
                }
            }
        }
    };


    /**
     * Values that contentType takes; getRendererBuilder maps them to a renderer builder, and any
     * other value falls to the extractor builder.
     */
    public static final int TYPE_DASH = 0;
    public static final int TYPE_HLS = 2;
    public static final int TYPE_OTHER = 3;


    /**
     * Starts the time updater and shows the control bar. Requires currentVideo and videoPlayer to
     * be set, since both are dereferenced once seekBar exists.
     */
    public void showControls() {

        try {
            // The catch covers a handler that is still null before initializeCustomPlayer.
            handler.post(currentTimeUpdater);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (seekBar != null) {

            // The HD button appears only for non-dash videos whose urlHD entry is present and not
            // the text "null"; a "method" entry is required, as equals is called on it.
            if (currentVideo.videoObjectsString.get("urlHD") != null && !currentVideo.videoObjectsString.get("method").equals("dash")) {

                if (!currentVideo.videoObjectsString.get("urlHD").equals("null")) {

                    // Low, medium and high density screens get a 60 px right margin, denser ones
                    // 110 px, leaving room for the HD button beside the seek bar row.
                    if ((context.getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_LOW) || (context.getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_MEDIUM) || (context.getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_HIGH)) {
                        relativeParams.setMargins(0, 0, 60, 0);
                    } else {
                        relativeParams.setMargins(0, 0, 110, 0);
                    }

                    playerButtonsRel.setLayoutParams(relativeParams);
                    imgPlayerHD.setVisibility(View.VISIBLE);
                    if (hdcase) {
                        imgPlayerHD.setImageResource(R.drawable.ic_hd_active);
                    } else {
                        imgPlayerHD.setImageResource(R.drawable.ic_hd_passive);
                    }
                } else if (currentVideo.videoObjectsString.get("urlHD") != null && currentVideo.videoObjectsString.get("urlHD").equals("null")) {
                    imgPlayerHD.setVisibility(View.GONE);
                    relativeParams.setMargins(0, 0, 0, 0);
                    playerButtonsRel.setLayoutParams(relativeParams);
                }

            } else {
                imgPlayerHD.setVisibility(View.GONE);
                relativeParams.setMargins(0, 0, 0, 0);
                playerButtonsRel.setLayoutParams(relativeParams);
            }

            bottomControls.setVisibility(View.VISIBLE);
            // In fullscreen the share buttons appear and minimize is hidden; otherwise only
            // minimize is shown.
            if (screenStatus) {
                imgbtnExitFullscreen.setImageResource(R.drawable.ic_newsmallsc);
                imgPlayerMMS.setVisibility(View.VISIBLE);
                imgPlayerFB.setVisibility(View.VISIBLE);
                imgPlayerTwitter.setVisibility(View.VISIBLE);
                imgPlayerWhatsApp.setVisibility(View.VISIBLE);
                imgbtnMinimize.setVisibility(View.INVISIBLE);

                if (hdcase) {
                    imgPlayerHD.setImageResource(R.drawable.ic_hd_active);
                } else {
                    imgPlayerHD.setImageResource(R.drawable.ic_hd_passive);
                }

            } else {
                imgbtnExitFullscreen.setImageResource(R.drawable.ic_newfullsc);
                imgbtnMinimize.setVisibility(View.VISIBLE);
            }

            // Pause is offered when the player will play when ready, play otherwise.
            if (videoPlayer.getPlayWhenReady()) {
                imgPause.setVisibility(View.VISIBLE);
                imgPlay.setVisibility(View.GONE);
            } else {
                imgPlay.setVisibility(View.VISIBLE);
                imgPause.setVisibility(View.GONE);
            }
            imgBelroto.setVisibility(View.INVISIBLE);
            imgNext.setVisibility(View.VISIBLE);
            controlsVisible = true;
        }
    }

    /**
     * Requires preparePlayer to have run, as eventLogger is only created there.
     */
    public void endEventLoggerSession() {

        eventLogger.endSession();
    }

    /**
     * Stops the time updater before hiding, so no label updates run while the controls are hidden.
     */
    public void hideControls() {
        try {
            handler.removeCallbacks(currentTimeUpdater);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (bottomControls != null) {
            imgPause.setVisibility(View.INVISIBLE);
            imgPlay.setVisibility(View.INVISIBLE);
            imgNext.setVisibility(View.INVISIBLE);
            bottomControls.setVisibility(View.INVISIBLE);
            // The branding overlay only appears in fullscreen, as set through
            // showBelrotoBranding.
            if (screenStatus) {
                imgBelroto.setVisibility(View.VISIBLE);
            }
            imgbtnMinimize.setVisibility(View.INVISIBLE);
            imgPlayerMMS.setVisibility(View.INVISIBLE);
            imgPlayerFB.setVisibility(View.INVISIBLE);
            imgPlayerTwitter.setVisibility(View.INVISIBLE);
            imgPlayerWhatsApp.setVisibility(View.INVISIBLE);
            controlsVisible = false;

        }
    }

    /**
     * Must run after initializePlayer has inflated the layout, as every lookup here expects those
     * views. Binds views, styles the preroll value bar, creates handler and timer, registers this
     * view as click listener, and ends with the controls hidden.
     */
    public void initializeCustomPlayer() {

        txtSkipAd = (TextView) this.findViewById(R.id.txtSkipAd);
        // layoutLoading is assigned again from R.id.layoutLoading below, and that later value is
        // the one kept.
        layoutLoading = (FrameLayout) this.findViewById(R.id.layoutLoadingPreroll);


        frameLayoutPreroll = (FrameLayout) this.findViewById(R.id.layoutPreroll);
        frameLayoutPlayer = (FrameLayout) this.findViewById(R.id.layoutPlayerControls);
        valueBarPreroll = (ValueBar) this.findViewById(R.id.valueBarPreroll);

        txtPrerollTimer = (TextView) this.findViewById(R.id.txtPrerollTimer);

        btnSkipAd = (RelativeLayout) this.findViewById(R.id.btnSkipAd);
        // Placeholder listener; setPrerollText replaces it with the skip handler or with null.
        btnSkipAd.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });

        txtHashtag = (TextView) this.findViewById(R.id.txtHashtag);
        layoutHashtag = (RelativeLayout) this.findViewById(R.id.layoutHashtag);

        // The preroll bar is display only: no labels, border or touch, drawn in yellow.
        valueBarPreroll.setDrawMinMaxText(false);
        valueBarPreroll.setDrawValueText(false);
        valueBarPreroll.setDrawBorder(false);
        valueBarPreroll.setInterval(1);
        valueBarPreroll.setTouchEnabled(false);
        valueBarPreroll.setOverlayColor(Color.YELLOW);
        valueBarPreroll.setColor(Color.YELLOW);
        valueBarPreroll.setClickable(false);

        btnSkipAd.setVisibility(GONE);
        valueBarPreroll.setVisibility(GONE);

        timer = new Timer();

        seekBar = (SeekBar) this.findViewById(R.id.seekBar);
        txtCurrentTime = (TextView) this.findViewById(R.id.txtCurrentTime);
        txtVideoLength = (TextView) this.findViewById(R.id.txtVideoLength);

        imgPlay = (ImageView) this.findViewById(R.id.imgPlay);
        imgPlayerHD = (ImageButton) this.findViewById(R.id.imgPlayerHD);

        imgPause = (ImageView) this.findViewById(R.id.imgPause);
        imgNext = (ImageView) this.findViewById(R.id.imgNext);
        smartPLayout = (FrameLayout) this.findViewById(R.id.smartPLayout);

        imgPlayerMMS = (ImageView) this.findViewById(R.id.imgPlayerMMS);
        imgPlayerTwitter = (ImageView) this.findViewById(R.id.imgPlayerTwitter);
        imgPlayerFB = (ImageView) this.findViewById(R.id.imgPlayerFB);
        imgPlayerWhatsApp = (ImageView) this.findViewById(R.id.imgPlayerWhatsApp);


        playerButtonsRel = (RelativeLayout) this.findViewById(R.id.seekBarRel);
        imgbtnMinimize = (ImageView) this.findViewById(R.id.imgbtnMinimize);
        bottomControls = (RelativeLayout) this.findViewById(R.id.bottomControls);

        // The same params object is edited and reapplied by showControls.
        relativeParams = (RelativeLayout.LayoutParams) playerButtonsRel.getLayoutParams();


        progressBar = (ProgressBar) this.findViewById(R.id.progressBar);
        imgbtnExitFullscreen = (ImageButton) this.findViewById(R.id.imgbtnExitFullscreen);


        imgVideoThumbnail = (ImageView) this.findViewById(R.id.imgVideoThumbnail);
        layoutLoading = (FrameLayout) this.findViewById(R.id.layoutLoading);
        // Created with the no-argument constructor, so posted runnables run on the thread that
        // calls this method.
        handler = new Handler();
        imgPlay.setOnClickListener(this);

        imgPause.setOnClickListener(this);

        imgNext.setOnClickListener(this);
        imgbtnMinimize.setOnClickListener(this);

        imgbtnExitFullscreen.setOnClickListener(this);
        imgPlayerHD.setOnClickListener(this);

        imgPlayerWhatsApp.setOnClickListener(this);
        imgPlayerTwitter.setOnClickListener(this);
        imgPlayerMMS.setOnClickListener(this);
        imgPlayerFB.setOnClickListener(this);

        imgBelroto = (ImageView) this.findViewById(R.id.imgBelroto);


        seekBar.setOnSeekBarChangeListener(this);

        // Branding stays hidden until hideControls shows it in fullscreen.
        imgBelroto.setVisibility(View.GONE);
        hideControls();

    }

    ValueBar valueBarPreroll;
    /**
     * Inflates the player layout into this view and registers for surface callbacks; call before
     * initializeCustomPlayer.
     */
    public void initializePlayer() {
        LayoutInflater.from(context).inflate(R.layout.layout_playerlib, this);

        surfaceView = (SurfaceView) this.findViewById(R.id.videoView);
        surfaceView.getHolder().addCallback(this);

    }

    /**
     * Does nothing until initializeCustomPlayer has bound the icons, even if a player exists.
     */
    public void play() {

        if (imgPause != null && imgPlay != null) {
            if (controlsVisible) {
                imgPause.setVisibility(View.VISIBLE);
                imgPlay.setVisibility(View.GONE);
            }
            if (videoPlayer != null) {
                videoPlayer.play();
            }

        }
    }

    public void pause() {
        if (imgPause != null && imgPlay != null) {
            if (controlsVisible) {
                imgPlay.setVisibility(View.VISIBLE);
                imgPause.setVisibility(View.GONE);
            }
            if (videoPlayer != null) {
                videoPlayer.pause();
            }
        }
    }

    /**
     * A null video cancels the quartile timer and clears currentVideo, and nothing else happens. A
     * non-null one needs a "method" entry. hdornot, the quality switch of the playing video, keeps
     * its start report and quartile timer.
     */
    public void setVideo(Item.Video v, boolean hdornot) {
        if (!hdornot)
            cancelTimerQuartile();
        prerollView = false;
        currentVideo = v;

        if (v != null) {
            // dash videos always use url with the DASH builder; hdornot is ignored for them.
            if (v.videoObjectsString.get("method").equals("dash")) {

                contentType = BelrotoVideoPlayer.TYPE_DASH;
                contentUri = Uri.parse(v.videoObjectsString.get("url"));
            } else {
                // On a quality switch hdcase, set beforehand by setHighDefinitionPlayback, picks
                // urlHD or url; a fresh video always starts on url with hdcase cleared.
                if (hdornot) {
                    if (hdcase) {
                        contentUri = Uri.parse(v.videoObjectsString.get("urlHD"));
                        contentType = BelrotoVideoPlayer.TYPE_OTHER;
                        hdcase = true;

                    } else {
                        contentUri = Uri.parse(v.videoObjectsString.get("url"));
                        contentType = BelrotoVideoPlayer.TYPE_OTHER;
                        hdcase = false;
                    }
                } else {
                    contentUri = Uri.parse(v.videoObjectsString.get("url"));
                    contentType = BelrotoVideoPlayer.TYPE_OTHER;
                    hdcase = false;
                }
                if (videoPlayer != null && isPlaying()) {
                    videoPlayer.pause();
                }
            }


            if (prerollView) {
                assert videoPlayer != null;
                videoPlayer.pause();
                frameLayoutPreroll.setVisibility(GONE);
                prerollView = false;
            }

            // The thumbnail loads asynchronously into the placeholder that stays shown until the
            // ready state hides it.
            Picasso.with(getContext()).load(v.videoObjectsString.get("thumbnailS")).into(imgVideoThumbnail);
            frameLayoutPreroll.setVisibility(GONE);


            frameLayoutPlayer.setVisibility(VISIBLE);


            layoutLoading.setVisibility(VISIBLE);


            imgVideoThumbnail.setVisibility(View.VISIBLE);
            txtCurrentTime.setText("00:00");
            // Shows the item's duration text as given, not the player's measured duration.
            txtVideoLength.setText(v.videoObjectsString.get("duration"));

            if (contentType != TYPE_HLS && !hdornot) {
                firstSent = secondSent = thirdSent = false;
                if (timerQuartile != null) {
                    timerQuartile.cancel();
                }
            }

            preparePlayer();
            // preparePlayer sets videoStarted to true; clearing it after the call is what stops
            // the ready state from repeating onVideoStarted on a quality switch.
            if (hdornot)
                videoStarted = false;
        }
    }

    /**
     * Makes a tap on smartPLayout toggle the controls; installed when content becomes ready.
     */
    public void setVideoControls() {
        smartPLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (controlsVisible) {
                    hideControls();
                } else {
                    showControls();
                }
            }
        });
    }

    /**
     * Replaces the toggle with a no-op so taps do nothing while loading, buffering, idle or ended.
     */
    public void setVideoControlsEmpty() {
        smartPLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {

            }
        });
    }

    public boolean areContolsVisible() {
        return controlsVisible;
    }

    /**
     * Switches between urlHD and url while keeping the position: reads the current position,
     * rebuilds through setVideo with hdornot true, then seeks back. Requires videoPlayer and
     * currentVideo.
     */
    public void setHighDefinitionPlayback(boolean should) {
        hdcase = should;
        imgVideoThumbnail.setVisibility(View.INVISIBLE);
        layoutLoading.setVisibility(View.VISIBLE);
        videoPlayer.pause();
        // Until the new source is ready a tap only hides the controls; the ready state restores
        // the toggle.
        smartPLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {

                hideControls();
            }
        });
        if (should) {
            // Example: at 65000 ms the HD source is prepared and then seeked to 65000.
            int currentTime = (int) videoPlayer.getCurrentPosition();

            contentUri = Uri.parse(currentVideo.videoObjectsString.get("urlHD"));
            contentType = BelrotoVideoPlayer.TYPE_OTHER;

            setVideo(currentVideo, true);
            imgPlayerHD.setImageResource(R.drawable.ic_hd_active);
            videoPlayer.seekTo(currentTime);

        } else {
            int currentTime = (int) videoPlayer.getCurrentPosition();

            contentUri = Uri.parse(currentVideo.videoObjectsString.get("url"));
            contentType = BelrotoVideoPlayer.TYPE_OTHER;
            preparePlayer();

            setVideo(currentVideo, true);

            imgPlayerHD.setImageResource(R.drawable.ic_hd_passive);

            videoPlayer.seekTo(currentTime);
        }

    }

    /**
     * Receives user actions and playback milestones; the quartile callbacks run on a
     * java.util.Timer thread, not on the handler's thread.
     */
    public interface Listener {
        void onPlayClicked();

        void onPauseClicked();

        void onNextVideoPressed();

        void onMinimizeClicked();

        void onExitEnterFullscreen();

        void onClickHD();

        void onFirstQuartile();

        void onMidpoint();

        void onThirdQuartile();

        void onVideoCompleted();

        /**
         * total is the startup time in ms; changed is forwarded from the field of that name.
         */
        void onVideoStarted(long total, int changed);

        void onPlayerFailed();

        void onMMSClicked();

        void onFBClicked();

        void onWhatsAppClicked();

        void onTwitterClicked();

        void onVideoError();

        void onPrerollStarted(long total);

        void onPrerollError();

        void onPrerollCompleted();

        void onPrerollClicked();

        /**
         * progress is the preroll position in ms at the skip tap.
         */
        void onSkipAdPressed(int progress);

        void onHashtagClicked();
    }

    /**
     * True when the text parses as an int, so values outside the int range, blank text or null
     * return false.
     */
    public static boolean isNumeric(String str) {
        try {
            Integer.parseInt(str);
            return true;
        } catch (NumberFormatException nfe) {
            return false;
        }
    }

    /**
     * Dispatches by view id; play and pause also act on the player before notifying, the rest only
     * notify. Needs a listener to be set.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.imgPlay) {
            play();
            listener.onPlayClicked();

        } else if (view.getId() == R.id.imgbtnMinimize) {
            listener.onMinimizeClicked();

        } else if (view.getId() == R.id.imgPause) {

            pause();
            listener.onPauseClicked();

        } else if (view.getId() == R.id.imgNext) {
            listener.onNextVideoPressed();

        } else if (view.getId() == R.id.imgbtnExitFullscreen) {
            listener.onExitEnterFullscreen();
        } else if (view.getId() == R.id.imgPlayerHD) {
            listener.onClickHD();
        } else if (view.getId() == R.id.imgPlayerMMS) {
            listener.onMMSClicked();
        } else if (view.getId() == R.id.imgPlayerFB) {
            listener.onFBClicked();
        } else if (view.getId() == R.id.imgPlayerWhatsApp) {
            listener.onWhatsAppClicked();
        } else if (view.getId() == R.id.imgPlayerTwitter) {
            listener.onTwitterClicked();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (videoPlayer != null) {
            long currentTime = videoPlayer.getDuration() * seekBar.getProgress() / 100;
            int seconds = (int) (currentTime / 1000) % 60;
            int minutes = (int) ((currentTime / (1000 * 60)) % 60);
            int hours = (int) ((currentTime / (1000 * 60 * 60)) % 24);
            if (hours > 0) {
                txtCurrentTime.setText(String.format("%02d:%02d:%02d", hours,
                        minutes, seconds));
            } else {
                txtCurrentTime.setText(String.format("%02d:%02d", minutes, seconds));
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // The focused thumb and isDragging stop the time updater from overwriting the preview.
        seekBar.setThumb(getResources().getDrawable(R.drawable.ic_seekbar_thumb_focused));

        isDragging = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

        seekBar.setThumb(getResources().getDrawable(R.drawable.ic_seekbar_thumb));

        long currentTime = videoPlayer.getDuration() * seekBar.getProgress() / 100;
        int seconds = (int) (currentTime / 1000) % 60;
        int minutes = (int) ((currentTime / (1000 * 60)) % 60);
        int hours = (int) ((currentTime / (1000 * 60 * 60)) % 24);
        if (hours > 0) {
            txtCurrentTime.setText(String.format("%02d:%02d:%02d", hours,
                    minutes, seconds));
        } else {
            txtCurrentTime.setText(String.format("%02d:%02d", minutes, seconds));
        }

        // Seeks to the same share of the duration, e.g. 40 of 100 on 200000 ms goes to 80000.
        videoPlayer.seekTo(videoPlayer.getDuration() * seekBar.getProgress() / 100);

        // The updater stopped reposting while dragging, so it is restarted here; restarting only
        // after a drag avoids a second concurrent loop.
        if (isDragging) {
            handler.post(currentTimeUpdater);
        }
        isDragging = false;
        seekbarTouched = true;
    }


    /**
     * Reuses a single ExoPlayer. Set contentType and contentUri first, because the renderer
     * builder is chosen from them. videoStarted lets the next ready state report onVideoStarted
     * or onPrerollStarted once.
     */
    public void preparePlayer() {
        videoStarted = true;
        if (videoPlayer != null) {
            videoPlayer.pause();
        }


        // The first call builds the player and wires this view plus a new EventLogger as
        // listeners; later calls keep the player, swap in a new EventLogger session and renderer
        // builder, and prepare again.
        if (videoPlayer == null) {

            videoPlayer = new ExoPlayer(getRendererBuilder());
            videoPlayer.addListener(this);
            videoPlayer.setMetadataListener(this);


            eventLogger = new EventLogger();

            eventLogger.setListener(this);
            eventLogger.startSession();
            videoPlayer.addListener(eventLogger);
            videoPlayer.setInfoListener(eventLogger);
            videoPlayer.setInternalErrorListener(eventLogger);


            videoPlayer.prepare();
            videoPlayer.setSurface(surfaceView.getHolder().getSurface());
            // Playback starts by itself once the player is ready.
            videoPlayer.setPlayWhenReady(true);

        } else {


            // The old logger is detached first so it stops receiving state changes for the new
            // source.
            videoPlayer.removeListener(eventLogger);

            eventLogger = new EventLogger();
            eventLogger.setListener(this);
            eventLogger.startSession();
            videoPlayer.addListener(eventLogger);
            videoPlayer.setRendererBuilder(getRendererBuilder());

            videoPlayer.prepare();
            videoPlayer.setSurface(surfaceView.getHolder().getSurface());
            videoPlayer.setPlayWhenReady(true);

        }

    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        if (videoPlayer != null) {
            videoPlayer.setSurface(surfaceHolder.getSurface());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        if (videoPlayer != null) {
            videoPlayer.blockingClearSurface();
        }
    }

    public void setListener(Listener l) {
        listener = l;
    }

    /**
     * True when the logger's label for the last playback state is "R"; false before any player
     * exists.
     */
    public boolean getPlayerState() {


        if (eventLogger != null) {
            return eventLogger.getStateString(currentState).equals("R");

        } else {
            return false;

        }

    }

    /**
     * Resets the once-only flags so quartiles can fire again under the next timer.
     */
    public void cancelTimerQuartile() {
        firstSent = secondSent = thirdSent = false;
        if (timerQuartile != null) {
            timerQuartile.cancel();
        }

    }

    /**
     * True from showPreroll until setVideo or setLiveVideo; selects the preroll branch in the
     * ready state.
     */
    boolean prerollView = false;

    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {
        currentState = playbackState;
        currentSessionTime = eventLogger.getSessionTimeString();

        switch (playbackState) {

            // ready
            case ExoPlayer.STATE_READY:
                // A preroll ready state shows the ad layout, arms prerollEnded so the ended state
                // reports onPrerollCompleted, and makes surface taps report onPrerollClicked.
                if (prerollView) {
                    prerollBuffer = true;
                    prerollEnded = true;
                    surfaceView.setOnTouchListener(new OnTouchListener() {

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // A tap clears prerollEnded, so a later ended state reports
                            // onVideoCompleted instead of onPrerollCompleted.
                            prerollEnded = false;
                            listener.onPrerollClicked();
                            return false;
                        }
                    });

                    layoutLoading.setVisibility(View.GONE);
                    frameLayoutPreroll.setVisibility(VISIBLE);
                    frameLayoutPlayer.setVisibility(View.GONE);

                    count = 1;

                    end = Calendar.getInstance().getTimeInMillis();

                    // Startup time from the latest start timestamp, taken in showPreroll or at the
                    // first preparing state.
                    total = end - start;

                    // Once per preparePlayer: a preroll that rebuffers is ready again
                    if (videoStarted) {
                        listener.onPrerollStarted(total);
                    }
                    videoStarted = false;
                    // Quartile tracking starts 2 s after ready. Example: a 30000 ms ad gives marks
                    // at 7500, 15000 and 22500 ms; the timer polls each second and cancels itself
                    // after the third.
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            final long firstQuartileTime = videoPlayer.getDuration() / 4;
                            final long midPoint = videoPlayer.getDuration() / 2;
                            final long thirdQuartileTime = videoPlayer.getDuration() * 3 / 4;

                            if (timerQuartile != null) {
                                timerQuartile.cancel();
                            }

                            timerQuartile = new Timer();
                            timerQuartile.scheduleAtFixedRate(new TimerTask() {

                                @Override
                                public void run() {
                                    // Runs on the Timer thread; each mark fires when the position
                                    // passes it and its flag is still false, so a seek past
                                    // several marks fires them all in one tick.
                                    if (videoPlayer.getCurrentPosition() > firstQuartileTime && !firstSent) {
                                        firstSent = true;
                                        listener.onFirstQuartile();
                                    }
                                    if (videoPlayer.getCurrentPosition() > midPoint && !secondSent) {
                                        secondSent = true;
                                        listener.onMidpoint();
                                    }
                                    if (videoPlayer.getCurrentPosition() > thirdQuartileTime && !thirdSent) {
                                        thirdSent = true;
                                        timerQuartile.cancel();
                                        listener.onThirdQuartile();
                                    }
                                }
                            }, 0, 1000);
                        }
                    }, 2000);
                } else {
                    // Content ignores surface taps and uses the smartPLayout toggle instead.
                    surfaceView.setOnTouchListener(new OnTouchListener() {

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            return false;
                        }
                    });
                    setVideoControls();


                    imgVideoThumbnail.setVisibility(View.INVISIBLE);


                    layoutLoading.setVisibility(View.INVISIBLE);
                    // Live HLS content reports onVideoStarted on every ready state and never
                    // starts quartile tracking.
                    if (contentType == TYPE_HLS) {
                        videoPlayer.play();
                        listener.onVideoStarted(total, changed);

                    } else {
                        // Other content reports once per preparePlayer, then resets state and
                        // playerstate so the next preparation measures a fresh startup time.
                        if (videoStarted) {

                            end = Calendar.getInstance().getTimeInMillis();

                            total = end - start;
                            state = 0;
                            playerstate = 0;
                            listener.onVideoStarted(total, changed);

                            // Same 2 s delayed quartile polling as the preroll branch, with marks
                            // at a quarter, half and three quarters of the duration.
                            handler.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    final long firstQuartileTime = videoPlayer.getDuration() / 4;
                                    final long midPoint = videoPlayer.getDuration() / 2;
                                    final long thirdQuartileTime = videoPlayer.getDuration() * 3 / 4;

                                    if (timerQuartile != null) {
                                        timerQuartile.cancel();
                                    }

                                    timerQuartile = new Timer();
                                    timerQuartile.scheduleAtFixedRate(new TimerTask() {

                                        @Override
                                        public void run() {
                                            if (videoPlayer.getCurrentPosition() > firstQuartileTime && !firstSent) {
                                                firstSent = true;
                                                listener.onFirstQuartile();
                                            }
                                            if (videoPlayer.getCurrentPosition() > midPoint && !secondSent) {
                                                secondSent = true;
                                                listener.onMidpoint();
                                            }
                                            if (videoPlayer.getCurrentPosition() > thirdQuartileTime && !thirdSent) {
                                                thirdSent = true;
                                                timerQuartile.cancel();
                                                listener.onThirdQuartile();
                                            }
                                        }
                                    }, 0, 1000);
                                }
                            }, 2000);
                            videoStarted = false;
                        }
                    }
                }
                break;
            // idle
            case ExoPlayer.STATE_IDLE:
                // Reports onVideoError only when no preparing state has set state to 1 since the
                // last reported start.
                layoutLoading.setVisibility(View.VISIBLE);

                hideControls();

                // Live content keeps its tap handler in idle, preparing and buffering states;
                // other content gets the no-op.
                if (contentType != TYPE_HLS) {
                    setVideoControlsEmpty();
                }

                if (state == 0) {

                    listener.onVideoError();

                }
                break;
            // preparing
            case ExoPlayer.STATE_PREPARING:
                layoutLoading.setVisibility(View.VISIBLE);

                hideControls();

                if (contentType != TYPE_HLS) {
                    setVideoControlsEmpty();
                }

                // Records start only on the first preparing state; the ready state later subtracts
                // it.
                if (playerstate == 0) {
                    state = 1;

                    start = Calendar.getInstance().getTimeInMillis();
                    playerstate++;
                }
                break;
            // buffering
            case ExoPlayer.STATE_BUFFERING:
                currentSessionTimeBuffer = eventLogger.getSessionTimeString();
                layoutLoading.setVisibility(View.VISIBLE);
                hideControls();
                if (contentType != TYPE_HLS) {
                    setVideoControlsEmpty();
                }
                // Watchdog for live content only: if no later state change has replaced
                // currentSessionTime within 20000 ms, the buffering is reported through
                // onPlayerFailed.
                if (getTypeOfContentType() == true) {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            // Session time unchanged after 20 seconds: the stream is stuck
                            if (currentSessionTime.equals(currentSessionTimeBuffer)) {

                                listener.onPlayerFailed();
                            }

                        }
                    }, 20000);
                }

                break;
            // ended
            case ExoPlayer.STATE_ENDED:
                layoutLoading.setVisibility(View.VISIBLE);
                hideControls();
                setVideoControlsEmpty();
                // prerollEnded, armed by a preroll ready state and cleared by taps, skip or
                // hashtag, decides between the ad and content completion callbacks.
                if (prerollEnded) {
                    listener.onPrerollCompleted();
                    prerollEnded = false;
                    break;
                }
                Log.i("Video", "Ended inside Player");
                listener.onVideoCompleted();
                break;
            default:
                break;
        }
    }


    /**
     * Returns the logger's label for the last state, or "I" before any player exists.
     */
    public String getState() {
        if (eventLogger != null) {
            return eventLogger.getStateString(currentState);

        } else {
            return "I";

        }


    }

    @Override
    public void onError(Exception e) {
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {

    }

    @Override
    public void onId3Metadata(Map<String, Object> stringObjectMap) {

    }

    /**
     * Only stores the fullscreen flag; the next showControls or hideControls call applies it.
     */
    public void showBelrotoBranding(boolean status) {
        screenStatus = status;
    }

    /**
     * Builds a new builder on each call from contentType and contentUri; DASH also gets a
     * WidevineTestMediaDrmCallback built from contentId, HLS and other types none.
     */
    private ExoPlayer.RendererBuilder getRendererBuilder() {
        userAgent = Util.getUserAgent(context, "BelrotoPartnerApps");

        switch (contentType) {
            case BelrotoVideoPlayer.TYPE_DASH:
                dashRendererBuilder = new DashRendererBuilder(context, userAgent, contentUri.toString(), new WidevineTestMediaDrmCallback(contentId));
                return dashRendererBuilder;
            case BelrotoVideoPlayer.TYPE_HLS:
                hlsRendererBuilder = new HlsRendererBuilder(context, userAgent, contentUri.toString());
                return hlsRendererBuilder;
            case BelrotoVideoPlayer.TYPE_OTHER:
            default:
                extractorRendererBuilder = new ExtractorRendererBuilder(context, userAgent, contentUri);
                return extractorRendererBuilder;
        }
    }

    EventLogger eventLogger;

    @Override
    public void onAudioCapabilitiesChanged(AudioCapabilities audioCapabilities) {
        boolean audioCapabilitiesChanged = !audioCapabilities.equals(this.audioCapabilities);
        if (videoPlayer == null || audioCapabilitiesChanged) {
            this.audioCapabilities = audioCapabilities;
            preparePlayer();
        } else {
            videoPlayer.setBackgrounded(false);
        }
    }




    /**
     * True only for TYPE_HLS; -1, DASH and other types give false.
     */
    public boolean getTypeOfContentType() {
        if (contentType != -1) {
            if (contentType == TYPE_DASH) {
                return false;
            } else if (contentType == TYPE_HLS) {
                return true;
            } else {
                return false;
            }

        }

        return false;


    }


    @Override
    public void onInternalError() {
        listener.onPlayerFailed();
    }

    /**
     * Returns 0 without a player or when the position is outside the int range, since isNumeric
     * then fails to parse it.
     */
    public int getCurrentPosition() {
        int currentPosition = 0;
        if (videoPlayer != null) {
            if (isNumeric("" + videoPlayer.getCurrentPosition())) {
                currentPosition = (int) videoPlayer.getCurrentPosition();

            } else {
                currentPosition = 0;
            }
        }
        return currentPosition;
    }

    /**
     * Requires a prepared player.
     */
    public void seekTo(int timeMs) {
        videoPlayer.seekTo(timeMs);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Requires preparePlayer to have run.
     */
    public void removeLoggerListener() {

        videoPlayer.removeListener(eventLogger);
    }

    public void showPrerollLayout() {
        frameLayoutPreroll.setVisibility(VISIBLE);
    }

    public void hidePrerollLayout() {
        frameLayoutPreroll.setVisibility(GONE);
    }

    boolean prerollEnded = false;

    /**
     * Clears prerollEnded, so the next ended state reports onVideoCompleted.
     */
    public void setPrerollEnded() {
        prerollEnded = false;
    }

    /**
     * Only the exact label "Reklamı Geç" wires the skip click. Any other text takes it off.
     */
    public void setPrerollText(String text) {
        btnSkipAd.setVisibility(VISIBLE);
        if (text.equals("Reklamı Geç")) {
            txtSkipAd.setText(text);
            btnSkipAd.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    prerollEnded = false;
                    // Reports the ad position in ms at the tap, after clearing prerollEnded.
                    listener.onSkipAdPressed((int) videoPlayer.getCurrentPosition());
                }
            });
        } else {
            txtSkipAd.setText(text);
            btnSkipAd.setOnClickListener(null);
        }
    }

    /**
     * Plays mediaFile as a preroll through the extractor builder: hides content controls, makes
     * surface taps report onPrerollClicked, resets quartile flags and marks prerollView before
     * preparing.
     */
    public void showPreroll(String mediaFile) {
        frameLayoutPlayer.setVisibility(View.GONE);
        surfaceView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                prerollEnded = false;
                listener.onPrerollClicked();
                return false;
            }
        });
        this.firstSent = false;
        this.secondSent = false;
        this.thirdSent = false;
        prerollView = true;
        contentType = BelrotoVideoPlayer.TYPE_OTHER;
        contentUri = Uri.parse(mediaFile);
        preparePlayer();
        // Creates a fresh handler on the calling thread for later posts.
        handler = new Handler();
        // start is taken after preparePlayer, so total in the ready state measures from here.
        start = Calendar.getInstance().getTimeInMillis();

    }

    /**
     * Shows the remaining ad time while position + 1000 ms is within limit. Example: duration
     * 30000, position 12000, limit 15000 shows 00:18 after the prefix; at 14500 the text is no
     * longer updated.
     */
    public void setAdTextCountdown(long limit) {

        if (videoPlayer.getCurrentPosition() + 1000 <= limit) {
            long currentTime = videoPlayer.getDuration() - videoPlayer.getCurrentPosition();
            int sec = (int) (currentTime / 1000) % 60;
            int min = (int) ((currentTime / (1000 * 60)) % 60);
            int hours = (int) ((currentTime / (1000 * 60 * 60)) % 24);
            if (hours > 0) {
                txtPrerollTimer.setText("Reklam: " + String.format("%02d:%02d:%02d", hours,
                        min, sec));
            } else {
                txtPrerollTimer.setText(String.format("Reklam: %02d:%02d", min, sec));
            }
            // Visibility is only turned on here, never off.
            if (videoPlayer.getCurrentPosition() < limit) {
                txtPrerollTimer.setVisibility(View.VISIBLE);
            }
        }


    }

    public boolean getPrerolView() {
        return prerollView;
    }

    /**
     * A hashtag tap clears prerollEnded before notifying, like the other ad interactions.
     */
    public void showHashtag(String hashtag) {
        layoutHashtag.setVisibility(View.VISIBLE);
        txtHashtag.setText(hashtag);
        layoutHashtag.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                prerollEnded = false;
                listener.onHashtagClicked();

            }
        });


    }


    /**
     * Animates the bar from 0 to duration over duration milliseconds; the int cast truncates
     * durations beyond the int range.
     */
    public void showValueBarPreroll(long duration) {


        valueBarPreroll.setMinMax(0, duration);
        valueBarPreroll.animate(0, duration, (int) duration);
        valueBarPreroll.setVisibility(View.VISIBLE);


    }


}
