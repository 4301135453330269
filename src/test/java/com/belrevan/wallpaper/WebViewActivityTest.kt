/*
 * Robolectric tests for the pages that home entries open in WebViewActivity and for the
 * AndroidInterface those pages reach as jsAgent. The interface adds strategies, lists, deletes and
 * views downloaded files, and downloads a whole wallpaper library. open clicks an entry, starts
 * the activity from the resulting intent, checks the loaded url and returns the interface.
 * downloaded writes a small file under the encoded name of url.
 */
package com.belrevan.wallpaper

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.alibaba.fastjson.JSONObject
import com.belrevan.wallpaper.ui.AgentWebFragment
import com.belrevan.wallpaper.utils.AndroidInterface
import com.belrevan.wallpaper.utils.Base64Utils
import com.belrevan.wallpaper.utils.StrategyConfig
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class WebViewActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val wallpaper = context.getExternalFilesDir("wallpaper")!!
    private val url = "https://x/1.jpg"

    // 打开 Home 上的网页入口，返回网页中的 jsAgent
    private fun open(key: String): Pair<WebViewActivity, AndroidInterface> {
        val intent = shadowOf(clickHome(key)).nextStartedActivity
        val activity = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.web_view) as AgentWebFragment
        val webView = shadowOf(fragment.mAgentWeb!!.webCreator.webView)
        assertEquals(intent.getStringExtra("url"), webView.lastLoadedUrl)
        // jsAgent is the name under which the interface is exposed to the page's JavaScript.
        return activity to webView.getJavascriptInterface("jsAgent") as AndroidInterface
    }

    private fun downloaded(dir: String) = File(wallpaper, dir).also { it.mkdirs() }.let {
        File(it, Base64Utils().base64Encode(url)).apply { writeText("1") }
    }

    @Test
    fun homeEntriesOpenTheirPages() {
        val pages = mapOf("wallpaper_share" to "share", "wallpaper_online" to "wallpaperLib",
            "wallpaper_offline" to "localManager", "strategy_add" to "strategy")
        for ((key, page) in pages) {
            val (activity, _) = open(key)
            assertEquals("https://wallpaper.example/wallpaper/#/pages/$page/index", activity.intent.getStringExtra("url"))
            // Back is expected to start MainActivity rather than simply finish.
            activity.onBackPressed()
            assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun pageSurvivesRotationAndBackKeepsTheAppRunning() {
        val intent = shadowOf(clickHome("wallpaper_share")).nextStartedActivity
        // recreate rebuilds the activity as a rotation would. The fragment found afterwards must
        // still have loaded the same url.
        val controller = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().recreate()
        val fragment = controller.get().supportFragmentManager.findFragmentById(R.id.web_view) as AgentWebFragment
        assertEquals(intent.getStringExtra("url"), shadowOf(fragment.mAgentWeb!!.webCreator.webView).lastLoadedUrl)
        controller.get().onBackPressed()
        // Even after back and destroy, the activity is expected to have started MainActivity.
        controller.destroy()
        assertEquals(MainActivity::class.java.name, shadowOf(controller.get()).nextStartedActivity.component!!.className)
    }

    @Test
    fun addStrategyInsertsOrUpdates() {
        val js = open("strategy_add").second
        // An id of 0 inserts a new strategy, which gets id 1 and a toast with its name. The known
        // id 1 then replaces that strategy's JSON, and the unused id 5 is inserted under that id.
        js.addStrategy("0", "a", "", "{}")
        assertEquals("新增:a", ShadowToast.getTextOfLatestToast())
        js.addStrategy("1", "a", "", "{\"v\": 2}")
        js.addStrategy("5", "b", "", "{}")
        val config = StrategyConfig(context)
        assertArrayEquals(arrayOf("a id=1", "b id=5"), config.getStrategyEntries())
        // With only a selected, the random choice must return a, so its replaced JSON can be
        // checked.
        assertEquals("{\"v\": 2}", config.getRandomStrategy(setOf("a id=1"))["strategy"])
    }

    @Test
    fun fileManagerListsOnlyTheWallpaperFolder() {
        val js = open("wallpaper_offline").second
        val file = downloaded("s")
        val root = JSONObject.parseObject(js.getFileManager(""))
        // An empty path lists the wallpaper root, where each subfolder appears under dir keyed by
        // name with its full path.
        assertEquals(file.parent, root.getJSONObject("dir").getString("s"))

        val dir = JSONObject.parseObject(js.getFileManager(file.parent!!)).getJSONArray("file").getJSONObject(0)
        // Each file in a folder listing carries its path and the url recovered from its encoded
        // name.
        assertEquals(url, dir.getString("url"))
        assertEquals(file.path, dir.getString("path"))

        // A path that climbs out of the wallpaper folder yields an empty listing instead of the
        // outside contents.
        assertEquals("{\"file\":[],\"dir\":{}}", js.getFileManager(File(wallpaper, "s/../..").path))
    }

    @Test
    fun deleteItemStaysInsideTheWallpaperFolder() {
        val js = open("wallpaper_offline").second
        val outside = File(wallpaper.parentFile, "keep").apply { writeText("k") }
        // A file beside the wallpaper folder, not inside it, must survive deleteItem.
        js.deleteItem(outside.path)
        assertTrue(outside.exists())

        val file = downloaded("s")
        js.deleteItem(file.path)
        assertFalse(file.exists())
        val nested = downloaded("t/u")
        // Deleting a folder removes it together with its nested files.
        js.deleteItem(File(wallpaper, "t").path)
        assertFalse(nested.exists() || File(wallpaper, "t").exists())
    }

    @Test
    fun viewItemOpensAChooserForTheFileUri() {
        val js = open("wallpaper_offline").second
        val file = downloaded("s")
        js.viewItem(file.path)
        val chooser = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val view = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("content://com.belrevan.wallpaper.mine.fileProvider/wallpaper/s/${Uri.encode(file.name)}", view.data.toString())
        assertEquals("image/*", view.type)
    }

    @Test
    fun addWallpaperLibDownloadsEveryImage() {
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            // Each body names its request path, so every saved file can be matched to its URL.
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody("image ${request.path}")
        }
        val urls = listOf("/1.jpg", "/2.jpg").map { server.url(it).toString() }
        val js = open("wallpaper_online").second
        // The library JSON gives the folder name and the image list. Files are saved under lib
        // with encoded URL names.
        js.addWallpaperLib("{\"name\": \"lib\", \"image_list\": ${JSONObject.toJSONString(urls)}}")
        val files = urls.map { File(wallpaper, "lib/" + Base64Utils().base64Encode(it)) }
        idleUntil { files.all { it.exists() } }
        assertEquals(listOf("image /1.jpg", "image /2.jpg"), files.map { it.readText() })
        server.shutdown()
    }
}
