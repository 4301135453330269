/*
 * Robolectric tests of the main activity: bottom-navigation tabs, the one-time update notice,
 * choosing and deleting strategies, and hiding from recents. shown returns the primary navigation
 * fragment of the first fragment's child manager, which is the page KeepStateNavigator marks
 * visible. clickHome launches the activity and clicks a home preference by key.
 */
package com.belrevan.wallpaper

import android.app.ActivityManager
import android.content.Context
import androidx.preference.MultiSelectListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import com.belrevan.wallpaper.ui.HomeFragment
import com.belrevan.wallpaper.ui.SettingsFragment
import com.belrevan.wallpaper.utils.PreferenceUtils
import com.belrevan.wallpaper.utils.StrategyConfig
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowAppTask
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

// Home 上当前显示的页面
fun shown(activity: MainActivity) = activity.supportFragmentManager.fragments[0]
    .childFragmentManager.primaryNavigationFragment as PreferenceFragmentCompat

// 启动应用并点击 Home 上的一项
fun clickHome(key: String): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also {
    shown(it).findPreference<Preference>(key)!!.performClick()
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val preferenceUtils = PreferenceUtils(context)

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun launchShowsHomeAndSwitchesTabs() {
        StrategyConfig(context).addStrategy("kept", "", "{}")
        // Launching is expected to drop gone id=9, which names no stored strategy, and leave only
        // kept id=1.
        preferenceUtils.flushValue("strategy", mutableSetOf("kept id=1", "gone id=9"))

        val activity = launch()
        assertEquals(setOf("kept id=1"), preferenceUtils.strategy)
        val home = shown(activity)
        assertTrue(home is HomeFragment)
        assertTrue(home.findPreference<Preference>("update") != null)

        activity.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_settings
        assertTrue(shown(activity) is SettingsFragment)
        // Switching tabs hides home instead of removing it, so the same instance and its state
        // survive.
        assertTrue(home.isHidden && home.isAdded)

        // The first back returns to the same home instance, shown again. Only a second back
        // finishes the activity.
        activity.onBackPressed()
        assertSame(home, shown(activity))
        assertFalse(home.isHidden)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun updateNoticeShowsOnce() {
        StrategyConfig(context).addStrategy("a", "", "{}")
        preferenceUtils.flushValue("strategy", mutableSetOf("a id=1"))

        launch()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("更新说明", shadowOf(dialog).title)
        assertEquals("1.7.0", preferenceUtils.currentVersion)

        // The second launch finds the version already stored, so no new dialog appears and the
        // latest dialog is still the first.
        launch()
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun chooseStrategies() {
        val home = shown(launch())
        val strategy = home.findPreference<MultiSelectListPreference>("strategy")!!
        strategy.performClick()
        // With no stored strategies, the dialog title tells the user to import some first.
        assertEquals("暂无策略，请前往策略库导入", strategy.dialogTitle)

        StrategyConfig(context).addStrategy("a", "", "{}")
        StrategyConfig(context).addStrategy("b", "", "{}")
        strategy.performClick()
        // Runs anything the click posted to the main thread before the entries are read.
        ShadowLooper.idleMainLooper()
        // Entries take the form name id=N, with ids following insertion order from 1.
        assertArrayEquals(arrayOf("a id=1", "b id=2"), strategy.entries)
        assertEquals("选择要更新的策略", strategy.dialogTitle)

        // The listener must accept the new set for it to be saved. The summary then shows the set,
        // and an empty set shows the fully-random label.
        assertTrue(strategy.callChangeListener(mutableSetOf("b id=2")))
        assertEquals(setOf("b id=2"), preferenceUtils.strategy)
        assertEquals("[b id=2]", strategy.summary)
        strategy.callChangeListener(mutableSetOf<String>())
        assertEquals("全随机", strategy.summary)
    }

    @Test
    fun deleteStrategies() {
        StrategyConfig(context).addStrategy("a", "", "{}")
        StrategyConfig(context).addStrategy("b", "", "{}")
        val delete = shown(launch()).findPreference<MultiSelectListPreference>("strategy_delete")!!

        // Deleting through the listener removes the stored strategy and toasts how many were
        // deleted.
        delete.callChangeListener(mutableSetOf("a id=1"))
        assertArrayEquals(arrayOf("b id=2"), StrategyConfig(context).getStrategyEntries())
        assertEquals("1 已删除", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun hideTaskExcludesFromRecents() {
        val task = ShadowAppTask.newInstance()
        shadowOf(context.getSystemService(ActivityManager::class.java)).setAppTasks(listOf(task))
        launch()
        assertFalse(shadowOf(task).isExcludedFromRecents)

        // commit writes synchronously, so the next launch already reads hide_task as true.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("hide_task", true).commit()
        launch()
        assertTrue(shadowOf(task).isExcludedFromRecents)
    }
}
