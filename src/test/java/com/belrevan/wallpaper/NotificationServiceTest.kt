/*
 * Robolectric tests of NotificationService. The main activity starts it only when service_open is
 * set. It then posts a foreground notification whose tap changes the wallpaper. While it runs, it
 * reacts to screen-off broadcasts and, with gesture and overlay permission, to flings on a strip
 * window. Each change is checked as a started AutoService intent carrying ExchangeWallpaperSystem.
 */
package com.belrevan.wallpaper

import android.app.Application
import android.app.Notification
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.preference.PreferenceManager
import com.belrevan.wallpaper.services.AutoService
import com.belrevan.wallpaper.services.NotificationService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadow.api.Shadow

@RunWith(RobolectricTestRunner::class)
class NotificationServiceTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    private val preferences = PreferenceManager.getDefaultSharedPreferences(context)

    private fun isExchange(intent: Intent?) = intent?.component?.className == AutoService::class.java.name &&
            intent.getStringExtra("operate") == "ExchangeWallpaperSystem"

    /**
     * Returns the views the service added through its window manager. The gesture strip is the
     * only one expected.
     */
    private fun strips(service: NotificationService) =
        Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(Context.WINDOW_SERVICE)).views

    private fun fling(view: View) {
        val t = SystemClock.uptimeMillis()
        // Down must be consumed for the later moves to arrive. The moves then cover 400 pixels in
        // 20 ms, fast enough for the detector to report a fling.
        assertTrue(view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 100f, 0)))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10f, 300f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 10f, 500f, 0))
    }

    @Test
    fun homeStartsTheServiceOnlyWhenOpen() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // With service_open off, launching starts no service at all.
        assertNull(shadowOf(context).nextStartedService)

        preferences.edit().putBoolean("service_open", true).commit()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(NotificationService::class.java.name, shadowOf(context).nextStartedService.component!!.className)
    }

    @Test
    fun notificationScreenOffAndGestureExchangeTheWallpaper() {
        preferences.edit().putBoolean("gesture", true).commit()
        // Granting overlay permission lets the service add its strip.
        ShadowSettings.setCanDrawOverlays(true)
        val controller = Robolectric.buildService(NotificationService::class.java).create().startCommand(0, 1)
        val notification = shadowOf(controller.get()).lastForegroundNotification
        assertEquals("点击切换当前壁纸", notification.extras.getCharSequence(Notification.EXTRA_TEXT))
        assertTrue(isExchange(shadowOf(notification.contentIntent).savedIntent))

        context.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        // The broadcast is delivered on the main looper, so it is idled before the started service
        // is read.
        ShadowLooper.idleMainLooper()
        assertTrue(isExchange(shadowOf(context).nextStartedService))

        fling(strips(controller.get()).single())
        assertTrue(isExchange(shadowOf(context).nextStartedService))

        controller.destroy()
        // Destroying the service must unregister the screen-off receiver and remove the strip
        // window.
        assertTrue(shadowOf(context).registeredReceivers.none { it.broadcastReceiver is MonitorBroadcast })
        assertTrue(strips(controller.get()).isEmpty())
    }

    @Test
    fun noStripWithoutGesture() {
        ShadowSettings.setCanDrawOverlays(true)
        val service = Robolectric.buildService(NotificationService::class.java).create().get()
        // Without the gesture preference, no strip is added even though overlay permission is
        // granted.
        assertTrue(strips(service).isEmpty())
    }
}
