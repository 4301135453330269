/*
 * Copies the file stored as correct_wallpaper into the collect folder under the app's external
 * wallpaper directory, keeping its name. It does nothing when that path is empty or the file no
 * longer exists.
 */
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
     * collect current wallpaper, same file name
     */
    fun operate() {
        val currentWallpaper = preferenceUtils.currentWallpaper
        if (currentWallpaper != "") {

            val file = File(currentWallpaper)
            Log.d(TAG, file.path)

            if (file.exists()) {
                val collect = File(context.getExternalFilesDir("wallpaper"), "collect")
                // The name matches the source, so collecting the same wallpaper again overwrites
                // the earlier copy rather than adding a second one.
                val target = File(collect, file.name)
                // 当前壁纸已在收藏目录时不再复制到自身
                if (target.canonicalFile != file.canonicalFile) file.copyTo(target, true)
            }
        }
    }

}
