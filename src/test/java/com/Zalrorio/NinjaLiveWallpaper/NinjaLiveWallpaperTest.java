/*
 * Exercises the wallpaper service under Robolectric with native graphics: start builds a fresh
 * engine before each test, and the tests check the manifest entry, the decoded movie, frame
 * drawing and redraw scheduling. Redraw scheduling is judged only by counting messages queued on
 * the paused main looper, so each test checks the queue rather than watching frames appear.
 */
package com.Zalrorio.NinjaLiveWallpaper;

import static org.junit.Assert.assertEquals;

import android.app.WallpaperInfo;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedMessageQueue;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NinjaLiveWallpaperTest {
    private NinjaLiveWallpaper.NinjaEngine mEngine;

    @Before
    public void start() {
        mEngine = (NinjaLiveWallpaper.NinjaEngine)
                Robolectric.setupService(NinjaLiveWallpaper.class).onCreateEngine();
    }

    private static int pending() {
        // Counts every message on the main queue, so the expected 1 holds only while the engine's
        // redraw is the sole message posted.
        return Shadow.<ShadowPausedMessageQueue>extract(Looper.getMainLooper().getQueue())
                .internalGetSize();
    }

    private void show() {
        // As the wallpaper system reports it; isVisible reads this field.
        ReflectionHelpers.setField(mEngine, "mReportedVisible", true);
        // This call is what queues the first redraw that the scheduling tests count.
        mEngine.onVisibilityChanged(true);
    }

    @Test
    public void pickerFindsTheWallpaper() throws Exception {
        // get(0) throws if no service answers the wallpaper interface, so the test also fails when
        // the manifest declares none.
        ResolveInfo found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentServices(
                new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA).get(0);
        assertEquals("android.permission.BIND_WALLPAPER", found.serviceInfo.permission);
        // The WallpaperInfo constructor parses the service's wallpaper meta-data and throws if it
        // is missing or malformed, so building it checks that descriptor too.
        WallpaperInfo info = new WallpaperInfo(RuntimeEnvironment.getApplication(), found);
        assertEquals(NinjaLiveWallpaper.class.getName(), info.getServiceName());
    }

    @Test
    public void startReadsRawNinja() {
        Movie movie = ReflectionHelpers.getField(mEngine, "mNinja");
        // Under the shadow this is the sum of the GIF's frame delays, so the raw GIF must total
        // 1000 ms.
        assertEquals(1000, movie.duration());
    }

    @Test
    public void drawStretchesEachFrame() {
        mEngine.onSurfaceChanged(mEngine.getSurfaceHolder(), PixelFormat.RGBA_8888, 32, 64);
        Bitmap bitmap = Bitmap.createBitmap(32, 64, Bitmap.Config.ARGB_8888);
        // Stretched, the first frame's red square spans x 4-15, y 16-47; the second's blue, x 16-27.
        mEngine.mWhen = 400;
        mEngine.drawImage(new Canvas(bitmap));
        assertEquals(Color.RED, bitmap.getPixel(5, 17));
        assertEquals(Color.WHITE, bitmap.getPixel(5, 14));
        mEngine.mWhen = 500;
        mEngine.drawImage(new Canvas(bitmap));
        assertEquals(Color.BLUE, bitmap.getPixel(20, 46));
        // This pixel was red after the first draw, so each draw must repaint the whole canvas
        // rather than layer frames.
        assertEquals(Color.WHITE, bitmap.getPixel(5, 17));
    }

    @Test
    public void visibleEngineKeepsOneRedrawPending() {
        show();
        assertEquals(1, pending());
        // After the redraw runs, mWhen is uptime mod 1000, the position in the one-second loop; an
        // uptime of 12750 would give 750.
        ShadowSystemClock.advanceBy(Duration.ofMillis(2750));
        // Running the pending redraw must queue the next one, which keeps the count at 1.
        ShadowLooper.runMainLooperOneTask();
        assertEquals(1, pending());
        assertEquals(SystemClock.uptimeMillis() % 1000, mEngine.mWhen);
        // An offset change must not add a second redraw beside the pending one.
        mEngine.onOffsetsChanged(0.5f, 0, 0.25f, 0, 100, 0);
        assertEquals(1, pending());
    }

    @Test
    public void hidingOrDestroyingStopsRedraws() {
        show();
        // Each teardown path is checked after show again, so a redraw is pending before each is
        // removed.
        mEngine.onVisibilityChanged(false);
        assertEquals(0, pending());
        show();
        mEngine.onSurfaceDestroyed(mEngine.getSurfaceHolder());
        assertEquals(0, pending());
        show();
        mEngine.onDestroy();
        assertEquals(0, pending());
    }
}
