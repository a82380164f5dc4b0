package com.brineria.wallpaper.squirrelfamily.free;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The wallpaper's settings screen. Its values go to the preferences file that the engine reads.
 */
public class WallpaperSettings extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getPreferenceManager().setSharedPreferencesName("wallpapersettings");
        addPreferencesFromResource(R.xml.wallpaper_settings);

        // The more-apps buttons start their store pages through this activity.
        ((ButtonPreference) findPreference("moreApps")).parentSettings = this;
    }
}
