/*
 * Stand-in for the phone's wallpaper window, which Robolectric does not have: a Robolectric shadow
 * of WallpaperService.Engine that answers only isPreview() and getSurfaceHolder(). The holder's
 * canvas draws into a Bitmap of the surface's size. The rest of the engine runs unchanged.
 */
package com.eltetra.livewallpaper.fallingsnow.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;
import java.lang.reflect.Proxy;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WallpaperService.Engine.class)
public class ShadowWallpaperEngine {
    private boolean preview;
    private Bitmap surface;
    private int framesPosted;

    private final SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(
            SurfaceHolder.class.getClassLoader(), new Class<?>[] {SurfaceHolder.class},
            (proxy, method, args) -> {
                switch (method.getName()) {
                    case "lockCanvas":
                        return new Canvas(surface);
                    case "unlockCanvasAndPost":
                        framesPosted++;
                        return null;
                    default:
                        throw new UnsupportedOperationException(method.getName());
                }
            });

    @Implementation
    protected boolean isPreview() {
        return preview;
    }

    @Implementation
    protected SurfaceHolder getSurfaceHolder() {
        return holder;
    }

    /** The host shows the engine as the picker's preview, or on the home screen. */
    public void setPreview(boolean preview) {
        this.preview = preview;
    }

    /** The host gives the window a surface of this size. */
    public void setSurfaceSize(int width, int height) {
        surface = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    /** What the screen shows now. */
    public Bitmap getSurface() {
        return surface;
    }

    public int getFramesPosted() {
        return framesPosted;
    }
}
