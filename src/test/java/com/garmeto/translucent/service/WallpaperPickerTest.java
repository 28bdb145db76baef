/*
 * Checks the manifest entry the live wallpaper picker relies on. Exactly one service answers the
 * wallpaper service intent, and it is guarded by BIND_WALLPAPER. Its metadata parses into a
 * WallpaperInfo for TransparentService with a non-empty label, and the package requests the camera
 * permission.
 */
package com.garmeto.translucent.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.service.wallpaper.WallpaperService;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Finds the wallpaper as the live wallpaper picker does. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperPickerTest {
    @Test
    public void pickerListsTheWallpaper() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageManager pm = context.getPackageManager();
        // GET_META_DATA is needed so the WallpaperInfo constructor can read the wallpaper's
        // metadata from the ResolveInfo.
        List<ResolveInfo> found = pm.queryIntentServices(
                new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
        assertEquals(1, found.size());
        ResolveInfo resolveInfo = found.get(0);
        assertEquals(Manifest.permission.BIND_WALLPAPER, resolveInfo.serviceInfo.permission);

        // The constructor parses that metadata and throws if it is missing or malformed, hence the
        // throws clause on the test.
        WallpaperInfo info = new WallpaperInfo(context, resolveInfo);
        assertEquals(TransparentService.class.getName(), info.getServiceName());
        assertFalse(info.loadLabel(pm).toString().isEmpty());

        String[] requested = pm.getPackageInfo(info.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions;
        // Without CAMERA among the requested permissions, the service's camera open would be
        // refused at run time.
        assertTrue(Arrays.asList(requested).contains(Manifest.permission.CAMERA));
    }
}
