// Stand-in for okhttputils' FileCallBack (see OkHttpUtils.kt): saves the body as destFileDir/destFileName.
package com.zhy.http.okhttp.callback

import com.zhy.http.okhttp.OkHttpUtils
import okhttp3.Call
import okhttp3.Response
import java.io.File

abstract class FileCallBack(private val destFileDir: String, private val destFileName: String) {

    abstract fun onResponse(response: File?, id: Int)

    abstract fun onError(call: Call?, e: Exception?, id: Int)

    // progress runs from 0 to 1
    open fun inProgress(progress: Float, total: Long, id: Int) {}

    fun saveFile(response: Response, id: Int): File {
        val body = response.body!!
        val total = body.contentLength()
        val file = File(destFileDir, destFileName)
        file.parentFile?.mkdirs()
        var sum = 0L
        OkHttpUtils.runOnMain { inProgress(0f, total, id) }
        body.byteStream().use { input ->
            file.outputStream().use { output ->
                val buffer = ByteArray(8192)
                var length = input.read(buffer)
                while (length != -1) {
                    output.write(buffer, 0, length)
                    sum += length
                    if (total > 0) {
                        val progress = sum.toFloat() / total
                        OkHttpUtils.runOnMain { inProgress(progress, total, id) }
                    }
                    length = input.read(buffer)
                }
            }
        }
        // With an unknown length (total of zero or below), no progress is posted per chunk, only
        // this final 1 with the byte count as total; okhttputils instead posts sum divided by
        // total for each chunk and sends no opening 0.
        if (total <= 0) OkHttpUtils.runOnMain { inProgress(1f, sum, id) }
        return file
    }
}
