/*
 * Runs the wallpaper engine on WallpaperPreview's bitmap-backed surface and checks the posted
 * frames pixel by pixel. Each test starts a new engine with start and writes settings through
 * store into the same named preferences the engine reads. It then advances the main looper with
 * runFor so that the engine's delayed frame posts run. Pixels are compared with BACKGROUND, TENTH
 * and ELEVENTH. The eleventh TARDIS's opacity is read back from the red channel by alphaAt.
 */
package com.sysavel.TardisLiveWallpaper;

import static com.sysavel.TardisLiveWallpaper.WallpaperPreview.runFor;
import static com.sysavel.TardisLiveWallpaper.WallpaperPreview.start;
import static com.sysavel.TardisLiveWallpaper.WallpaperPreview.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.WallpaperInfo;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveWallpaperServiceTest {
    /**
     * These are the expected colours: the space background, and the solid colours that the tenth
     * and eleventh TARDIS images show at the sampled pixels.
     */
    static final int BACKGROUND = Color.rgb(0, 0, 48);
    static final int TENTH = Color.rgb(60, 120, 255);
    static final int ELEVENTH = Color.rgb(255, 200, 0);

    /**
     * JUnit makes a new instance for each test, so every test starts with an empty frame list.
     */
    private final WallpaperPreview.BitmapSurface surface = new WallpaperPreview.BitmapSurface();

    /**
     * The tests read engine.bitmap right after this call, so they rely on the engine's change
     * listener having run by the time the commit returns.
     */
    private static void store(String key, String value) {
        RuntimeEnvironment.getApplication()
                .getSharedPreferences(LiveWallpaperService.SHARED_PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString(key, value).commit();
    }

    /** The background has no red, so the eleventh TARDIS's red there is the alpha it was drawn with. */
    private static int alphaAt(Bitmap frame, int x, int y) {
        return Color.red(frame.getPixel(x, y));
    }

    /**
     * Gives one pixel's alpha for every posted frame, in post order, so a test can index them by
     * frame number.
     */
    private List<Integer> alphasAt(int x, int y) {
        List<Integer> alphas = new ArrayList<>();
        for (Bitmap frame : surface.frames) {
            alphas.add(alphaAt(frame, x, y));
        }
        return alphas;
    }

    @Test
    public void offeredAsLiveWallpaperAndStartsWithDefaults() throws Exception {
        // Reads the service entry from the manifest as the picker does, including its meta-data
        // description and settings activity.
        WallpaperInfo info = WallpaperPreview.wallpaperInfo();
        assertEquals(LiveWallpaperService.class.getName(), info.getServiceName());
        assertEquals(LiveWallpaperSettings.class.getName(), info.getSettingsActivity());
        assertEquals("A TARDIS fading in and out over space.",
                info.loadDescription(RuntimeEnvironment.getApplication().getPackageManager()));

        // Default settings give a 100 x 212 eleventh TARDIS image, and its centre pixel (50, 106)
        // is the solid ELEVENTH colour.
        LiveWallpaperService.TardisEngine engine = (LiveWallpaperService.TardisEngine) start(surface, 240, 400);
        assertEquals(100, engine.bitmap.getWidth());
        assertEquals(212, engine.bitmap.getHeight());
        assertEquals(ELEVENTH, engine.bitmap.getPixel(50, 106));
    }

    @Test
    public void centredTardisFadesInAFrameEveryHundredMillisecondsWhileVisible() throws Exception {
        store("POSITION", "1");
        WallpaperService.Engine engine = start(surface, 240, 400);
        // start alone posts two frames, and 100 ms of looper time adds exactly one more.
        assertEquals(2, surface.frames.size());
        runFor(100);
        assertEquals(3, surface.frames.size());
        Bitmap frame = surface.last();
        assertEquals(BACKGROUND, frame.getPixel(239, 399));
        assertEquals(BACKGROUND, frame.getPixel(69, 200));
        // Centred on a 240-wide screen, the 100 px image spans x 70 to 169 (120 - 50 = 70), drawn
        // at alpha 40 on the third frame.
        assertEquals(40, alphaAt(frame, 70, 200));
        assertEquals(40, alphaAt(frame, 169, 200));
        assertEquals(BACKGROUND, frame.getPixel(170, 200));

        // An offset change redraws at once, outside the 100 ms schedule.
        engine.onOffsetsChanged(0.5f, 0, 0.25f, 0, 0, 0);
        assertEquals(4, surface.frames.size());
        // Once hidden, the engine posts no further frames, even over ten intervals.
        engine.onVisibilityChanged(false);
        runFor(1000);
        assertEquals(4, surface.frames.size());
    }

    @Test
    public void tardisFollowsTheFingerOnceDragged() throws Exception {
        WallpaperService.Engine engine = start(surface, 240, 400);
        touch(engine, MotionEvent.ACTION_DOWN, 60, 100);
        touch(engine, MotionEvent.ACTION_UP, 60, 100);
        // A down and up without a move leaves every frame fully transparent, so nothing, not even
        // the background, is drawn until a drag.
        runFor(200);
        Bitmap blank = Bitmap.createBitmap(240, 400, Bitmap.Config.ARGB_8888);
        for (Bitmap frame : surface.frames) {
            assertTrue(frame.sameAs(blank));
        }

        touch(engine, MotionEvent.ACTION_MOVE, 60, 100);
        runFor(200);
        Bitmap frame = surface.last();
        assertEquals(BACKGROUND, frame.getPixel(239, 399));
        // The image is centred on the finger: x = 60 - 50 = 10 is its left edge, and 9 is
        // background.
        assertEquals(10, alphaAt(frame, 60, 100));
        assertEquals(10, alphaAt(frame, 10, 100));
        assertEquals(BACKGROUND, frame.getPixel(9, 100));
    }

    @Test
    public void sizeAndTardisSettingsScaleTheImageOrKeepIt() throws Exception {
        LiveWallpaperService.TardisEngine engine = (LiveWallpaperService.TardisEngine) start(surface, 240, 400);
        store("SIZE", "0");
        // SIZE 0 scales the 100 x 212 default to 75 x 159, and SIZE 2 scales it to 155 x 329 (212
        // x 1.55 rounds to 329), keeping the ratio.
        assertEquals(75, engine.bitmap.getWidth());
        assertEquals(159, engine.bitmap.getHeight());
        store("SIZE", "2");
        assertEquals(155, engine.bitmap.getWidth());
        assertEquals(329, engine.bitmap.getHeight());
        store("TARDIS", "0");
        assertEquals(TENTH, engine.bitmap.getPixel(0, 0));
        Bitmap tenth = engine.bitmap;
        // TARDIS "5" leaves the very same bitmap object in place, so nothing new is built for it.
        store("TARDIS", "5");
        assertSame(tenth, engine.bitmap);
    }

    @Test
    public void alphaBouncesClampedAt255And0() throws Exception {
        store("POSITION", "1");
        start(surface, 240, 400);
        // Alpha moves 20 per frame from 0 at frame 0. Frame 12 is 240; frame 13 would be 260 and
        // clamps to 255. It then falls until frame 26 would be -5 and clamps to 0, then rises
        // again.
        runFor(2600);
        List<Integer> alphas = alphasAt(120, 200);
        assertEquals(Arrays.asList(240, 255, 235), alphas.subList(12, 15));
        assertEquals(Arrays.asList(15, 0, 20), alphas.subList(25, 28));
    }

    @Test
    public void surfaceChangesScaleTheOriginalBackgroundAndZeroSizesKeepIt() throws Exception {
        store("POSITION", "1");
        LiveWallpaperService.TardisEngine engine = (LiveWallpaperService.TardisEngine) start(surface, 240, 400);
        // A zero width and height leave the background as it was, so the corner pixel is still
        // BACKGROUND.
        engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, 0, 0);
        assertEquals(BACKGROUND, surface.last().getPixel(239, 399));

        // A background of two halves shows whether each rescale starts from the original.
        Bitmap halves = Bitmap.createBitmap(240, 400, Bitmap.Config.ARGB_8888);
        halves.eraseColor(BACKGROUND);
        Paint right = new Paint();
        right.setColor(TENTH);
        new Canvas(halves).drawRect(120, 0, 240, 400, right);
        engine.bgdraw = new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), halves);
        engine.bg = halves;
        // The 1 x 1 change shrinks the background first. The 240 x 400 change must then scale from
        // halves itself, or both sides would come out as one blurred colour.
        engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, 1, 1);
        engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, 240, 400);
        assertEquals(BACKGROUND, surface.last().getPixel(0, 0));
        assertEquals(TENTH, surface.last().getPixel(239, 0));
    }

    @Test
    public void framesStopWhenTheSurfaceOrTheEngineIsDestroyed() throws Exception {
        WallpaperService.Engine engine = start(surface, 240, 400);
        // With the surface gone, an offset change and a second of looper time add no frame.
        engine.onSurfaceDestroyed(engine.getSurfaceHolder());
        engine.onOffsetsChanged(0.5f, 0, 0.25f, 0, 0, 0);
        int frames = surface.frames.size();
        runFor(1000);
        assertEquals(frames, surface.frames.size());

        // Shown again and then destroyed: destruction alone must stop the schedule that visibility
        // would restart.
        engine.onVisibilityChanged(true);
        engine.onDestroy();
        frames = surface.frames.size();
        runFor(1000);
        assertEquals(frames, surface.frames.size());
    }
}
