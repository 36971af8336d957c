/*
 * Stand-in for the phone's part in showing a live wallpaper, run under Robolectric: it creates the
 * service and its engine, gives the engine a surface through ShadowWallpaperEngine, shows it, lets
 * its frames run and saves the surface as PNG files. Its name matches no test pattern, so only
 * mvn test -Dtest=WallpaperHost runs it (inputs and defaults in README.md).
 */
package com.eltetra.livewallpaper.fallingsnow.host;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;
import com.eltetra.livewallpaper.fallingsnow.FallingSnowLiveWallpaper;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWallpaperEngine.class)
public class WallpaperHost {

    /** Creates the service and its engine, and shows the engine on a surface of this size. */
    public static WallpaperService.Engine show(int width, int height, boolean preview) {
        WallpaperService.Engine engine =
                Robolectric.setupService(FallingSnowLiveWallpaper.class).onCreateEngine();
        ShadowWallpaperEngine window = Shadow.extract(engine);
        window.setPreview(preview);
        window.setSurfaceSize(width, height);
        SurfaceHolder holder = engine.getSurfaceHolder();
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
        engine.onVisibilityChanged(true);
        return engine;
    }

    /** Lets the main looper, and with it the engine's frames, run for this long. */
    public static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void run() throws IOException {
        int width = Integer.getInteger("width", 720);
        int height = Integer.getInteger("height", 1280);
        float offset = Float.parseFloat(System.getProperty("offset", "0.5"));
        boolean preview = Boolean.getBoolean("preview");
        long millis = Long.getLong("millis", 1000);
        int shots = Integer.getInteger("shots", 3);
        File out = new File(System.getProperty("out", "target/frames"));
        out.mkdirs();

        WallpaperService.Engine engine = show(width, height, preview);
        ShadowWallpaperEngine window = Shadow.extract(engine);
        System.out.printf("shown on a %dx%d surface%s%n", width, height, preview ? " as the preview" : "");
        engine.onOffsetsChanged(offset, 0, 0.25f, 0, 0, 0);
        System.out.println("home-screen offset " + offset);
        for (int shot = 1; shot <= shots; shot++) {
            advance(millis);
            File png = new File(out, String.format("snow-%dx%d-offset%s%s-%d.png",
                    width, height, offset, preview ? "-preview" : "", shot));
            try (OutputStream stream = new FileOutputStream(png)) {
                window.getSurface().compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            System.out.printf("after %d ms, %d frames posted: %s%n",
                    shot * millis, window.getFramesPosted(), png.getAbsolutePath());
        }
        engine.onVisibilityChanged(false);
        engine.onSurfaceDestroyed(engine.getSurfaceHolder());
        engine.onDestroy();
        System.out.println("hidden, surface destroyed, engine destroyed");
    }
}
