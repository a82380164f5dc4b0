/*
 * Drives the settings screen through its list and dialogs, as a user would, and checks what ends
 * up in the preferences file. tapRow clicks a row by key and returns the newest dialog. find
 * collects views of a type from a view tree. slide combines the two to move a dialog's seek bar
 * and press one of its buttons. One test checks the stored values and that an engine created
 * beforehand reflects them; the other clicks every button in the more-apps dialog and collects the
 * VIEW intents they start.
 */
package com.brineria.wallpaper.squirrelfamily.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WallpaperSettingsTest {

    /**
     * JUnit builds a new test instance per test, so each test gets a freshly created activity.
     */
    private final WallpaperSettings settings = Robolectric.setupActivity(WallpaperSettings.class);

    /** Taps a preference's row in the settings list and returns the dialog it opens, if any. */
    private AlertDialog tapRow(String key) {
        // The loop index doubles as the list position, which assumes the list shows the screen's
        // top-level preferences in order.
        PreferenceScreen screen = settings.getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            if (key.equals(screen.getPreference(i).getKey())) {
                // A key that matches no row clicks nothing; the method then returns whatever
                // dialog was shown last, possibly from an earlier tap, or null.
                settings.getListView().performItemClick(null, i, i);
            }
        }
        // Runs the work posted to the main looper so the dialog is actually shown before it is
        // fetched.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Depth-first and parent before children; a matching ViewGroup is added and still searched,
     * and results come out in layout order.
     */
    private static <T extends View> List<T> find(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
        return found;
    }

    private void slide(String key, int value, int button) {
        AlertDialog dialog = tapRow(key);
        // android.R.id.custom is the frame holding the dialog's own view; setProgress from code
        // only updates the label, and nothing is stored until a button is pressed.
        find(dialog.findViewById(android.R.id.custom), SeekBar.class, new ArrayList<>()).get(0).setProgress(value);
        // BUTTON_POSITIVE closes with a positive result and persists the progress; BUTTON_NEGATIVE
        // does not.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void storesWhatTheRunningEngineReads() {
        // The engine exists before any setting changes, so the asserts below check that it follows
        // the stored changes after it was created.
        Wallpaper service = Robolectric.setupService(Wallpaper.class);
        Wallpaper.WallpaperEngine engine = (Wallpaper.WallpaperEngine) service.onCreateEngine();
        assertEquals(4, settings.getPreferenceScreen().getPreferenceCount());

        slide("noflakes", 40, AlertDialog.BUTTON_POSITIVE);
        // A stored fps of 0 is expected to give a frame delay of 1000 ms.
        slide("fps", 0, AlertDialog.BUTTON_POSITIVE);
        // One tap is expected to leave prefTap false, so it must be on before the tap.
        tapRow("prefTap");

        // Same file name that WallpaperSettings gives its preference manager.
        SharedPreferences stored = settings.getSharedPreferences("wallpapersettings", Context.MODE_PRIVATE);
        assertEquals(40, stored.getInt("noflakes", -1));
        assertEquals(0, stored.getInt("fps", -1));
        assertFalse(stored.getBoolean("prefTap", true));
        assertEquals(40, engine.snowflakes);
        assertEquals(1000, engine.frameDelay);
        assertFalse(service.doubleTap);

        // Cancel keeps the stored value.
        slide("noflakes", 7, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(40, stored.getInt("noflakes", -1));
    }

    @Test
    public void moreAppsButtonsOpenTheirStorePages() {
        // The more-apps dialog's custom view is expected to hold four images alongside its
        // buttons.
        View rows = tapRow("moreApps").findViewById(android.R.id.custom);
        assertEquals(4, find(rows, ImageView.class, new ArrayList<>()).size());
        List<String> opened = new ArrayList<>();
        for (Button button : find(rows, Button.class, new ArrayList<>())) {
            button.performClick();
            // getNextStartedActivity removes the intent it returns, so each click must start
            // exactly one activity; otherwise the next read returns a stale intent or null.
            Intent intent = shadowOf(settings).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            opened.add(intent.getDataString());
        }
        // The expected order is the depth-first order in which find returns the buttons.
        assertEquals(Arrays.asList(
                "market://details?id=com.brineria.wallpaper.nightfall.free",
                "market://details?id=com.brineria.wallpaper.starlight.free",
                "market://details?id=com.brineria.galaxybowl.free",
                "market://details?id=com.tokyopop.wallpaper.panda.free"), opened);
    }
}
