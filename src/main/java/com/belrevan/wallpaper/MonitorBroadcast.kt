/*
 * Starts AutoService with the ExchangeWallpaperSystem operation each time the screen turns off, so
 * the wallpaper changes while the receiver itself does no work.
 */
package com.belrevan.wallpaper

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.belrevan.wallpaper.services.AutoService

/**
 * 锁屏时切换壁纸
 */
class MonitorBroadcast : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_SCREEN_OFF) {
            val service = Intent(context, AutoService::class.java)
            service.putExtra("operate", "ExchangeWallpaperSystem")
            context.startService(service)
        }
    }
}
