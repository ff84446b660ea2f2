/*
 * Wraps an Android MediaPlayer that renders into a TextureView, which is added as the first child
 * of the root's R.id.app_video_box, behind the box's other children. A caller sets a source and
 * options and then calls startPlay(). That call builds a fresh player, prepares it asynchronously
 * and starts it once it is prepared. The Surface from the TextureView callbacks is attached
 * whenever both exist, whichever arrives first. The owning activity forwards onPause, onResume,
 * onDestroy, onConfigurationChanged and onBackPressed to this object.
 */
package com.obroro.doorbell.player;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.dou361.ijkplayer.bean.VideoijkBean;
import com.obroro.doorbell.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays a stream or a clip with Android's MediaPlayer on a TextureView that it puts into the
 * player area (R.id.app_video_box) of the root view it is given. Setters return this, so they
 * chain.
 */
public class MyPlayerView implements TextureView.SurfaceTextureListener {
    private static final String TAG = "MyPlayerView";
    /**
     * The scale type that fills the player area; any other keeps the video's aspect ratio.
     */
    private static final int SCALE_FILL_PARENT = 1;

    protected final Activity mActivity;
    private final View videoBox;
    /**
     * The box's layout height at construction, restored whenever the player leaves landscape.
     */
    private final int portraitHeight;
    private final TextureView textureView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single shared Runnable, so removeCallbacks can cancel a pending timed stop.
     */
    private final Runnable chargeTieStop = this::stopPlay;
    private MediaPlayer mediaPlayer;
    private Surface surface;
    private String playUrl;
    /**
     * Set only by the prepared listener and cleared by release(). Pause, start and seek are gated
     * on it because MediaPlayer rejects them before it is prepared.
     */
    private boolean prepared;
    /**
     * Remembers across onPause and onResume whether playback was running, so a video the user
     * paused stays paused.
     */
    private boolean resumeOnResume;
    private boolean isLive;
    private boolean isForbidTouch;
    private boolean isChargeTie;
    private int chargeTieSeconds;
    private int scaleType = SCALE_FILL_PARENT;

