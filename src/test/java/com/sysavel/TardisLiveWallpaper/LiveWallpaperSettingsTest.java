/*
 * Checks the settings screen from end to end. An engine runs on a bitmap surface while the
 * settings activity, opened from the wallpaper's manifest entry, has its lists tapped as a user
 * would. choose finds the list's row and clicks it to open its dialog. It then lets the looper
 * attach the dialog, clicks the wanted entry, and lets the looper store the value. The running
 * engine then picks up the new size, TARDIS and position without being restarted.
 */
package com.sysavel.TardisLiveWallpaper;

import static com.sysavel.TardisLiveWallpaper.LiveWallpaperServiceTest.BACKGROUND;
import static com.sysavel.TardisLiveWallpaper.WallpaperPreview.runFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveWallpaperSettingsTest {

    /** Taps the list keyed key on the settings screen, then the entry stored as value in its dialog. */
    private static void choose(PreferenceActivity settings, String key, String value) {
        ListPreference list = (ListPreference) settings.findPreference(key);
        ListView screen = settings.getListView();
        for (int i = 0; i < screen.getCount(); i++) {
            // Compares by identity to find the row that the screen's adapter shows for this
            // preference, whatever its position.
            if (screen.getItemAtPosition(i) == list) {
                screen.performItemClick(null, i, i);
            }
        }
        runFor(20); // the dialog is attached on the main looper
        ((AlertDialog) list.getDialog()).getListView().performItemClick(null, list.findIndexOfValue(value), 0);
        runFor(20); // the list dismisses its dialog, which stores the choice, on the main looper
    }

    @Test
    public void choicesInTheSettingsChangeTheRunningWallpaper() throws Exception {
        WallpaperPreview.BitmapSurface surface = new WallpaperPreview.BitmapSurface();
        WallpaperPreview.start(surface, 240, 400);
        PreferenceActivity settings = (PreferenceActivity) WallpaperPreview.openSettings();
        choose(settings, "SIZE", "0");
        choose(settings, "TARDIS", "0");
        choose(settings, "POSITION", "1");
        // Two frame intervals let the engine draw after the last choice.
        runFor(200);

        // Centred, 75 px wide from x = 120 - 37, and blue: the small tenth TARDIS fading in.
        Bitmap frame = surface.last();
        // A 75 px image centred at 120 runs from 120 - 37 = 83 to 83 + 74 = 157, so 82 and 158
        // stay background.
        assertEquals(BACKGROUND, frame.getPixel(82, 200));
        assertTrue(Color.blue(frame.getPixel(83, 200)) > Color.blue(BACKGROUND));
        assertTrue(Color.blue(frame.getPixel(157, 200)) > Color.blue(BACKGROUND));
        assertEquals(BACKGROUND, frame.getPixel(158, 200));
    }
}
