/*
 * Builds one notification whose tap starts AutoService with an operate extra, and posts it as the
 * owning service's foreground notification. The builder is configured once in init. On API 26 and
 * up, a silent channel with minimum importance is created first. notifyMsg then changes only the
 * content text, so the context passed in must be a Service or the cast fails.
 */
package com.belrevan.wallpaper.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build

import com.belrevan.wallpaper.R
import com.belrevan.wallpaper.utils.SingletonHolder

class YzdNotification(val context: Context) {
    // 自定义通知
    private val notification: Notification.Builder

    /**
     * The fixed id 15896 means each call replaces the same notification rather than adding
     * another.
     */
    fun notifyMsg(msg: String){
        (context as Service).startForeground(15896, notification.setContentText(msg).build())
    }

    init {
        // 服务监听
        val mWallpaperChange = Intent(context, AutoService::class.java).also {
            it.putExtra("operate", "ExchangeWallpaperSystem")
        }
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code and target.
        val mChangePendingIntent = PendingIntent.getService(context, 0x0002, mWallpaperChange, PendingIntent.FLAG_UPDATE_CURRENT)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            // 创建通知
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val notificationId = "com.belrevan.wallpaper"
            // Recreating a channel that already has this id does not add a second channel, so
            // running init again is harmless.
            val notificationChannel = NotificationChannel(notificationId, "wallpaper", NotificationManager.IMPORTANCE_MIN)
            notificationChannel.enableLights(true)
            notificationChannel.setShowBadge(true)
            notificationChannel.setSound(null, null)
            notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            notificationManager.createNotificationChannel(notificationChannel)
            notification = Notification.Builder(context, notificationChannel.id)
        } else {
            // Before API 26 there are no channels, so sound is turned off on the builder itself.
            notification = Notification.Builder(context).setSound(null)
        }
        notification.setSmallIcon(R.mipmap.ico)
            .setColor(0x12a2ef)
            .setContentIntent(mChangePendingIntent)
            .setContentTitle("全自动壁纸")
    }

    /**
     * Passes the constructor reference to SingletonHolder with Context as its argument type.
     */
    companion object : SingletonHolder<YzdNotification, Context>(::YzdNotification)

}