    public MyPlayerView(Activity activity, View rootView) {
        mActivity = activity;
        videoBox = rootView.findViewById(R.id.app_video_box);
        // Captured here so that setProcessDurationOrientation(0) can restore it after landscape
        // has set MATCH_PARENT.
        portraitHeight = videoBox.getLayoutParams().height;
        // The TextureView is inserted at index 0 of the box, beneath its existing children, and
        // fills it.
        textureView = new TextureView(activity);
        textureView.setSurfaceTextureListener(this);
        ((ViewGroup) videoBox).addView(textureView, 0, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Tapping the box toggles between pause and play, but only once the player is prepared and
        // while touch is not forbidden.
        videoBox.setOnClickListener(v -> {
            if (!isForbidTouch && mediaPlayer != null && prepared) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                } else {
                    mediaPlayer.start();
                }
            }
        });
    }

    public MyPlayerView setTitle(String title) {
        ((TextView) videoBox.findViewById(R.id.app_video_title)).setText(title);
        return this;
    }

    public MyPlayerView setPlaySource(String url) {
        // Wraps the single URL in a one-element list so both overloads share one path.
        List<VideoijkBean> list = new ArrayList<>();
        VideoijkBean bean = new VideoijkBean();
        bean.setUrl(url);
        list.add(bean);
        return setPlaySource(list);
    }

    /**
     * Takes the first source of the list; startPlay() plays it.
     */
    public MyPlayerView setPlaySource(List<VideoijkBean> list) {
        // A null or empty list leaves the previous URL in place.
        if (list != null && !list.isEmpty()) {
            playUrl = list.get(0).getUrl();
        }
        return this;
    }

    /**
     * A live stream can't be sought.
     */
    public MyPlayerView setLive(boolean isLive) {
        this.isLive = isLive;
        return this;
    }

    public MyPlayerView startPlay() {
        // With no source set nothing happens, and no player is created.
        if (playUrl == null) {
            return this;
        }
        // Any earlier player is released first, so each call plays from a fresh MediaPlayer and
        // prepared stays false until the new one is ready.
        release();
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(playUrl);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "can't play " + playUrl + ": " + e);
            release();
            return this;
        }
        // If the TextureView already has its surface it is attached now; otherwise
        // onSurfaceTextureAvailable attaches it later.
        if (surface != null) {
            mediaPlayer.setSurface(surface);
        }
        mediaPlayer.setOnPreparedListener(mp -> {
            prepared = true;
            mp.start();
        });
        // Every size report reruns the scale transform with the new video dimensions.
        mediaPlayer.setOnVideoSizeChangedListener((mp, width, height) -> applyScaleType(width, height));
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            Log.e(TAG, "play error " + what + "/" + extra);
            // Returning false means the error is not handled, so MediaPlayer goes on to its
            // completion listener, but none is set; the error is only logged.
            return false;
        });
        mediaPlayer.prepareAsync();
        // A timed stop left by an earlier start is cancelled, so only the latest start's timer can
        // fire.
        handler.removeCallbacks(chargeTieStop);
        if (isChargeTie) {
            // The timer counts from this call, not from when playback begins. For example, 30
            // seconds posts the stop 30000 ms after prepareAsync, and the 1000L keeps the product
            // a long.
            handler.postDelayed(chargeTieStop, chargeTieSeconds * 1000L);
        }
        return this;
    }

    public MyPlayerView stopPlay() {
        // Cancels the timed stop as well, so it cannot fire later against a newer player.
        handler.removeCallbacks(chargeTieStop);
        release();
        return this;
    }

    /**
     * Clears prepared even when there is no player, so later gates read false.
     */
    private void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
    }

    public MyPlayerView seekTo(int msec) {
        // Ignored until the player is prepared, and always ignored for live streams.
        if (mediaPlayer != null && prepared && !isLive) {
            mediaPlayer.seekTo(msec);
        }
        return this;
    }

    private boolean isPlaying() {
        return mediaPlayer != null && prepared && mediaPlayer.isPlaying();
    }

    public void onPause() {
        // Recorded only when the player is actually playing at pause time.
        resumeOnResume = isPlaying();
        if (resumeOnResume) {
            mediaPlayer.pause();
        }
    }

    public void onResume() {
        if (resumeOnResume && mediaPlayer != null) {
            mediaPlayer.start();
        }
        // Cleared so that a second onResume does not restart playback.
        resumeOnResume = false;
    }

    public void onDestroy() {
        stopPlay();
    }

    /**
     * When on, play stops after that many seconds.
     */
    public MyPlayerView setChargeTie(boolean isCharge, int seconds) {
        isChargeTie = isCharge;
        chargeTieSeconds = seconds;
        return this;
    }

    public MyPlayerView forbidTouch(boolean forbidTouch) {
        isForbidTouch = forbidTouch;
        return this;
    }

    public MyPlayerView setScaleType(int scaleType) {
        this.scaleType = scaleType;
        return this;
    }

    private void applyScaleType(int videoWidth, int videoHeight) {
        // An identity matrix is set for the fill type or any zero size, which also undoes an
        // earlier transform.
        Matrix matrix = new Matrix();
        float viewWidth = textureView.getWidth();
        float viewHeight = textureView.getHeight();
        // Otherwise the TextureView's default stretch is scaled back to the video's aspect ratio
        // around its centre. For a 1080×600 view and a 640×480 video, scale = min(1.6875, 1.25) =
        // 1.25, which gives 800×600, so x is scaled by 800/1080 ≈ 0.74 and y by 1, leaving bars at
        // the sides.
        if (scaleType != SCALE_FILL_PARENT && videoWidth > 0 && videoHeight > 0 && viewWidth > 0 && viewHeight > 0) {
            float scale = Math.min(viewWidth / videoWidth, viewHeight / videoHeight);
            matrix.setScale(videoWidth * scale / viewWidth, videoHeight * scale / viewHeight,
                    viewWidth / 2, viewHeight / 2);
        }
        textureView.setTransform(matrix);
    }

    public MyPlayerView hideSteam(boolean isHide) {
        videoBox.findViewById(R.id.app_video_stream).setVisibility(isHide ? View.GONE : View.VISIBLE);
        return this;
    }

    public MyPlayerView hideCenterPlayer(boolean isHide) {
        videoBox.findViewById(R.id.app_video_play).setVisibility(isHide ? View.GONE : View.VISIBLE);
        return this;
    }

    /**
     * ActivityInfo.SCREEN_ORIENTATION_PORTRAIT or SCREEN_ORIENTATION_LANDSCAPE, from the current
     * configuration.
     */
    public int getScreenOrientation() {
        return mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    /**
     * Lays the player out for 0 (portrait: its own height) or 1 (landscape: the whole screen).
     */
    public MyPlayerView setProcessDurationOrientation(int orientation) {
        ViewGroup.LayoutParams params = videoBox.getLayoutParams();
        // Orientation 1 fills the parent; any other value, not only 0, restores the captured
        // portrait height.
        params.height = orientation == 1 ? ViewGroup.LayoutParams.MATCH_PARENT : portraitHeight;
        videoBox.setLayoutParams(params);
        return this;
    }

    public MyPlayerView toggleProcessDurationOrientation() {
        // Nothing is toggled here: the box layout is matched to the screen's current orientation.
        return setProcessDurationOrientation(getScreenOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ? 0 : 1);
    }

    /**
     * Turns the screen to landscape, or back to portrait.
     */
    public MyPlayerView toggleFullScreen() {
        // Only requests the new orientation; the box is laid out again when
        // onConfigurationChanged() is called with the new configuration.
        mActivity.setRequestedOrientation(getScreenOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        return this;
    }

    /**
     * In landscape the status bar and the action bar are hidden.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        boolean landscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (landscape) {
            // FLAG_FULLSCREEN hides the status bar while the screen is in landscape.
            mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // Only AppCompat activities have a support action bar to hide.
        if (mActivity instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) mActivity).getSupportActionBar();
            if (actionBar != null) {
                if (landscape) {
                    actionBar.hide();
                } else {
                    actionBar.show();
                }
            }
        }
        // The box height follows the activity's current resources configuration rather than
        // reading newConfig.
        toggleProcessDurationOrientation();
    }

    /**
     * Leaves full screen first and says true; else false.
     */
    public boolean onBackPressed() {
        if (getScreenOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            return true;
        }
        return false;
    }

    /**
     * The current frame.
     */
    public Bitmap getShortcut() {
        // TextureView returns null here until its surface is available.
        return textureView.getBitmap();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // The Surface is kept for players created later, and a player that is already waiting gets
        // it now.
        surface = new Surface(surfaceTexture);
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(surface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        if (mediaPlayer != null) {
            // The player is detached before the Surface is released, so it never renders into a
            // freed surface.
            mediaPlayer.setSurface(null);
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
