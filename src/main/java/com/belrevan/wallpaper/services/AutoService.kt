/*
 * Runs the wallpaper operation named by the intent's operate extra on a new thread for each start
 * command. A missing or unknown name starts a thread that does nothing.
 */
package com.belrevan.wallpaper.services

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log
import com.belrevan.wallpaper.operate.CollectWallpaper
import com.belrevan.wallpaper.operate.DeleteWallpaper
import com.belrevan.wallpaper.operate.ExchangeWallpaperSystem
import com.belrevan.wallpaper.operate.UpdateWallpaper
import kotlin.concurrent.thread

/**
 * 按 intent 的 operate 执行壁纸操作
 */
class AutoService : Service() {
    companion object {
        private const val TAG = "AutoService"
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val operate = intent?.getStringExtra("operate")
        Log.d(TAG, operate.toString())
        // 网络与文件操作不在主线程
        thread {
            when (operate) {
                "UpdateWallpaper" -> UpdateWallpaper(this).operate()
                "ExchangeWallpaperSystem" -> ExchangeWallpaperSystem(this).operate()
                "CollectWallpaper" -> CollectWallpaper(this).operate()
                "DeleteWallpaper" -> DeleteWallpaper(this).operate()
            }
        }
        // START_NOT_STICKY means a killed process is not restarted to redeliver the command, so an
        // interrupted operation is not retried.
        return START_NOT_STICKY
    }
}
