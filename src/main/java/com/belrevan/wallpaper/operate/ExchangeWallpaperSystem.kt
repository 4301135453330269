/*
 * Picks a random file from every subfolder of the app's wallpaper directory, including collect,
 * and sets it as the system wallpaper. It then records its path as correct_wallpaper, which
 * CollectWallpaper reads.
 */
package com.belrevan.wallpaper.operate

import android.app.WallpaperManager
import android.content.Context
import android.graphics.BitmapFactory
import android.util.Log
import com.belrevan.wallpaper.utils.PreferenceUtils

/**
 * Operate set a random downloaded wallpaper as system wallpaper
 */
class ExchangeWallpaperSystem(private val context: Context) {
    companion object {
        private const val TAG = "ExchangeWallpaperSystem"
    }

    private val preferenceUtils: PreferenceUtils = PreferenceUtils(context)

    fun operate() {
        val wallpapers = context.getExternalFilesDir("wallpaper")?.walk()?.filter { it.isFile }?.toList()
        val file = wallpapers?.randomOrNull() ?: return
        Log.d(TAG, file.path)

        // A file that does not decode as an image returns early, leaving both the wallpaper and
        // the stored path unchanged.
        val bitmap = BitmapFactory.decodeFile(file.path) ?: return
        WallpaperManager.getInstance(context).setBitmap(bitmap)
        preferenceUtils.setValue("correct_wallpaper", file.path)
    }
}
