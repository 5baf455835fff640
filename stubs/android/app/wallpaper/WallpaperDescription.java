package android.app.wallpaper;

/**
 * Stand-in, empty on purpose: Robolectric 4.18.1's ShadowWallpaperManager names this SDK 36 class,
 * which the SDK 35 android-all jar lacks, so WallpaperManager could not be loaded without it.
 */
public final class WallpaperDescription {
}
