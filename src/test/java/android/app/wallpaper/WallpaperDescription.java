package android.app.wallpaper;

/**
 * Test-only stand-in: Robolectric 4.18.1's WallpaperManager shadow names this API 36 class, which
 * the sdk 35 jar lacks. Nothing uses it; it only has to exist.
 */
public final class WallpaperDescription {
}
