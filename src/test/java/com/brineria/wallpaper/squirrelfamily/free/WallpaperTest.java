/*
 * Runs the wallpaper service and its engine with native graphics and checks the pixels and state
 * of drawn frames. start binds the service, creates the engine and gives it a sized, visible
 * surface. frame draws one frame into a bitmap. advance moves the simulated clock, which spaces
 * the frames and taps in time. setPreferences writes the settings file and runs the main looper so
 * that listeners react before the asserts. Colours are compared per RGB channel with a tolerance
 * of 3, and blend predicts a glow drawn over a colour at some alpha. The tests cover the manifest
 * entry, drawing in both orientations, the lifecycle of the flakes, the glow pulse, scrolling,
 * live settings and the double tap.
 */
package com.brineria.wallpaper.squirrelfamily.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperTest {

    /**
     * Plain RGB: assertColor ignores the alpha byte, so an opaque pixel 0xFF0B1230 matches SKY.
     */
    private static final int SKY = 0x0B1230;
    private static final int GROUND = 0x2E5A34;
    private static final int LAMP = 0xFFE45C;

    private final Application app = RuntimeEnvironment.getApplication();
    private Wallpaper service;
    private Wallpaper.WallpaperEngine engine;
    private int width;
    private int height;

    /** Binds the service and gives its engine a surface, as the wallpaper host does. */
    private void start(int surfaceWidth, int surfaceHeight) {
        width = surfaceWidth;
        height = surfaceHeight;
        service = Robolectric.setupService(Wallpaper.class);
        engine = (Wallpaper.WallpaperEngine) service.onCreateEngine();
        // Same order as the host: create the engine, give it a sized surface, then make it
        // visible; frame() uses the size set here.
        engine.onCreate(engine.getSurfaceHolder());
        engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBX_8888, width, height);
        engine.onVisibilityChanged(true);
    }

    /** Draws one frame as the surface would receive it. */
    private Bitmap frame() {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // drawScene goes straight to a bitmap canvas, so frames can be compared pixel by pixel.
        engine.drawScene(new Canvas(bitmap));
        return bitmap;
    }

    private static void advance(long millis) {
        // Frames and taps after this call see the extra elapsed time.
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
    }

    private void tap() {
        // Every tap has an event time of 0, so the spacing between taps comes only from the
        // advanced clock and the frames drawn between them.
        engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    private void setPreferences(int flakes, int fps, boolean tap) {
        app.getSharedPreferences("wallpapersettings", Context.MODE_PRIVATE).edit()
                .putInt("noflakes", flakes).putInt("fps", fps).putBoolean("prefTap", tap).commit();
        // commit writes synchronously; idling delivers the posted change callbacks before the test
        // asserts on the engine.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertColor(int expected, int pixel) {
        int[] shifts = {16, 8, 0};
        for (int shift : shifts) {
            // For SKY at shift 16 the wanted byte is 0x0B, and a pixel channel within 3 of that
            // passes, which absorbs rounding in the rendered blend.
            int want = (expected >> shift) & 0xFF;
            int got = (pixel >> shift) & 0xFF;
            assertTrue(String.format("want %06X, got %08X", expected, pixel), Math.abs(want - got) <= 3);
        }
    }

    private static int blend(int under, int over, int alpha) {
        // Per-channel linear interpolation with truncating integer division: red 46 under 255 at
        // alpha 128 gives 46 + 209*128/255 = 46 + 104 = 150.
        return Color.rgb(
                Color.red(under) + (Color.red(over) - Color.red(under)) * alpha / 255,
                Color.green(under) + (Color.green(over) - Color.green(under)) * alpha / 255,
                Color.blue(under) + (Color.blue(over) - Color.blue(under)) * alpha / 255);
    }

    @Test
    public void isOfferedAsLiveWallpaperWithItsSettings() throws Exception {
        // GET_META_DATA is needed so WallpaperInfo can read the wallpaper's metadata from the
        // service entry; exactly one wallpaper service is expected.
        List<ResolveInfo> found = app.getPackageManager().queryIntentServices(
                new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
        assertEquals(1, found.size());
        assertEquals(Wallpaper.class.getName(), found.get(0).serviceInfo.name);
        assertEquals(Manifest.permission.BIND_WALLPAPER, found.get(0).serviceInfo.permission);

        // Parses the service's wallpaper metadata, and throws if it cannot, hence the throws
        // clause.
        WallpaperInfo info = new WallpaperInfo(app, found.get(0));
        assertEquals(WallpaperSettings.class.getName(), info.getSettingsActivity());
        assertEquals(app.getString(R.string.app_name), info.loadLabel(app.getPackageManager()));
        assertEquals(app.getString(R.string.description), info.loadDescription(app.getPackageManager()));
        assertTrue(Robolectric.setupService(Wallpaper.class).onCreateEngine() instanceof Wallpaper.WallpaperEngine);
    }

    @Test
    public void drawsTheSceneInPortraitAndLandscape() throws Exception {
        // Surface width, height, and the lowest row of open sky above the glows and the ground.
        int[][] surfaces = {{720, 1280, 650}, {1280, 720, 140}};
        // start rebinds a new service and engine, so the landscape pass does not reuse the
        // portrait engine.
        for (int[] surface : surfaces) {
            start(surface[0], surface[1]);
            Bitmap first = frame();
            // With no stored settings the engine is expected to create 100 flakes.
            assertEquals(100, engine.snow.size());
            // The top-right corner is expected to show sky and the bottom-right corner ground, in
            // either orientation.
            assertColor(SKY, first.getPixel(width - 10, 40));
            assertColor(GROUND, first.getPixel(width - 10, height - 10));
            // The lamp glow is a disc in the middle of its sprite, drawn over the ground.
            int lampX = engine.lamplight.getWidth() / 2;
            // The lamp sprite is expected at the left edge, resting on the bottom, so its centre
            // lies half its size in from that corner.
            int lampY = height - engine.lamplight.getHeight() / 2;
            assertColor(blend(GROUND, LAMP, engine.lampGlow.alpha), first.getPixel(lampX, lampY));

            // Two half-second steps with a frame each give one second of fall.
            advance(500);
            frame();
            advance(500);
            Bitmap later = frame();
            int flakesInSky = 0;
            for (Wallpaper.WallpaperEngine.Particle p : engine.snow) {
                // Only flakes in the open-sky band are checked, below row 20 and above the row
                // given for each surface (650 in portrait), so that no glow or ground lies under
                // them.
                if (p.position.y > 20 && p.position.y < surface[2] && p.position.x > 0 && p.position.x < width) {
                    flakesInSky++;
                    // The float position is truncated to a pixel; that pixel is expected to be
                    // near white.
                    int pixel = later.getPixel((int) p.position.x, (int) p.position.y);
                    assertTrue(Color.red(pixel) > 200 && Color.green(pixel) > 200 && Color.blue(pixel) > 200);
                }
            }
            assertTrue(flakesInSky > 0);
            assertEquals(100, engine.snow.size());

            engine.onSurfaceDestroyed(engine.getSurfaceHolder());
            // Destroying the surface is expected to recycle both bitmaps.
            assertTrue(engine.background.isRecycled() && engine.lamplight.isRecycled());
        }

        // A destroyed engine ends its drawing thread.
        engine.onDestroy();
        // The join is bounded at two seconds, so a thread that does not end fails the assert
        // instead of hanging the test.
        engine.draw.join(2000);
        assertFalse(engine.draw.isAlive());
    }

    @Test
    public void flakesFallRetireAndAreReplacedWhileGlowsPulse() {
        start(720, 1280);
        frame();
        Wallpaper.WallpaperEngine.Particle flake = engine.snow.get(0);
        float startY = flake.position.y;
        // A copy is taken because the list is expected to change; the final containsAll failing
        // means at least one original flake was replaced.
        List<Wallpaper.WallpaperEngine.Particle> original = new ArrayList<>(engine.snow);
        Set<Integer> alphas = new HashSet<>();
        // 300 frames, each one frameDelay apart, as the engine's own timing would space them.
        for (int i = 0; i < 300; i++) {
            advance(engine.frameDelay);
            frame();
            if (i == 0) {
                assertTrue(flake.position.y > startY);
            }
            assertEquals(100, engine.snow.size());
            // The glow alpha must stay in [25, 225); more than ten distinct values shows that it
            // pulses rather than holding still.
            assertTrue(engine.houseGlow.alpha >= 25 && engine.houseGlow.alpha < 225);
            alphas.add(engine.houseGlow.alpha);
        }
        assertFalse(engine.snow.containsAll(original));
        assertTrue(alphas.size() > 10);
    }

    @Test
    public void scrollsWithTheHomeScreenInPortraitOnly() {
        start(720, 1280);
        // This row passes through the centre of the lamp sprite.
        int row = height - engine.lamplight.getHeight() / 2;
        Bitmap still = frame();
        // The launcher moved 100 px: the scene follows by 37 px.
        engine.onOffsetsChanged(0.5f, 0f, 0.25f, 0f, -100, 0);
        Bitmap moved = frame();
        // Moved content sits 37 px further left, so still's pixel at x must equal moved's at x -
        // 37; starting at 37 keeps the index in range.
        for (int x = 37; x < width; x++) {
            assertEquals(still.getPixel(x, row), moved.getPixel(x - 37, row));
        }
        assertFalse(still.sameAs(moved));

        // In landscape the same offset change must leave the frame unchanged.
        start(1280, 720);
        still = frame();
        engine.onOffsetsChanged(0.5f, 0f, 0.25f, 0f, -100, 0);
        assertTrue(still.sameAs(frame()));
    }

    @Test
    public void takesNewSettingsLive() {
        start(720, 1280);
        frame();
        // The frame delay and the tap flag are expected to change on the change callback alone,
        // while the flake count only changes on the next drawn frame.
        setPreferences(30, 9, false);
        assertEquals(100, engine.frameDelay);
        assertFalse(service.doubleTap);
        frame();
        assertEquals(30, engine.snow.size());
    }

    @Test
    public void doubleTapOpensTheSettingsOfTheCurrentWallpaper() {
        // The permission lets the test make this wallpaper the current one, whose settings a
        // double tap is expected to open.
        shadowOf(app).grantPermissions(Manifest.permission.SET_WALLPAPER_COMPONENT);
        WallpaperManager.getInstance(app).setWallpaperComponent(new ComponentName(app, Wallpaper.class));
        start(720, 1280);
        // A long gap before the first tap, so it cannot pair with anything earlier and starts
        // nothing.
        advance(5000);
        frame();
        tap();
        assertNull(shadowOf(app).getNextStartedActivity());

        // Taps 250 ms of frames apart count as a double tap and start WallpaperSettings.
        advance(250);
        frame();
        tap();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(new ComponentName(app, WallpaperSettings.class), started.getComponent());

        // Taps 350 ms of frames apart are two single taps.
        advance(350);
        frame();
        tap();
        assertNull(shadowOf(app).getNextStartedActivity());

        // With double tap turned off, two taps with no time between them start nothing.
        setPreferences(100, 45, false);
        tap();
        tap();
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
