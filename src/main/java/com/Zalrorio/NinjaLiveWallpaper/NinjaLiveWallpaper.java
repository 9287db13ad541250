/*
 * Runs a live wallpaper that plays an animated movie resource stretched to fill the wallpaper
 * surface. Each engine decodes the raw resource once in its constructor and recomputes per-axis
 * scale factors whenever the surface changes size. It redraws on surface, offset and visibility
 * events. drawFrame picks the movie time from uptime and draws, then reposts itself with no delay
 * while visible, forming a continuous loop on a static handler shared by all engines. Hiding the
 * wallpaper, destroying the surface or destroying the engine removes the pending post, which stops
 * the loop.
 */
package com.Zalrorio.NinjaLiveWallpaper;

import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.Handler;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.io.InputStream;

public class NinjaLiveWallpaper extends WallpaperService {
    static final String TAG = "NINJA";

    static final Handler mNinjaHandler = new Handler();

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public Engine onCreateEngine() {
        // If decoding fails, the warning is logged, the service asks to stop itself, and null is
        // returned instead of an engine.
        NinjaEngine engine = null;
        try {
            engine = new NinjaEngine();
        } catch(IOException e) {
            Log.w(TAG, "Error creating NinjaEngine", e);
            stopSelf();
        }
        return engine;
    }

    class NinjaEngine extends Engine {
        private final Movie mNinja;
        // 当前时间节点
        int mWhen = 0;
        /**
         * Total movie length, used as the modulus that wraps uptime into one loop of the
         * animation.
         */
        private final int mNinjaDuration; // in milliseconds
        long mStart;
        /**
         * Surface pixels per movie pixel on each axis, so aspect ratio is not kept; e.g. a
         * 1080x1920 surface with a 540x960 movie gives 2.0 and 2.0.
         */
        float mScaleX;
        float mScaleY;

        /**
         * One instance per engine, so removeCallbacks cancels exactly this engine's queued frame
         * and no other engine's.
         */
        private final Runnable mDrawNinja = new Runnable() {
            public void run() {
                drawFrame();
            }
        };

        NinjaEngine() throws IOException {
            InputStream is = getResources().openRawResource(R.raw.ninja);
            if (is == null) {
                throw new IOException("Unable to open R.raw.ninja");
            }
            // The stream is closed in finally even when decoding throws.
            try {
                mNinja = Movie.decodeStream(is);
                mNinjaDuration = mNinja.duration();
            }
            finally {
                is.close();
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            mNinjaHandler.removeCallbacks(mDrawNinja);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            // Becoming visible restarts the loop by drawing at once; hiding cancels the queued
            // frame so nothing is drawn while hidden.
            if (visible) {
                drawFrame();
            }
            else {
                mNinjaHandler.removeCallbacks(mDrawNinja);
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format,
                                     int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            // Multiplying by 1.f forces float division; integer division would truncate e.g.
            // 1080/720 to 1.
            mScaleX = width / (1.f * mNinja.width());
            mScaleY = height / (1.f * mNinja.height());
            drawFrame();
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            mNinjaHandler.removeCallbacks(mDrawNinja);
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset,
                                     float xOffsetStep, float yOffsetStep,
                                     int xPixelOffset, int yPixelOffset) {
            super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep,
                    xPixelOffset, yPixelOffset);
            drawFrame();
        }

        /*
         * Draw one frame of the animation. This method gets called repeatedly
         * by posting a Runnable while the wallpaper is visible.
         */

        void drawFrame() {
            // Position within the animation, from the current uptime
            mWhen = (int)(SystemClock.uptimeMillis() % mNinjaDuration);
            final SurfaceHolder holder = getSurfaceHolder();
            Canvas c = null;
            try {
                // Lock the surface, this returns a Canvas that can be used to
                // draw
                // into
                c = holder.lockCanvas();
                if (c != null) {
                    // draw something
                    drawImage(c);
                }
            } finally {
                if (c != null) {
                    // Always unlock the surface when done drawing, otherwise
                    // you will get nothing on the screen
                    holder.unlockCanvasAndPost(c);
                }
            }

            // Clearing first keeps at most one frame queued, even though event callbacks also call
            // drawFrame directly.
            mNinjaHandler.removeCallbacks(mDrawNinja);
            if (isVisible()) {
                mNinjaHandler.postDelayed(mDrawNinja, 0);
            }
        }

        /*
         * Draws the movie frame at mWhen, scaled to fill the surface.
         */
        void drawImage(Canvas c) {
            // The scale is applied inside save/restore so it stretches only this movie draw.
            c.save();
            c.scale(mScaleX, mScaleY);
            // mWhen is already wrapped, e.g. uptime 12,345 ms with a 2,000 ms movie gives 345.
            mNinja.setTime(mWhen);
            mNinja.draw(c, 0, 0);
            c.restore();
        }
    }
}
