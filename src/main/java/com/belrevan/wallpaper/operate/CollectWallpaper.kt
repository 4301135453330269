package com.belrevan.wallpaper.operate

import android.content.Context
import android.util.Log
import com.belrevan.wallpaper.utils.PreferenceUtils
import java.io.File

/**
 * Operate copy wallpaper file into collect
 */
class CollectWallpaper(private val context: Context) {
    companion object {
        private const val TAG = "CollectWallpaper"
    }

    private val preferenceUtils: PreferenceUtils = PreferenceUtils(context)

    /**
     * collect correct wallpaper, same file name
     */
    fun operate() {
        val correctWallpaper = preferenceUtils.correctWallpaper
        if (correctWallpaper != "") {

            val file = File(correctWallpaper)
            Log.d(TAG, file.path)

            if (file.exists()) {
                val collect = File(context.getExternalFilesDir("wallpaper"), "collect")
                file.copyTo(File(collect, file.name), true)
            }
        }
    }

}
