/*
 * Builds its screen from the settings XML resource, after pointing the preference manager at the
 * preferences file that the service names.
 */
package com.sysavel.TardisLiveWallpaper;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen that the wallpaper picker opens: three lists stored in the shared
 * preferences that the engine reads.
 */
public class LiveWallpaperSettings extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before addPreferencesFromResource, or the lists would read and write the
        // default preferences file instead of the named one.
        getPreferenceManager().setSharedPreferencesName(LiveWallpaperService.SHARED_PREFS_NAME);
        addPreferencesFromResource(R.xml.settings);
    }
}
