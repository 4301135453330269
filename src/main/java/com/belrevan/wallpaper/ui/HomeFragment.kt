/*
 * Builds the home settings screen from an XML preference resource and gives each preference an
 * action. Some clicks send an "operate" extra to AutoService, some open WebViewActivity on a hash
 * route under BASE, and two multi-select lists show, choose and remove strategies through
 * StrategyConfig. onCreatePreferences must assign preferenceUtils before the helpers run, because
 * the strategy listeners read and write through it. After wiring, stored flags decide whether the
 * current app task is hidden from recents and whether NotificationService is started.
 */
package com.belrevan.wallpaper.ui

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.preference.MultiSelectListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.belrevan.wallpaper.R
import com.belrevan.wallpaper.WebViewActivity
import com.belrevan.wallpaper.services.AutoService
import com.belrevan.wallpaper.services.NotificationService
import com.belrevan.wallpaper.utils.PreferenceUtils
import com.belrevan.wallpaper.utils.StrategyConfig

class HomeFragment : PreferenceFragmentCompat() {

    companion object {
        private const val TAG = "HomeFragment"
        /**
         * Pages are reached by appending a hash route, e.g. BASE + "#/pages/share/index".
         */
        private const val BASE = "https://wallpaper.example/wallpaper/"
    }

