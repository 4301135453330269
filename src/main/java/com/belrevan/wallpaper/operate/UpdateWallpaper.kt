/*
 * Crawls the pages of one randomly chosen strategy and passes every image address it finds to
 * DownloadUtils under the strategy's name. crawl walks the nested levels of the strategy JSON and
 * hands each fetched page to the next level. fetch builds each request, and select turns xpath
 * matches into absolute addresses.
 */
package com.belrevan.wallpaper.operate

import android.content.Context
import android.util.Log
import com.alibaba.fastjson.JSONObject
import com.belrevan.wallpaper.utils.DownloadUtils
import com.belrevan.wallpaper.utils.PreferenceUtils
import com.belrevan.wallpaper.utils.StrategyConfig
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import us.codecraft.xsoup.Xsoup
import java.io.IOException

/**
 * Operate crawl a random strategy and download its wallpapers
 */
class UpdateWallpaper(private val context: Context) {
    companion object {
        private const val TAG = "UpdateWallpaper"
    }

    private val preferenceUtils: PreferenceUtils = PreferenceUtils(context)
    private val client = OkHttpClient()

    fun operate() {
        val strategy = StrategyConfig(context).getRandomStrategy(preferenceUtils.strategy!!)
        // A strategy map without a name stops here, before anything is fetched.
        val name = strategy["name"] ?: return
        val downloadUtils = DownloadUtils(context)
        try {
            val crawl = JSONObject.parseObject(strategy["strategy"]).getJSONObject("crawl")
            crawl(crawl, null) { downloadUtils.downloadImage(it, name) }
        } catch (e: Exception) {
            // Any failure outside fetch, such as truncated strategy JSON, is logged here and ends
            // the whole update.
            Log.e(TAG, e.toString())
        }
    }

    // 逐层爬取：url 为地址，或父页面上的 xpath；有 crawl 则继续下一层，有 result 则取图片地址
    private fun crawl(level: JSONObject, parent: Document?, download: (String) -> Unit) {
        val url = level["url"]
        // Only nested levels may give url as an xpath object, because operate calls the top level
        // with a null parent. A plain url is fetched as written.
        val urls = if (url is JSONObject) select(parent!!, url.getString("xpath")) else listOf(url.toString())
        for (u in urls) {
            // A page that fails with an IOException is skipped, so the remaining urls of the level
            // are still tried.
            val page = fetch(u, level) ?: continue
            level.getJSONObject("crawl")?.let { crawl(it, page, download) }
            level.getJSONObject("result")?.getJSONObject("url")?.let {
                select(page, it.getString("xpath")).forEach(download)
            }
        }
    }

    // xpath 选出的链接按页面地址补全
    private fun select(page: Document, xpath: String): List<String> {
        val base = page.location().toHttpUrl()
        // Matches resolve against the page address, so the relative w/2 on /search gives /w/2.
        // Values that cannot form an http or https URL are dropped.
        return Xsoup.compile(xpath).evaluate(page).list().mapNotNull { base.resolve(it)?.toString() }
    }

    private fun fetch(url: String, level: JSONObject): Document? {
        // Picks a random page in 1..max_page, so max_page 3 gives 1, 2 or 3. A missing max_page
        // reads as 0 and is raised to 1. Every {page} in the data values is then replaced by that
        // number.
        val page = (1..level.getIntValue("max_page").coerceAtLeast(1)).random().toString()
        val data = level.getJSONObject("data")?.mapValues { it.value.toString().replace("{page}", page) } ?: emptyMap()
        val builder = Request.Builder()
        level.getJSONObject("headers")?.forEach { builder.header(it.key, it.value.toString()) }
        // Any other method, including a missing one, sends data as query parameters on a GET.
        if (level.getString("method").equals("post", true)) {
            val form = FormBody.Builder()
            data.forEach { form.add(it.key, it.value) }
            builder.url(url).post(form.build())
        } else {
            val httpUrl = url.toHttpUrl().newBuilder()
            data.forEach { httpUrl.addQueryParameter(it.key, it.value) }
            builder.url(httpUrl.build())
        }
        return try {
            client.newCall(builder.build()).execute().use {
                // The final request URL, after any redirects, becomes the document location that
                // select resolves against.
                Jsoup.parse(it.body!!.string(), it.request.url.toString())
            }
        } catch (e: IOException) {
            Log.e(TAG, e.toString())
            null
        }
    }
}
