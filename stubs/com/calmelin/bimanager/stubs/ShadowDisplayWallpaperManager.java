package com.calmelin.bimanager.stubs;

import android.app.WallpaperManager;
import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWallpaperManager;

/**
 * Stand-in for the wallpaper service's desired size: Robolectric answers 0, a device answers its
 * display's size, and so does this shadow.
 */
@Implements(WallpaperManager.class)
public class ShadowDisplayWallpaperManager extends ShadowWallpaperManager {
    @Implementation
    protected int getDesiredMinimumWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    @Implementation
    protected int getDesiredMinimumHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }
}
