package com.belrevan.wallpaper

import android.app.ActivityManager
import android.content.Context
import androidx.preference.MultiSelectListPreference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import com.belrevan.wallpaper.ui.HomeFragment
import com.belrevan.wallpaper.ui.SettingsFragment
import com.belrevan.wallpaper.utils.PreferenceUtils
import com.belrevan.wallpaper.utils.StrategyConfig
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun home(activity: MainActivity) = activity.supportFragmentManager.fragments[0]
        .childFragmentManager.primaryNavigationFragment as PreferenceFragmentCompat

    @Test
    fun launchShowsHomeAndSwitchesTabs() {
        val config = StrategyConfig(context)
        config.addStrategy("kept", "", "{}")
        PreferenceUtils(context).flushValue("strategy", mutableSetOf("kept id=1", "gone id=9"))

        val activity = launch()
        assertEquals(setOf("kept id=1"), PreferenceUtils(context).strategy)
        val home = home(activity)
        assertTrue(home is HomeFragment)
        assertNotNull(home.findPreference("update"))

        activity.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_settings
        assertTrue(home(activity) is SettingsFragment)
        assertTrue(home.isHidden)
        assertFalse(home.isRemoving)

        activity.onBackPressed()
        assertTrue(home(activity) === home)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
