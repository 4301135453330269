/*
 * Shows a notice once after an upgrade when strategy data is stored, then saves the installed
 * package version under "correct_version".
 */
package com.belrevan.wallpaper.utils

import android.app.AlertDialog
import android.content.Context

class UpdateUtils(private val context: Context) {
  companion object {
    private const val TAG = "UpdateUtils"
  }
  private val preferenceUtils: PreferenceUtils = PreferenceUtils(context)

  private fun getPackageVersion(): String {
    val pi = context.packageManager.getPackageInfo(context.packageName, 0)
    return pi.versionName
  }

  private fun isUpdate(): Boolean {
    return if (preferenceUtils.strategy?.isNotEmpty()!!) {
      // Compares versions as text, character by character, so "1.4.9" is below "1.5.8"; a missing
      // stored version also triggers the notice.
      if (preferenceUtils.currentVersion == null || preferenceUtils.currentVersion!! < "1.5.8") {
        true
      } else {
        false
      }
    } else {
      false
    }
  }

  fun update() {
    if (isUpdate()) {
      AlertDialog.Builder(context)
        .setTitle("更新说明")
        .setMessage("该版本数据加密方式变更，如需使用分享或管理壁纸库功能,且有之前版本的数据，请先清除数据后重新更新壁纸库（或直接卸载重装也可)")
        .setPositiveButton("确定", null)
        .show()
      preferenceUtils.setValue("correct_version", getPackageVersion())
    }
  }
}
