package com.brineria.wallpaper.squirrelfamily.free;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.view.View;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The README's start command (mvn test -Dtest=Start): runs the wallpaper and its settings screen
 * the way the system would, with Robolectric as the host, and saves what each shows under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    private static void save(Bitmap bitmap, String name) throws Exception {
        try (FileOutputStream out = new FileOutputStream("target/" + name)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote target/" + name);
    }

    @Test
    public void start() throws Exception {
        Wallpaper.WallpaperEngine engine =
                (Wallpaper.WallpaperEngine) Robolectric.setupService(Wallpaper.class).onCreateEngine();
        engine.onCreate(engine.getSurfaceHolder());
        engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBX_8888, 720, 1280);
        engine.onVisibilityChanged(true);
        Bitmap frame = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        // Two seconds of frames, so that the snow has fallen into view.
        for (int i = 0; i < 100; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(engine.frameDelay));
            engine.drawScene(new Canvas(frame));
        }
        save(frame, "wallpaper.png");

        View screen = Robolectric.setupActivity(WallpaperSettings.class).getWindow().getDecorView();
        Bitmap shown = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shown));
        save(shown, "settings.png");
    }
}
