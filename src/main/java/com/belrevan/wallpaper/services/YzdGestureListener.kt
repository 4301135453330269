/*
 * Gesture callbacks that start AutoService with ExchangeWallpaperSystem on any fling, whatever its
 * direction or speed. onDown claims every touch so the detector keeps delivering the rest of it.
 */
package com.belrevan.wallpaper.services

import android.content.Context
import android.content.Intent
import android.view.GestureDetector
import android.view.MotionEvent

/**
 * 边缘手势：滑动切换壁纸
 */
class YzdGestureListener(private val context: Context) : GestureDetector.SimpleOnGestureListener() {

    // 必须返回 true，否则收不到后续的滑动
    override fun onDown(e: MotionEvent): Boolean {
        return true
    }

    override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        val intent = Intent(context, AutoService::class.java)
        intent.putExtra("operate", "ExchangeWallpaperSystem")
        context.startService(intent)
        return true
    }
}
