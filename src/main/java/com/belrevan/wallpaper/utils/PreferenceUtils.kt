/*
 * Typed getters and setters over the app's default shared preferences, which the home and settings
 * screens write and the operations read. Each getter reads afresh, so a change made elsewhere
 * shows up at once. The setters use edit, which applies asynchronously.
 */
package com.belrevan.wallpaper.utils

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import androidx.preference.PreferenceManager

/**
 * 默认配置（首页与设置页写入的配置）
 */
class PreferenceUtils(private val context: Context) {
    companion object {
        private const val TAG = "PreferenceUtils"
    }

    private val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    // 选中的策略，格式 "name id=N"
    val strategy: MutableSet<String>?
        get() = preferences.getStringSet("strategy", mutableSetOf())

    val currentVersion: String?
        get() = preferences.getString("correct_version", null)

    val currentWallpaper: String
        get() = preferences.getString("correct_wallpaper", "")!!

    val totalNum: String
        get() = preferences.getString("total_num", "30")!!

    val isHideTask: Boolean
        get() = preferences.getBoolean("hide_task", false)

    val isServiceOpen: Boolean
        get() = preferences.getBoolean("service_open", false)

    fun isGesture(): Boolean {
        return preferences.getBoolean("gesture", false)
    }

    fun flushValue(key: String, value: MutableSet<String>) {
        preferences.edit { putStringSet(key, value) }
    }

    fun setValue(key: String, value: String) {
        preferences.edit { putString(key, value) }
    }

    // 只保留仍存在的策略
    fun resetStrategy() {
        val entries = StrategyConfig(context).getStrategyEntries()
        // Keeps only the selected entries that StrategyConfig still lists. For example, {"kept
        // id=1","gone id=9"} with only kept stored becomes {"kept id=1"}.
        strategy?.let { flushValue("strategy", it.filter { s -> s in entries }.toMutableSet()) }
    }
}
