/*
 * Deletes the file whose path PreferenceUtils stores as the current wallpaper.
 */
package com.belrevan.wallpaper.operate

import android.content.Context
import android.util.Log
import com.belrevan.wallpaper.utils.PreferenceUtils
import java.io.File

/**
 * Operate delete wallpaper file
 */
class DeleteWallpaper(context: Context) {
    companion object {
        private const val TAG = "DeleteWallpaper"
    }

    private val preferenceUtils: PreferenceUtils = PreferenceUtils(context)

    /**
     * delete current wallpaper
     */
    fun operate() {
        val currentWallpaper = preferenceUtils.currentWallpaper
        // An empty stored path means there is no file, so nothing is touched.
        if (currentWallpaper != "") {

            val file = File(currentWallpaper)
            Log.d(TAG, file.path)

            // A missing file is skipped, and the result of delete is ignored.
            if (file.exists()) {
                file.delete()
            }
        }
    }

}
