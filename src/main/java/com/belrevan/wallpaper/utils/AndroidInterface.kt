/*
 * Exposes methods to a WebView's JavaScript for saving strategies, for listing, deleting and
 * viewing downloaded wallpapers, and for importing a wallpaper library. Every path that comes from
 * the page goes through wallpaperFile, which keeps it inside the app's external "wallpaper"
 * directory. Listings decode file names back into their source URLs, matching the names that
 * DownloadUtils writes.
 */
package com.belrevan.wallpaper.utils

import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.Gravity
import android.webkit.JavascriptInterface
import android.widget.Toast
import androidx.core.content.FileProvider
import com.alibaba.fastjson.JSONException
import com.alibaba.fastjson.JSONObject
import com.just.agentweb.AgentWeb
import java.io.File
import java.util.HashMap

class AndroidInterface(private val agent: AgentWeb?, private val context: Context?) {
    companion object {
        private val TAG = "AndroidInterface"
    }

    // 仅返回位于壁纸目录内的文件
    private fun wallpaperFile(path: String): File? {
        // Returns null when there is no context or no external directory, so callers handle that
        // case the same way as a rejected path.
        val base = context?.getExternalFilesDir("wallpaper")?.canonicalFile ?: return null
        val file = File(path)
        val target = file.canonicalFile
        // Comparing canonical paths resolves ".." and links: with base /x/wallpaper,
        // "/x/wallpaper/../temp/a" becomes /x/temp/a and is rejected. The appended separator stops
        // a sibling such as /x/wallpaper2 from matching. The file is returned as given, not in
        // canonical form.
        return if (target == base || target.path.startsWith(base.path + File.separator)) file else null
    }

    // WebView JS调用添加策略
    @JavascriptInterface
    fun addStrategy(id: String, name: String, description: String, strategy: String) {
        Log.v(TAG, "addStrategy")
        try {
            val config = StrategyConfig(context as Context)
            // A positive id goes to the overload that takes an id; zero or below goes to the
            // overload without one.
            if(id.toInt() > 0) {
                config.addStrategy(id.toInt(), name, description, strategy)
            } else {
                config.addStrategy(name, description, strategy)
            }
            val toast = Toast.makeText(context, "新增:$name", Toast.LENGTH_LONG)
            toast.setGravity(Gravity.CENTER, 0, 0)
            toast.show()
        } catch (e: JSONException) {
            Toast.makeText(context, "格式有误", Toast.LENGTH_SHORT).show()
        }
    }

    // WebView JS文件管理器
    @JavascriptInterface
    fun getFileManager(path: String): String {
        Log.v(TAG, "getFileManager")
        // 基路径
        val dirBase = context?.getExternalFilesDir("wallpaper")
        // An empty path lists the base directory when one exists. Any other path must pass
        // wallpaperFile, and a null result gives empty lists.
        val dir = if (dirBase == null || path != "") {
            wallpaperFile(path)
        } else {
            dirBase
        }
        val fileList: MutableList<Map<String, String>> = mutableListOf<Map<String, String>>()
        val dirList = HashMap<String, String>()
        // base64 解码工具
        val base64utils = Base64Utils()
        // 遍历文件列表
        dir?.listFiles()?.forEach {
            // 如果是目录
            if(it.isDirectory) {
                dirList[it.name] = it.path
            } else if(it.isFile) {
                try {
                    val name = it.name
                    // File names are the Base64 form of the image URL. Names that fail to decode
                    // are logged and left out of the list.
                    val url: String = base64utils.base64Decode(name)
                    fileList.add(mapOf<String, String>("url" to url, "path" to it.path))
                } catch (e: Exception) {
                    Log.e(TAG, e.toString())
                }
            }
        }
        // The result JSON has the shape {"file": [{"url", "path"}...], "dir": {name: path}}.
        val res = HashMap<String, Any>()
        res["file"] = fileList
        res["dir"] = dirList
        return JSONObject.toJSONString(res)
    }

    // WebView JS文件管理器删除文件，目录则递归删除
    @JavascriptInterface
    fun deleteItem(path: String) {
        Log.d(TAG, "deleteItem")
        val item = wallpaperFile(path) ?: return
        if(item.exists()) {
            if(item.isFile) {
                item.delete()
            } else if(item.isDirectory) {
                // Each child goes back through deleteItem, so it is checked and removed before its
                // directory, which must be empty before it can be deleted.
                item.listFiles().forEach {
                    deleteItem(it.path)
                }
                item.delete()
            }
        }
    }

    // WebView JS文件管理器浏览图片
    @JavascriptInterface
    fun viewItem(path: String) {
        // 打开图片
        val intent = Intent(Intent.ACTION_VIEW)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        // NEW_TASK lets startActivity run from a context that may not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        val contextNoNull = context as Context
        val file = wallpaperFile(path) ?: return
        // The authority must match a FileProvider registered for this app, or getUriForFile
        // throws.
        val uri = FileProvider.getUriForFile(contextNoNull, "com.belrevan.wallpaper.mine.fileProvider", file)
        intent.setDataAndType(uri, "image/*")
        contextNoNull.startActivity(Intent.createChooser(intent, "请选择"))
    }

    @JavascriptInterface
    fun addWallpaperLib(wallpaperLib: String) {
        Log.v(TAG, "addWallpaperLib")
        context?.let { ctx ->
            // 根据壁纸库下载图片
            val data = JSONObject.parseObject(wallpaperLib)
            val wallpapers = data.getJSONArray("image_list")
            val strategy = data.getString("name")
            wallpapers.forEach {
                DownloadUtils(ctx).downloadImage(it.toString(), strategy)
            }
        }
        // Shown once the downloads are queued, not when they finish.
        val toast = Toast.makeText(context, "导入成功，后台下载中，可通过本地壁纸库查看", Toast.LENGTH_LONG)
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.show()
    }
}
