package android.app.wallpaper;

/** API 36 class that Robolectric's ShadowWallpaperManager refers to and android-all 15 lacks. */
public final class WallpaperDescription {}
