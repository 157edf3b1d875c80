/*
 * Supplies the harness that the service and settings tests share, and is itself a test that writes
 * a visual preview. start creates the service through Robolectric, turns on the engine's private
 * drawing flag by reflection, and fits a BitmapSurface into the engine's holder. It then replays
 * the host's call order: create, surface created, surface changed, visible. runFor advances the
 * main looper's clock so that scheduled frames draw, each ending up as a bitmap in the surface's
 * frames list. wallpaperInfo and openSettings resolve the service and its settings activity from
 * the manifest.
 */
package com.sysavel.TardisLiveWallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperInfo;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import com.android.internal.view.BaseSurfaceHolder;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: plays the part of Android's wallpaper host that Robolectric leaves out. It binds the
 * wallpaper, gives its engine a surface backed by bitmaps, shows it, drags a finger, lets frames run
 * and writes them to target/preview/, then opens the settings the way the picker does. The tests
 * use the same host part.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperPreview {

    /** A surface whose every lock gives a new frame; each posted frame is kept. */
    static class BitmapSurface extends Surface {
        /**
         * Frames are kept in post order, and a lock that is never posted adds nothing here.
         */
        final List<Bitmap> frames = new ArrayList<>();
        private Bitmap locked;

        @Override
        public Canvas lockCanvas(Rect dirty) {
            // Each lock allocates a new, fully transparent bitmap the size of the dirty rectangle,
            // so earlier frames are never drawn over and an unpainted frame stays blank.
            locked = Bitmap.createBitmap(dirty.width(), dirty.height(), Bitmap.Config.ARGB_8888);
            return new Canvas(locked);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            // Keeps the bitmap from the latest lock.
            frames.add(locked);
        }

        Bitmap last() {
            // Throws IndexOutOfBoundsException if nothing has been posted yet.
            return frames.get(frames.size() - 1);
        }
    }

    /** Binds the wallpaper and shows its engine on the surface, as the host does. */
    static WallpaperService.Engine start(BitmapSurface surface, int width, int height)
            throws ReflectiveOperationException {
        LiveWallpaperService service = Robolectric.setupService(LiveWallpaperService.class);
        WallpaperService.Engine engine = service.onCreateEngine();
        // This is set before any engine callback runs, since the callbacks that follow may already
        // draw.
        Field drawingAllowed = WallpaperService.Engine.class.getDeclaredField("mDrawingAllowed");
        drawingAllowed.setAccessible(true);
        drawingAllowed.setBoolean(engine, true);
        BaseSurfaceHolder holder = (BaseSurfaceHolder) engine.getSurfaceHolder();
        // Replacing the holder's surface sends every lockCanvas to the BitmapSurface, and the
        // frame size is the size the holder reports.
        holder.mSurface = surface;
        holder.setSurfaceFrameSize(width, height);
        // These calls follow the host's order, and the tests count on them posting two frames
        // before any looper time passes.
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
        engine.onVisibilityChanged(true);
        return engine;
    }

    static void touch(WallpaperService.Engine engine, int action, float x, float y) {
        // Builds a single-pointer event at (x, y) with zero down time, event time and meta state.
        engine.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** Lets the main looper run the frames due within the given time. */
    static void runFor(long millis) {
        // Runs the tasks due within the span on the paused main looper while advancing its clock,
        // so delayed frame posts fire at their scheduled times.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The wallpaper as the picker finds it: the service offered for WallpaperService. */
    static WallpaperInfo wallpaperInfo() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // Takes the first service answering the WallpaperService interface, with meta-data,
        // because WallpaperInfo reads the wallpaper's XML description from it.
        return new WallpaperInfo(RuntimeEnvironment.getApplication(), pm.queryIntentServices(
                new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA).get(0));
    }

    /** Opens the settings activity that the wallpaper names, as the picker's Settings does. */
    static Activity openSettings() throws Exception {
        Class<? extends Activity> settings =
                Class.forName(wallpaperInfo().getSettingsActivity()).asSubclass(Activity.class);
        // setup drives create, start and resume, so the preference list view is filled before it
        // is used.
        return Robolectric.buildActivity(settings).setup().get();
    }

    @Test
    public void preview() throws Exception {
        File dir = new File("target/preview");
        dir.mkdirs();
        BitmapSurface surface = new BitmapSurface();
        WallpaperService.Engine engine = start(surface, 480, 800);
        touch(engine, MotionEvent.ACTION_DOWN, 240, 400);
        touch(engine, MotionEvent.ACTION_MOVE, 160, 500);
        // This records three seconds of frames after a drag from (240, 400) to (160, 500).
        runFor(3000);
        // Every fifth frame is saved under its index, for example frame00.png and frame05.png.
        for (int i = 0; i < surface.frames.size(); i += 5) {
            write(surface.frames.get(i), new File(dir, String.format("frame%02d.png", i)));
        }
        View screen = openSettings().getWindow().getDecorView();
        // The decor view is drawn into a bitmap of its laid-out size to capture the settings
        // screen.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        write(shot, new File(dir, "settings.png"));
        System.out.println(surface.frames.size() + " frames and settings.png written to " + dir);
    }

    private static void write(Bitmap bitmap, File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the encoder ignores the quality value of 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
