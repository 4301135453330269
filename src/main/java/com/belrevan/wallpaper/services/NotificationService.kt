/*
 * Runs a started service that keeps the app's foreground notification showing and, when the
 * gesture preference is on, puts a thin invisible touch strip on the right screen edge. onCreate
 * sets up the overlay first, then registers a screen-off receiver, then builds the notification
 * helper. Each onStartCommand reposts that notification through startForeground. onDestroy
 * unregisters the receiver and removes the strip if one was added, so it depends on onCreate
 * having run.
 */
package com.belrevan.wallpaper.services

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.PixelFormat
import android.os.Build
import android.os.IBinder
import android.os.Process
import android.provider.Settings
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager

import com.belrevan.wallpaper.MonitorBroadcast
import com.belrevan.wallpaper.utils.PreferenceUtils

class NotificationService : Service() {
    override fun onBind(intent: Intent?): IBinder? {
        TODO("Not yet implemented")
    }

    /**
     * Set in setBroadcast and unregistered in onDestroy, so it must stay registered for the whole
     * life of the service.
     */
    private lateinit var receiver: MonitorBroadcast      // 动态广播
    private lateinit var notification: YzdNotification   // 通知栏
    /**
     * Stays null when gestures are off or overlay permission is missing, which is why onDestroy
     * removes it only when set.
     */
    private var gestureView: View? = null                 // 手势悬浮窗

    private fun setBroadcast() {
        // 设置广播
        receiver = MonitorBroadcast()
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_SCREEN_OFF)
        // Screen-off broadcasts reach only receivers registered at runtime, so this cannot be
        // moved to the manifest.
        registerReceiver(receiver, filter)
    }

    private fun setGesture() {
        // 设置手势
        // 检查是否需要添加手势
        if (!PreferenceUtils(this).isGesture()) return
        // From API 23 the user must grant overlay permission; without it the strip is skipped
        // silently and nothing is retried.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if (Settings.canDrawOverlays(this)){
                openWindow()
            }
        } else {
            openWindow()
        }
    }

    private fun openWindow(){
        // 设置悬浮窗
        val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager

        // 定义参数
        val layoutParams = WindowManager.LayoutParams().also {
            val dm = resources.displayMetrics
            val w = dm.widthPixels
            val h = dm.heightPixels
            // Integer division happens before the multiply: a 2000 by 1080 screen gives a strip
            // 1800 high and 54 wide.
            it.height = h / 10 * 9
            it.width = w / 20
            // From API 26 apps may only use TYPE_APPLICATION_OVERLAY for windows drawn over other
            // apps.
            it.type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY else WindowManager.LayoutParams.TYPE_PHONE
            // Not focusable, so key and input focus stay with the app underneath.
            it.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
            it.format = PixelFormat.TRANSLUCENT
            it.gravity = Gravity.CENTER_VERTICAL or Gravity.RIGHT
        }
        val view = View(this)
        val gestureDetector = GestureDetector(this, YzdGestureListener(this))
        view.setOnTouchListener(object : View.OnTouchListener{
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                // The detector's result decides whether the touch is consumed by the strip.
                return gestureDetector.onTouchEvent(event)
            }
        })
        wm.addView(view, layoutParams)
        gestureView = view
    }

    override fun onCreate() {
        super.onCreate()
        setGesture()
        setBroadcast()
        notification = YzdNotification(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Calling startForeground on every start updates the same notification; START_STICKY asks
        // the system to recreate the service after it is killed.
        notification.notifyMsg("点击切换当前壁纸")

        return START_STICKY
    }

    override fun onUnbind(intent: Intent?): Boolean {
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        unregisterReceiver(receiver)
        gestureView?.let { (getSystemService(Context.WINDOW_SERVICE) as WindowManager).removeView(it) }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)  stopForeground(Process.myPid())
        super.onDestroy()
    }

    companion object {
        private const val TAG = "NotificationService"
    }
}