    /**
     * Assigned in onCreatePreferences before any listener is attached, so listener code can use it
     * without a null check.
     */
    private lateinit var preferenceUtils: PreferenceUtils

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.home_preferences, rootKey)
        // The cast throws if the fragment has no activity, so this relies on being called while
        // attached.
        preferenceUtils = PreferenceUtils(activity as Context)

        // 初始化更新
        initUpdate()
        // 初始化收藏
        initCollect()
        // 初始化删除
        initDelete()
        // 设置策略
        setStrategy()
        // 删除策略
        setStrategyDelete()

        // 分享壁纸
        setWallpaperShare()
        // 壁纸库
        setWallpaperOnline()
        // 我的离线
        setWallpaperOffline()
        // 添加策略
        setStrategyAdd()

        // 隐藏任务
        if (preferenceUtils.isHideTask) {
            // Casting to a nullable type lets a missing activity or service yield null instead of
            // throwing. The next line touches appTasks[0] only after checking that the list is
            // non-empty.
            val activityManager = activity?.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
            activityManager?.appTasks?.isNotEmpty()?.let { if(it) activityManager.appTasks[0]?.setExcludeFromRecents(true) }
        }

        // 开启服务
        if (preferenceUtils.isServiceOpen) {
            // From Android O (API 26) onward, a background start must go through
            // startForegroundService. The service is then required by the platform to call
            // startForeground soon after.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                activity?.let {
                    val intent = Intent(it, NotificationService::class.java)
                    it.startForegroundService(intent)
                }
            }else {
                activity?.let { activity?.startService(Intent(it, NotificationService::class.java)) }
            }
        }
    }

    /**
     * A click asks AutoService to run "UpdateWallpaper". Returning false does not consume the
     * click, so the preference's normal click handling still runs afterwards.
     */
    private fun initUpdate() {
        val update = findPreference<Preference>("update")
        update?.onPreferenceClickListener = object : Preference.OnPreferenceClickListener{
            override fun onPreferenceClick(preference: Preference): Boolean {
                val intent = Intent(activity as Context, AutoService::class.java)
                intent.putExtra("operate", "UpdateWallpaper")
                activity?.startService(intent)
                return false
            }
        }
    }

    /**
     * Same pattern as initUpdate, with the "CollectWallpaper" operation.
     */
    private fun initCollect() {
        val collect = findPreference<Preference>("collect")
        collect?.onPreferenceClickListener = object : Preference.OnPreferenceClickListener{
            override fun onPreferenceClick(preference: Preference): Boolean {
                val intent = Intent(activity as Context, AutoService::class.java)
                intent.putExtra("operate", "CollectWallpaper")
                activity?.startService(intent)
                return false
            }
        }
    }

    /**
     * Same pattern as initUpdate, with the "DeleteWallpaper" operation.
     */
    private fun initDelete() {
        val delete = findPreference<Preference>("delete")
        delete?.onPreferenceClickListener = object : Preference.OnPreferenceClickListener{
            override fun onPreferenceClick(preference: Preference): Boolean {
                val intent = Intent(activity as Context, AutoService::class.java)
                intent.putExtra("operate", "DeleteWallpaper")
                activity?.startService(intent)
                return false
            }
        }
    }

    /**
     * Entries and entryValues get the same array, so each stored value equals its displayed text.
     * The summary shows the stored set, or "全随机" when the set is empty; nothing is set up here if
     * the stored strategy is null.
     */
    private fun setStrategy() {
        val strategy = findPreference<MultiSelectListPreference>("strategy")
        preferenceUtils.strategy?.let {
            if(it.isNotEmpty()) strategy?.summary = it.toString() else strategy?.summary = "全随机"
            val entries = StrategyConfig(activity as Context).getStrategyEntries()
            strategy?.entries = entries
            strategy?.entryValues = entries
        }

        // Reloads entries from StrategyConfig on every click, so strategies imported since the
        // screen opened become selectable. The dialog title changes when the list is null or
        // empty.
        strategy?.onPreferenceClickListener = object : Preference.OnPreferenceClickListener{
            override fun onPreferenceClick(preference: Preference): Boolean {
                val entries = StrategyConfig(activity as Context).getStrategyEntries()
                (preference as MultiSelectListPreference).entries = entries
                preference.entryValues = entries
                if(entries.isNullOrEmpty())
                    preference.dialogTitle = "暂无策略，请前往策略库导入"
                else {
                    preference.dialogTitle = "选择要更新的策略"
                }
                return true
            }

        }

        // The new set becomes the summary, e.g. {"a","b"} shows "[a, b]", and is also written
        // under "strategy" via flushValue. Returning true lets the preference save the value as
        // well.
        strategy?.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
            override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {
                newValue?.let {
                    if((newValue as MutableSet<String>).isNotEmpty()) preference?.summary = newValue.toString() else preference?.summary = "全随机"
                    preferenceUtils.flushValue("strategy", newValue)
                }
                return true
            }
        }
    }

    /**
     * Selecting entries here deletes those strategies instead of storing a selection.
     */
    private fun setStrategyDelete() {
        // 删除策略
        val strategy = findPreference<MultiSelectListPreference>("strategy_delete")
        // removeStrategy's returned text is shown before "已删除". Returning false rejects the
        // change, so the preference never keeps the deleted names as its value.
        strategy?.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener{
            override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {
                val config = StrategyConfig(activity as Context)
                val str = config.removeStrategy(newValue as MutableSet<String>)
                Toast.makeText(activity as Context, "${str} 已删除", Toast.LENGTH_SHORT).show()
                return false
            }
        }

        // Refreshes the choices from StrategyConfig each time, so the list matches what remains
        // after earlier deletions.
        strategy?.onPreferenceClickListener = object : Preference.OnPreferenceClickListener{
            override fun onPreferenceClick(preference: Preference): Boolean {
                val entries = StrategyConfig(activity as Context).getStrategyEntries()
                (preference as MultiSelectListPreference).entries = entries
                preference.entryValues = entries
                return true
            }

        }
    }

    /**
     * Opens the share page in WebViewActivity. Assigning flags replaces any existing flags with
     * FLAG_ACTIVITY_NEW_TASK alone, and returning true consumes the click.
     */
    private fun setWallpaperShare() {
        val pref = findPreference<Preference>("wallpaper_share")
        pref?.onPreferenceClickListener = object : Preference.OnPreferenceClickListener{
            override fun onPreferenceClick(preference: Preference): Boolean {
                val intent = Intent(activity as Context, WebViewActivity::class.java)
                intent.putExtra("url","${BASE}#/pages/share/index")
                intent.addCategory(Intent.CATEGORY_DEFAULT)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                activity?.startActivity(intent)
                return true
            }
        }
    }

    /**
     * Same launch pattern as setWallpaperShare, but on the wallpaperLib route.
     */
    private fun setWallpaperOnline() {
        val pref = findPreference<Preference>("wallpaper_online")
        pref?.onPreferenceClickListener = object : Preference.OnPreferenceClickListener{
            override fun onPreferenceClick(preference: Preference): Boolean {
                val intent = Intent(activity as Context, WebViewActivity::class.java)
                intent.putExtra("url","${BASE}#/pages/wallpaperLib/index")
                intent.addCategory(Intent.CATEGORY_DEFAULT)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                activity?.startActivity(intent)
                return true
            }
        }
    }

    /**
     * Same launch pattern, on the localManager route.
     */
    private fun setWallpaperOffline() {
        val pref = findPreference<Preference>("wallpaper_offline")
        pref?.onPreferenceClickListener = object : Preference.OnPreferenceClickListener{
            override fun onPreferenceClick(preference: Preference): Boolean {
                val intent = Intent(activity as Context, WebViewActivity::class.java)
                intent.putExtra("url","${BASE}#/pages/localManager/index")
                intent.addCategory(Intent.CATEGORY_DEFAULT)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                activity?.startActivity(intent)
                return true
            }
        }
    }

    /**
     * Same launch pattern, on the strategy route. This is where strategies are imported, and the
     * strategy list reads them on its next click.
     */
    private fun setStrategyAdd() {
        val pref = findPreference<Preference>("strategy_add")
        pref?.onPreferenceClickListener = object : Preference.OnPreferenceClickListener{
            override fun onPreferenceClick(preference: Preference): Boolean {
                val intent = Intent(activity as Context, WebViewActivity::class.java)
                intent.putExtra("url","${BASE}#/pages/strategy/index")
                intent.addCategory(Intent.CATEGORY_DEFAULT)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                activity?.startActivity(intent)
                return true
            }
        }
    }
}
