package android.app.wallpaper;

/**
 * Host shim, not app code: Robolectric 4.18.1's ShadowWallpaperManager names this Android 16 class
 * in its methods, so on SDK 35 the shadow cannot be read without it (robolectric issue 11520).
 */
public final class WallpaperDescription {
}
