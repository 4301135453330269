/*
 * The settings screen is built from root_preferences. Its switches and fields write the keys that
 * PreferenceUtils reads.
 */
package com.belrevan.wallpaper.ui

import android.os.Bundle
import androidx.preference.PreferenceFragmentCompat
import com.belrevan.wallpaper.R

class SettingsFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.root_preferences, rootKey)
    }
}
