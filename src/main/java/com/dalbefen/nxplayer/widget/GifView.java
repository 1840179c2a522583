/*
 * Plays an animated GIF through the platform Movie class inside a custom View, with play, pause,
 * seek, speed and loop controls plus prepared, completion and error listeners. A file path or
 * content URI is decoded on the calling thread, while a stream URI is loaded on a background task.
 * onMeasure scales the movie to the offered space and fires the prepared listener once per source,
 * and onLayout centers it. onDraw advances the frame time from the uptime clock and keeps
 * requesting frames while playing and visible. Start, pause, seek and the draw loop all rebase the
 * position held by mMovieStart, mCurrentAnimationTime and mSpeed.
 */
package com.dalbefen.nxplayer.widget;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.dalbefen.nxplayer.R;
import com.dalbefen.nxplayer.common.FileUtils;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class GifView extends View {
    /**
     * Cycle length used for frame timing when the movie reports a duration of 0, so the modulo
     * never divides by zero.
     */
    private final static int DEFAULT_MOVIE_VIEW_DURATION = 1000;

    public static final int MEDIA_ERROR_NETWORK = -1;

    public enum ScaleMode {
        FIT,
        FILL
    }

    public interface OnCompletionListener {
        void onCompletion(GifView mv);
    }

    public interface OnErrorListener {
        void onError(GifView mv, int what, int extra);
    }

    public interface OnPreparedListener {
        void onPrepared(GifView mv);
    }

    private OnCompletionListener mOnCompletionListener;
    private OnPreparedListener mOnPreparedListener;
    private OnErrorListener mOnErrorListener;


    /**
     * False while the view, its window or the screen is off. It gates invalidateView, so the draw
     * loop stops while hidden and restarts when a visibility callback sets it again.
     */
    private boolean mVisible;
    private int mCurrentAnimationTime;
    private Movie mMovie;
    private float mSpeed = 1.0f;
    private volatile boolean mPaused;
    private boolean mSourceReady = false;
    private boolean mPlayWhenReady = false;
    private boolean mInitialized = false;
    private float mLeft;
    private float mScaleH;
    private float mScaleW;
    private float mTop;
    /**
     * Uptime at which movie time 0 would have been shown at the current speed. It stays 0 until
     * the first draw, start or seek sets it.
     */
    private long mMovieStart;
    private ScaleMode mScaleMode = GifView.ScaleMode.FIT;
    private int mMeasuredMovieWidth;
    private int mMeasuredMovieHeight;
    private boolean mLooping = false;
    private InputStream mInputStream = null;

    public GifView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mVisible = true;
        setViewAttributes(context, attrs, defStyle);
    }

    public GifView(Context context) {
        this(context, null);
    }

    public GifView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The canvas is scaled by the measured factors, so the centering offsets, which are in view
     * pixels, are divided by the same factors. For example, scale 2 with mTop 50 draws at y 25 in
     * movie units, which is 50 on screen.
     */
    private void drawMovieFrame(Canvas canvas) {
        mMovie.setTime(mCurrentAnimationTime);
        // apply transformations so that the animation view occupy whole
        // area of the view
        canvas.save();
        canvas.scale(mScaleW, mScaleH);
        mMovie.draw(canvas, mLeft / mScaleW, mTop / mScaleH);
        canvas.restore();
    }

    @SuppressLint("NewApi")
    private void invalidateView() {
        if (mVisible) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // On API 16 and later the redraw is posted for the next display frame, which paces
                // the animation loop.
                postInvalidateOnAnimation();
            } else {
                invalidate();
            }
        }
    }

    /**
     * Decodes the movie now and clears mInitialized, so the next measure pass fires the prepared
     * listener again.
     */
    private void setSourceStream(InputStream inputStream) {
        mInitialized = false;
        mMovie = Movie.decodeStream(inputStream);
        mSourceReady = true;
    }

    @SuppressLint("NewApi")
    private void setViewAttributes(Context context, AttributeSet attrs, int defStyle) {

        if (Build.VERSION.SDK_INT >= 11) {
            // Movie frames are drawn into a software layer rather than through
            // hardware-accelerated rendering.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        // obtain attributes and set paused
        @SuppressWarnings("ResourceType") TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GifView, defStyle, R.style.Widget_GifView);
        // The paused attribute defaults to false, so without it playback begins on the first draw
        // once a movie is set.
        mPaused = a.getBoolean(R.styleable.GifView_paused, false);
        a.recycle();
    }

    /**
     * Does nothing before a source is set. Otherwise it rebases the start so playback resumes from
     * the current frame. For example, paused at 500 ms with speed 2 gives a start of now - 250,
     * and the next draw computes 250 * 2 = 500.
     */
    private void startPlaying() {
        if (mSourceReady) {
            mPaused = false;
            mMovieStart = android.os.SystemClock.uptimeMillis()
                    - (long) (mCurrentAnimationTime / mSpeed);
            invalidate();
        }
    }

    private void updateAnimationTime() {
        long now = android.os.SystemClock.uptimeMillis();
        if (mMovieStart == 0) {
            // used only in the case, when onDraw(); is the
            // first time called
            mMovieStart = now;
        }
        int dur = mMovie.duration();
        if (dur == 0) {
            dur = DEFAULT_MOVIE_VIEW_DURATION;
        }

        // Example: dur 1000, speed 1.5 and 800 ms elapsed give elapsedMovieTime 1200 and a time of 200. The
        // start is then rebased to now - 133.
        int elapsedMovieTime = (int) ((now - mMovieStart) * mSpeed);
        mCurrentAnimationTime = elapsedMovieTime % dur;
        // Past one full cycle, the start is rebased so elapsed time stays below about one cycle.
        // An elapsed time exactly equal to dur shows frame 0 without rebasing. Without looping,
        // playback pauses on the wrapped frame and the completion listener runs from inside
        // onDraw.
        if (elapsedMovieTime > dur) {
            mMovieStart = now - (long) (mCurrentAnimationTime / mSpeed);
            if (!mLooping) {
                mPlayWhenReady = false;
                mPaused = true;
                if (mOnCompletionListener != null) {
                    mOnCompletionListener.onCompletion(this);
                }
            }
        }
    }

    /**
     * Returns the raw movie duration, which may be 0 even though playback then cycles over the
     * 1000 ms default.
     */
    public int getDuration() {
        return mMovie == null ? 0 : mMovie.duration();
    }

    public int getPosition() {

        return mCurrentAnimationTime;
    }

    public int getVideoHeight() {
        return mMovie != null ? mMovie.height() : 0;
    }

    public int getVideoWidth() {
        return mMovie != null ? mMovie.width() : 0;
    }

    public boolean isPlaying() {
        return !mPaused;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // While playing, each draw advances the time, paints and requests the next frame. When
        // paused, the current frame is repainted and no further frame is requested.
        if (mMovie != null) {
            if (!mPaused) {
                updateAnimationTime();
                drawMovieFrame(canvas);
                invalidateView();
            } else {
                drawMovieFrame(canvas);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Centering offsets in view pixels, based on the size from the last measure pass.
        mLeft = (getWidth() - mMeasuredMovieWidth) / 2.0f;
        mTop = (getHeight() - mMeasuredMovieHeight) / 2.0f;
        mVisible = getVisibility() == View.VISIBLE;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mMovie != null) {
            int movieWidth = mMovie.width();
            int movieHeight = mMovie.height();
            // Each new source clears mInitialized, so the prepared listener runs on the first
            // measure after each load.
            if (!mInitialized) {
                mInitialized = true;
                if (mOnPreparedListener != null) {
                    mOnPreparedListener.onPrepared(this);
                }
            }
            float horizontalScale = 1.0f;
            float verticalScale = 1.0f;

            // A ratio above 1 means the movie is larger than the offered size. An unspecified mode
            // keeps 1, so that axis is not scaled.
            if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
                horizontalScale = (float) movieWidth / (float) MeasureSpec.getSize(widthMeasureSpec);
            }

            if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
                verticalScale = (float) movieHeight / (float) MeasureSpec.getSize(heightMeasureSpec);
            }

            // Example: a 200x100 movie in an exact 400x400 spec gives ratios 0.5 and 0.25. FIT
            // uses the larger ratio, so both scales are 2 and the view measures 400x200 with the
            // aspect kept. FILL scales by 2 and 4 and measures 400x400.
            switch (mScaleMode) {
                case FIT:
                    mScaleW = mScaleH = 1.0f / Math.max(horizontalScale, verticalScale);
                    break;
                case FILL:
                    mScaleW = 1.0f / horizontalScale;
                    mScaleH = 1.0f / verticalScale;
                    break;
            }
            mMeasuredMovieWidth = (int) (movieWidth * mScaleW);
            mMeasuredMovieHeight = (int) (movieHeight * mScaleH);
            setMeasuredDimension(mMeasuredMovieWidth, mMeasuredMovieHeight);
        } else {
            // called by super
            setMeasuredDimension(getSuggestedMinimumWidth(),
                    getSuggestedMinimumHeight());
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onScreenStateChanged(int screenState) {
        super.onScreenStateChanged(screenState);
        mVisible = screenState == SCREEN_STATE_ON;
        invalidateView();
    }

    @SuppressLint("NewApi")
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        mVisible = visibility == View.VISIBLE;
        invalidateView();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        mVisible = visibility == VISIBLE;
        invalidateView();
    }

    public void pause() {
        mPlayWhenReady = false;
        if (!mPaused) {
            mPaused = true;
            invalidate();
        }
    }

    public void play() {
        mPlayWhenReady = true;
        if (mPaused) {
            startPlaying();
        }
    }

    public void setLooping(boolean looping) {
        mLooping = looping;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    /**
     * Sets the frame and rebases the start at the current speed. It also works while paused, where
     * the draw shows the new frame without advancing.
     */
    public void setPosition(int ms) {
        mCurrentAnimationTime = ms;
        mMovieStart = android.os.SystemClock.uptimeMillis() - (long) (mCurrentAnimationTime / mSpeed);
        invalidate();
    }

    /**
     * A new mode changes the scale factors only on the next measure pass, hence the layout
     * request.
     */
    public void setScaleMode(GifView.ScaleMode scaleMode) {
        mScaleMode = scaleMode;
        requestLayout();
    }

    /**
     * Decodes on the calling thread. Unlike the stream path, it neither requests layout nor starts
     * playback itself.
     */
    public void setSourceFile(String path) {
        mInitialized = false;
        mMovie = Movie.decodeFile(path);
        mSourceReady = true;
    }

    /**
     * Picks the loader by URI kind. Stream URIs load on a background task, and content URIs are
     * decoded at once from the resolver with their stream closed afterwards. Any other URI is
     * turned into a file path. A failure on the content path is swallowed.
     */
    public void setSourceUri(Uri uri) {
        if (FileUtils.isStream(uri)) {
            new LoadStreamTask().execute(uri);
        } else if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            InputStream contentStream = null;
            try {
                contentStream = getContext().getContentResolver().openInputStream(uri);
                setSourceStream(contentStream);
                requestLayout();
            } catch (Exception ignored) {
            } finally {
                if (contentStream != null) {
                    try {
                        contentStream.close();
                    } catch (Exception ignored) { }
                }
            }
        } else {
            setSourceFile(FileUtils.getFileName(uri));
            requestLayout();
        }
    }

    /**
     * Only positive speeds are kept, since the position math divides by the speed. Otherwise it
     * returns false and keeps the old speed.
     */
    public boolean setSpeed(float speed) {
        if (speed > 0) {
            mSpeed = speed;
            return true;
        }
        return false;
    }

    /**
     * Pauses, then closes and drops the stream kept from a network load.
     */
    public void stop() {
        pause();
        if (mInputStream != null) {
            try {
                mInputStream.close();
            } catch (Exception ignored) {
            } finally {
                mInputStream = null;
            }
        }
    }


    /**
     * Downloads and decodes a stream source off the UI thread, then swaps it in on the UI thread.
     */
    private class LoadStreamTask extends AsyncTask<Uri, Void, InputStream> {
        private Movie mLoadedMovie;

        @Override
        protected InputStream doInBackground(Uri... uris) {
            InputStream inputStream = null;
            try {
                URL url = new URL(uris[0].toString());
                URLConnection conn = url.openConnection();
                // Timeouts in milliseconds, one for connecting and one for each read.
                conn.setConnectTimeout(10000);  // 10 sec
                conn.setReadTimeout(15000); // 15 sec
                inputStream = conn.getInputStream();
                mLoadedMovie = Movie.decodeStream(inputStream);
            } catch (Exception e) {
                inputStream = null;
                if (mOnErrorListener != null) {
                    mOnErrorListener.onError(GifView.this, MEDIA_ERROR_NETWORK, 0);
                }
                Log.d("---", "e = " + e);
            }
            return inputStream;
        }

        @Override
        protected void onPostExecute(InputStream inputStream) {
            // The movie is replaced only after a successful load. Layout is requested in both
            // cases.
            if (inputStream != null) {
                mInitialized = false;
                mMovie = mLoadedMovie;
                mSourceReady = true;
            }
            requestLayout();
            // The previous network stream is closed. The new one, or null after a failure, is kept
            // until the next load or stop.
            if (mInputStream != null) {
                try {
                    mInputStream.close();
                } catch (Exception ignored) { }
            }
            mInputStream = inputStream;
            // A play request made before the load finished takes effect now.
            if (mPlayWhenReady)
                startPlaying();
        }
    }
}
