/*
 * Checks that the package manager resolves exactly one wallpaper service, guarded by
 * BIND_WALLPAPER and labelled Falling Snow, and that this service creates a FallingSnowEngine.
 */
package com.eltetra.livewallpaper.fallingsnow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.service.wallpaper.WallpaperService;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FallingSnowLiveWallpaperTest {

    @Test
    public void pickerFindsTheWallpaperService() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // WallpaperInfo reads the wallpaper metadata from the resolved service, which the query
        // loads only with GET_META_DATA.
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(
                new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);

        assertEquals(1, services.size());
        ResolveInfo service = services.get(0);
        assertEquals(FallingSnowLiveWallpaper.class.getName(), service.serviceInfo.name);
        assertEquals(Manifest.permission.BIND_WALLPAPER, service.serviceInfo.permission);
        // Constructing WallpaperInfo parses that metadata, so a missing or malformed entry fails
        // here.
        WallpaperInfo info = new WallpaperInfo(context, service);
        assertEquals(FallingSnowLiveWallpaper.class.getName(), info.getServiceName());
        assertEquals("Falling Snow", info.loadLabel(context.getPackageManager()).toString());
    }

    @Test
    public void serviceHandsOutItsEngine() {
        // setupService creates the service and runs its onCreate before the engine is asked for.
        FallingSnowLiveWallpaper service = Robolectric.setupService(FallingSnowLiveWallpaper.class);

        assertTrue(service.onCreateEngine() instanceof FallingSnowLiveWallpaper.FallingSnowEngine);
    }
}
