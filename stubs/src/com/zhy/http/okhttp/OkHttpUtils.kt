// Stand-in for okhttputils (com.zhy.http.okhttp), which no registry serves: only what DownloadUtils calls.
// It downloads through okhttp and calls back on the main thread, as okhttputils does.
package com.zhy.http.okhttp

import android.os.Handler
import android.os.Looper
import com.zhy.http.okhttp.callback.FileCallBack
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

object OkHttpUtils {
    val client = OkHttpClient()
    private val handler = Handler(Looper.getMainLooper())

    fun get() = GetBuilder()

    fun runOnMain(block: () -> Unit) {
        handler.post(block)
    }

    class GetBuilder {
        private var url = ""

        fun url(url: String) = apply { this.url = url }

        fun build() = RequestCall(Request.Builder().url(url).build())
    }

    /**
     * The id is always 0 here because GetBuilder has no id(), so every callback receives 0; in
     * okhttputils the builder's id() sets it.
     */
    class RequestCall(private val request: Request, private val id: Int = 0) {
        fun execute(callback: FileCallBack) {
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    runOnMain { callback.onError(call, e, id) }
                }

                override fun onResponse(call: Call, response: Response) {
                    try {
                        if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                        val file = callback.saveFile(response, id)
                        runOnMain { callback.onResponse(file, id) }
                    } catch (e: Exception) {
                        runOnMain { callback.onError(call, e, id) }
                    } finally {
                        response.close()
                    }
                }
            })
        }
    }
}
