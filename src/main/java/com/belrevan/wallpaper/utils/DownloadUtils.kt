/*
 * Downloads images into per-strategy folders under the app's external "wallpaper" directory and
 * trims each folder to a configured count. downloadImage names the file after its URL and skips it
 * if it already exists. Otherwise it fetches the file into "temp", then on a response moves it
 * into the strategy folder and calls deleteMore. The callbacks record each request's progress by
 * id in downloadProcess, and isEnd is recomputed from that map after every response.
 */
package com.belrevan.wallpaper.utils

import android.content.Context
import android.util.Log
import com.zhy.http.okhttp.OkHttpUtils
import com.zhy.http.okhttp.callback.FileCallBack
import okhttp3.Call
import java.io.File
import java.security.MessageDigest

class DownloadUtils(context: Context) {
    private val wallpaperPath: String
    private val wallpaperTemp: String
    var isEnd: Boolean = false
    private val preferenceUtils: PreferenceUtils = PreferenceUtils(context)
    private val base64Utils: Base64Utils = Base64Utils()
    var downloadProcess = HashMap<String, String>()

    companion object {
        private val TAG = "DownloadUtils"
    }

    init {
        // The !! makes construction throw when external storage is unavailable. Both directories
        // are created up front.
        val fileWallpaper = context.getExternalFilesDir("wallpaper")!!.also {
            if (!it.exists()) it.mkdirs()
        }
        val fileTemp = context.getExternalFilesDir("temp")!!.also {
            if (!it.exists()) it.mkdirs()
        }
        this.wallpaperPath = fileWallpaper.path
        this.wallpaperTemp = fileTemp.path
    }

    private fun md5(content: String): String {
        val messageDigest = MessageDigest.getInstance("MD5")
        val digest = messageDigest.digest(content.toByteArray())
        val stringBuilder = StringBuilder(digest.size * 2)
        for (b in digest) {
            var t: String = Integer.toHexString(0xff and b.toInt())
            // Byte 0x0a gives "a", which is padded to "0a". Byte -1 gives "ff"; because it is
            // below 0x10 this becomes "0ff", and the last-two-characters substring cuts it back to
            // "ff".
            if (b < 0x10) t = "0$t"
            t = t.substring(t.length - 2)
            stringBuilder.append(t)
        }
        return stringBuilder.toString()
    }

    // 判断是否为图片
    private fun isImage(back: String): Boolean {
        return back == "jpg" || back == "png" || back == "jpeg"
    }

    // base64生成文件名，超出文件名长度限制时用md5
    private fun getFileName(url: String) : String {
        val name = base64Utils.base64Encode(url)
        // Unpadded Base64 of a 191-byte URL is 255 characters, so it is kept. A 192-byte URL gives
        // 256 characters, so the 32-character MD5 hex is used instead.
        return if (name.length > 255) md5(url) else name
    }

    // 策略目录须位于壁纸目录内
    private fun isInWallpaperPath(strategy: String): Boolean {
        val base = File(wallpaperPath).canonicalFile
        val dir = File("${wallpaperPath}${File.separator}${strategy}").canonicalFile
        // Rejects strategy names that leave the wallpaper directory, such as "../temp". An empty
        // name resolves to the base directory and is accepted.
        return dir == base || dir.path.startsWith(base.path + File.separator)
    }

    fun downloadImage(url: String, strategy: String) {
        Log.d(TAG, url)
        if (!isInWallpaperPath(strategy)) return
        val filename = getFileName(url)
        val file = File("${wallpaperPath}${File.separator}${strategy}${File.separator}${filename}")
        if (file.exists() == false) {
            OkHttpUtils
                    .get()
                    .url(url)
                    .build()
                    .execute(object: FileCallBack(wallpaperTemp, filename){
                        override fun onResponse(response: File?, id: Int) {
                            response?.path?.let { Log.d(TAG, it) }
                            // 当壁纸目录下无对应策略，生成对应目录
                            val dir = File("${wallpaperPath}${File.separator}${strategy}")
                            if (!dir.exists()) dir.mkdirs()
                            // 移动文件
                            if (file.exists() == false) {
                                response?.renameTo(file)
                                deleteMore(strategy)
                            }
                            // isEnd becomes true only if every recorded value is "1". Any other
                            // value, or an empty map, leaves it false.
                            var isEnd = false
                            for(item in downloadProcess.values) {
                                if(item == "1") {
                                    isEnd = true
                                } else {
                                    isEnd = false
                                    break
                                }
                            }
                            Log.v(TAG, downloadProcess.toString())
                            this@DownloadUtils.isEnd = isEnd
                        }

                        override fun onError(call: Call?, e: Exception?, id: Int) {
                            // A failed request is stored as "1", the value the completion loop
                            // looks for, so it does not hold isEnd at false.
                            downloadProcess.put(id.toString(), "1")
                            Log.e(TAG, e.toString())
                        }

                        override fun inProgress(progress: Float, total: Long, id: Int) {
                            downloadProcess.put(id.toString(), progress.toInt().toString())
                            super.inProgress(progress, total, id)
                        }

                    })
        }
    }

    fun deleteMore(strategy: String) {
        if (!isInWallpaperPath(strategy)) return
        val total = preferenceUtils.totalNum.toInt()
        val strategyWallpaper = File("${wallpaperPath}${File.separator}${strategy}").listFiles()
        if (strategyWallpaper.size > total) {
            if (strategyWallpaper.size > 1) {
                // Sorting by lastModified in ascending order puts the oldest files first, so the
                // oldest are the ones deleted.
                strategyWallpaper.sortWith(Comparator { o, o2 -> o.lastModified().compareTo(o2.lastModified()) })
            }
            // With 12 files and a limit of 10, the two oldest files are removed.
            val strategyWallpaperOutSize = strategyWallpaper.size - total
            for(i in 0 until strategyWallpaperOutSize) {
                strategyWallpaper[i].delete()
            }
        }
    }
}
