/*
 * Robolectric tests that drive each wallpaper operation end to end, mostly through AutoService
 * started from the home screen. They run against a MockWebServer and real files in the app's
 * wallpaper directory. Because the work runs on its own thread, each check first polls with
 * idleUntil. The strategy helper builds two levels: a search page of preview links, then preview
 * pages that each hold one image.
 */
package com.belrevan.wallpaper

import android.app.WallpaperManager
import android.content.Context
import android.content.Intent
import com.belrevan.wallpaper.operate.CollectWallpaper
import com.belrevan.wallpaper.operate.UpdateWallpaper
import com.belrevan.wallpaper.services.AutoService
import com.belrevan.wallpaper.utils.Base64Utils
import com.belrevan.wallpaper.utils.PreferenceUtils
import com.belrevan.wallpaper.utils.StrategyConfig
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

// 等待后台线程完成，主线程回调在等待中执行
fun idleUntil(until: () -> Boolean) {
    // Gives up after ten seconds without failing, leaving the following assertions to report a
    // timeout.
    val end = System.currentTimeMillis() + 10000
    while (!until() && System.currentTimeMillis() < end) {
        ShadowLooper.idleMainLooper()
        Thread.sleep(20)
    }
}

@RunWith(RobolectricTestRunner::class)
class AutoServiceTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val preferenceUtils = PreferenceUtils(context)
    private val wallpaper = context.getExternalFilesDir("wallpaper")!!
    private val server = MockWebServer()

    @After
    fun tearDown() = server.shutdown()

    private fun run(intent: Intent, until: () -> Boolean) {
        Robolectric.buildService(AutoService::class.java, intent).create().startCommand(0, 1)
        idleUntil(until)
    }

    private fun image(name: String) = File(wallpaper, name).also {
        it.parentFile!!.mkdirs()
        // A 4x4 RGB PNG is tiny but still decodes, which ExchangeWallpaperSystem requires before
        // it sets anything.
        ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", it)
    }

    /**
     * max_page 3 with data page={page} puts a random page from 1 to 3 on the search request.
     * Preview hrefs feed the nested level, whose result reads the src of the wallpaper element.
     */
    private fun strategy(url: String) = """{"crawl": {"url": "$url", "method": "get", "max_page": 3,
        "data": {"page": "{page}"}, "headers": {"user-agent": "test"},
        "crawl": {"url": {"xpath": "//a[@class='preview']/@href"}, "method": "get",
        "result": {"url": {"xpath": "//*[@id='wallpaper']/@src"}}}}}"""

    @Test
    fun updateDownloadsEveryImageOfTheStrategy() {
        server.dispatcher = object : Dispatcher() {
            // The search page lists one absolute and one relative link, and each preview points to
            // its own image. Any other path returns text naming that path, so each saved file can
            // be matched to its URL.
            override fun dispatch(request: RecordedRequest) = when (val path = request.requestUrl!!.encodedPath) {
                "/search" -> MockResponse().setBody("""<a class="preview" href="/w/1">1</a><a class="preview" href="w/2">2</a>""")
                "/w/1", "/w/2" -> MockResponse().setBody("""<img id="wallpaper" src="/img${path.last()}.jpg">""")
                else -> MockResponse().setBody(Buffer().writeUtf8("image $path"))
            }
        }
        StrategyConfig(context).addStrategy("mock", "", strategy(server.url("/search").toString()))
        val dir = File(wallpaper, "mock")
        // Expected names are the Base64Utils encoding of each full image URL, placed in a folder
        // named after the strategy.
        val files = listOf("/img1.jpg", "/img2.jpg").map { File(dir, Base64Utils().base64Encode(server.url(it).toString())) }

        run(shadowOf(clickHome("update")).nextStartedService) { files.all { it.exists() } }
        files.forEachIndexed { i, file -> assertEquals("image /img${i + 1}.jpg", file.readText()) }
        val search = server.takeRequest()
        assertTrue(search.requestUrl!!.queryParameter("page")!!.toInt() in 1..3)
        assertEquals("test", search.getHeader("user-agent"))

        // 每个策略最多保留 total_num 张
        dir.deleteRecursively()
        preferenceUtils.setValue("total_num", "1")
        val temp = context.getExternalFilesDir("temp")!!
        // Ten requests means two full crawls of five each: search, two previews and two images. An
        // empty temp folder plus one remaining file shows the second run was cut down to total_num
        // 1.
        run(shadowOf(clickHome("update")).nextStartedService) { server.requestCount == 10 && temp.list()!!.isEmpty() && dir.list()?.size == 1 }
        // A short pause and a final idle let any late trimming finish, so the count is checked
        // once it has settled.
        Thread.sleep(300)
        ShadowLooper.idleMainLooper()
        assertEquals(1, dir.list()!!.size)
    }

    @Test
    fun updateKeepsAnImageWithALongUrl() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = when (request.requestUrl!!.encodedPath) {
                "/search" -> MockResponse().setBody("""<a class="preview" href="/w">1</a>""")
                "/w" -> MockResponse().setBody("""<img id="wallpaper" src="/${"a".repeat(200)}.jpg">""")
                else -> MockResponse().setBody("image")
            }
        }
        StrategyConfig(context).addStrategy("long", "", strategy(server.url("/search").toString()))
        val dir = File(wallpaper, "long")
        UpdateWallpaper(context).operate()
        idleUntil { dir.list()?.size == 1 }
        assertEquals("image", dir.listFiles()!!.single().readText())
    }

    @Test
    fun updateWithoutAnswerOrWithBadStrategyDownloadsNothing() {
        // Starting and then stopping the server leaves an address that refuses connections, so
        // every fetch ends in an IOException.
        server.start()
        StrategyConfig(context).addStrategy("dead", "", strategy(server.url("/search").toString()))
        server.shutdown()
        UpdateWallpaper(context).operate()
        // Removing dead leaves bad as the only strategy. Its truncated JSON then makes parsing
        // throw inside operate's try.
        StrategyConfig(context).removeStrategy(setOf("dead id=1"))
        StrategyConfig(context).addStrategy("bad", "", "{\"crawl\": ")
        UpdateWallpaper(context).operate()
        assertFalse(File(wallpaper, "dead").exists() || File(wallpaper, "bad").exists())
    }

    @Test
    fun exchangeSetsARandomDownloadedImage() {
        // Both images sit in one subfolder, and walk finds both, so the stored path must be one of
        // them.
        val files = listOf(image("s/a").path, image("s/b").path)
        val intent = Intent(context, AutoService::class.java).putExtra("operate", "ExchangeWallpaperSystem")
        // correct_wallpaper is written only after setBitmap, so waiting for it also waits for the
        // wallpaper.
        run(intent) { preferenceUtils.currentWallpaper != "" }
        assertTrue(preferenceUtils.currentWallpaper in files)
        assertNotNull(shadowOf(WallpaperManager.getInstance(context)).getBitmap(WallpaperManager.FLAG_SYSTEM))
    }

    @Test
    fun collectCopiesTheCurrentWallpaper() {
        val file = image("s/aHR0cDovL3gvMS5qcGc")
        preferenceUtils.setValue("correct_wallpaper", file.path)
        val collected = File(wallpaper, "collect/aHR0cDovL3gvMS5qcGc")
        run(shadowOf(clickHome("collect")).nextStartedService) { collected.exists() }
        assertArrayEquals(file.readBytes(), collected.readBytes())

        // 当前壁纸取自收藏目录时再次收藏，收藏不丢失
        preferenceUtils.setValue("correct_wallpaper", collected.path)
        // Source and target now share a canonical path, so the collected bytes must stay as they
        // were.
        CollectWallpaper(context).operate()
        assertArrayEquals(file.readBytes(), collected.readBytes())
    }

    @Test
    fun deleteRemovesTheCurrentWallpaper() {
        val file = image("s/a")
        preferenceUtils.setValue("correct_wallpaper", file.path)
        // The home delete entry starts a service, and the file named by correct_wallpaper is
        // expected to disappear.
        run(shadowOf(clickHome("delete")).nextStartedService) { !file.exists() }
        assertFalse(file.exists())
    }
}
