/*
 * Checks that the settings screen and PreferenceUtils share the same keys. Defaults read as 30
 * with all switches off. After clicking each switch and setting total_num to 5 through the UI,
 * PreferenceUtils reads the new values.
 */
package com.belrevan.wallpaper

import android.content.Context
import androidx.preference.EditTextPreference
import androidx.preference.SwitchPreferenceCompat
import com.belrevan.wallpaper.ui.SettingsFragment
import com.belrevan.wallpaper.utils.PreferenceUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun settingsAreWhatPreferenceUtilsReads() {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // Opening settings is expected to have seeded the strategy preferences file with a
        // built-in strategy whose crawl uses the preview-link xpath.
        val strategy = context.getSharedPreferences("strategy", Context.MODE_PRIVATE)
        assertTrue(strategy.getString("wallhaven-portrait-1080p", "")!!.contains("//a[@class='preview']/@href"))

        val fragment = activity.supportFragmentManager.findFragmentById(R.id.settings) as SettingsFragment
        val preferenceUtils = PreferenceUtils(context)
        assertEquals("30", preferenceUtils.totalNum)
        assertFalse(preferenceUtils.isServiceOpen || preferenceUtils.isGesture() || preferenceUtils.isHideTask)

        for (key in listOf("service_open", "gesture", "hide_task")) {
            // performClick flips each switch from false to true and persists the change.
            fragment.findPreference<SwitchPreferenceCompat>(key)!!.performClick()
        }
        fragment.findPreference<EditTextPreference>("total_num")!!.text = "5"
        assertTrue(preferenceUtils.isServiceOpen && preferenceUtils.isGesture() && preferenceUtils.isHideTask)
        assertEquals("5", preferenceUtils.totalNum)
    }
}
