/*
 * Drives the falling-snow engine through WallpaperHost, which shows it on a Bitmap-backed surface
 * and runs its frames by idling the main looper, then checks pixels, flake positions, frame counts
 * and touch fields. Flake and touch state is read by reflection from the engine's private fields,
 * so renaming mSnowFlakes, mTouchX or mTouchY breaks these tests. Each test builds its own engine
 * with show, and only advance lets frames be drawn.
 */
package com.eltetra.livewallpaper.fallingsnow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import com.eltetra.livewallpaper.fallingsnow.host.ShadowWallpaperEngine;
import com.eltetra.livewallpaper.fallingsnow.host.WallpaperHost;
import java.lang.reflect.Field;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWallpaperEngine.class)
public class FallingSnowEngineTest {

    @Test
    public void framesDrawWhiteFlakesOverTheNightPictureAndMoveThem() throws Exception {
        WallpaperService.Engine engine = WallpaperHost.show(720, 1280, false);
        WallpaperHost.advance(400);

        Bitmap surface = window(engine).getSurface();
        // The top-left pixel of the night drawable serves as the background colour; more than half
        // the surface must match it exactly, while pixels with every channel above 0x80 count as
        // flakes.
        int night = BitmapFactory.decodeResource(
                RuntimeEnvironment.getApplication().getResources(), R.drawable.night).getPixel(0, 0);
        int nightPixels = 0;
        int whitePixels = 0;
        for (int pixel : pixels(surface)) {
            if (pixel == night) {
                nightPixels++;
            } else if (Color.red(pixel) > 0x80 && Color.green(pixel) > 0x80 && Color.blue(pixel) > 0x80) {
                whitePixels++;
            }
        }
        assertTrue(nightPixels > 720 * 1280 / 2);
        assertTrue(whitePixels > 0);

        // The copy keeps this frame, because later frames draw over the same surface Bitmap in
        // place.
        Bitmap earlier = surface.copy(Bitmap.Config.ARGB_8888, false);
        assertTrue(medianMove(engine, 400, true) > 0);
        assertFalse(earlier.sameAs(surface));
    }

    @Test
    public void aNewSurfaceSizeLaysTheGridOutAnewAndIsDrawnWhole() throws Exception {
        WallpaperService.Engine engine = WallpaperHost.show(480, 800, false);
        WallpaperHost.advance(400);

        // The window's bitmap is resized before onSurfaceChanged, so the following frames draw on
        // a 1280x720 canvas.
        window(engine).setSurfaceSize(1280, 720);
        engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, 1280, 720);

        SnowFlake[] flakes = flakes(engine);
        // The first 64 flakes sit on an 8x8 grid stepping width/8 and height/8: flake 9 lands at x
        // 1*160 = 160, y 1*90 = 90.
        for (int i = 0; i < 64; i++) {
            assertEquals(i % 8 * 160f, flakes[i].x, 0.01f);
            assertEquals(i / 8 * 90f, flakes[i].y, 0.01f);
        }
        // Alpha 0xff on every pixel shows the new size was painted edge to edge, with nothing of
        // the fresh, transparent bitmap left.
        for (int pixel : pixels(window(engine).getSurface())) {
            assertEquals(0xff, Color.alpha(pixel));
        }
    }

    @Test
    public void windBlowsWithTheHomeScreenOffsetButNotInThePreview() throws Exception {
        // At offset 0 the median flake drifts more than 10 px right in one frame, and at offset 1
        // more than 10 px left; in the preview the drift stays within 5 px of zero at either
        // offset.
        assertTrue(driftInOneFrame(false, 0f) > 10);
        assertTrue(driftInOneFrame(false, 1f) < -10);
        assertEquals(0, driftInOneFrame(true, 0f), 5);
        assertEquals(0, driftInOneFrame(true, 1f), 5);
    }

    @Test
    public void framesRunOnlyWhileShownWithASurface() {
        WallpaperService.Engine engine = WallpaperHost.show(480, 800, false);
        ShadowWallpaperEngine window = window(engine);

        engine.onVisibilityChanged(false);
        // An offset change while hidden must not post a frame either.
        engine.onOffsetsChanged(0.25f, 0, 0.25f, 0, 0, 0);
        int frames = window.getFramesPosted();
        WallpaperHost.advance(1000);
        assertEquals(frames, window.getFramesPosted());

        engine.onVisibilityChanged(true);
        WallpaperHost.advance(1000);
        // At least 25 frames in 1000 ms means a frame at most every 40 ms.
        assertTrue(window.getFramesPosted() >= frames + 25);

        engine.onSurfaceDestroyed(engine.getSurfaceHolder());
        frames = window.getFramesPosted();
        WallpaperHost.advance(1000);
        assertEquals(frames, window.getFramesPosted());
    }

    @Test
    public void aMoveStoresTheTouchAndAnyOtherActionResetsIt() throws Exception {
        WallpaperService.Engine engine = WallpaperHost.show(480, 800, false);

        // A move stores its point as given, and the following up sets both fields to -1.
        engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10f, 20f, 0));
        assertEquals(10f, field(engine, "mTouchX"));
        assertEquals(20f, field(engine, "mTouchY"));

        engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10f, 20f, 0));
        assertEquals(-1f, field(engine, "mTouchX"));
        assertEquals(-1f, field(engine, "mTouchY"));
    }

    /** The median sideways move of the flakes in one 40 ms frame, at this home-screen offset. */
    private static float driftInOneFrame(boolean preview, float xOffset) throws Exception {
        WallpaperService.Engine engine = WallpaperHost.show(720, 1280, preview);
        engine.onOffsetsChanged(xOffset, 0, 0.25f, 0, 0, 0);
        return medianMove(engine, 40, false);
    }

    /** The median move of the flakes, down or sideways, while the engine runs for this long. */
    private static float medianMove(WallpaperService.Engine engine, long millis, boolean down)
            throws Exception {
        SnowFlake[] flakes = flakes(engine);
        float[] moves = new float[flakes.length];
        for (int i = 0; i < flakes.length; i++) {
            // Start positions are subtracted now and end positions added after advance, so each
            // entry is one flake's displacement along y when down, else along x.
            moves[i] = down ? -flakes[i].y : -flakes[i].x;
        }
        WallpaperHost.advance(millis);
        for (int i = 0; i < flakes.length; i++) {
            moves[i] += down ? flakes[i].y : flakes[i].x;
        }
        Arrays.sort(moves);
        // Sorting and taking index length/2 gives the median, the upper middle for an even count,
        // e.g. index 32 of 64.
        return moves[flakes.length / 2];
    }

    private static ShadowWallpaperEngine window(WallpaperService.Engine engine) {
        return Shadow.extract(engine);
    }

    private static SnowFlake[] flakes(WallpaperService.Engine engine) throws Exception {
        return (SnowFlake[]) field(engine, "mSnowFlakes");
    }

    private static Object field(WallpaperService.Engine engine, String name) throws Exception {
        // getDeclaredField looks only at the engine's own class, not its superclasses.
        Field field = engine.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(engine);
    }

    private static int[] pixels(Bitmap surface) {
        int[] pixels = new int[surface.getWidth() * surface.getHeight()];
        // With the stride equal to the width, rows follow in order, and row y starts at index
        // y*width.
        surface.getPixels(pixels, 0, surface.getWidth(), 0, 0, surface.getWidth(), surface.getHeight());
        return pixels;
    }
}
