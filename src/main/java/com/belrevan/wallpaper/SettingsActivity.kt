/*
 * Hosts the settings screen, which shows a SettingsFragment, and keeps a private "strategy"
 * preferences file. On first use it writes one default strategy there: a JSON text describing a
 * paged search request, its query data and headers, and XPath rules for pulling result links and
 * image URLs. Whenever the activity comes back from being stopped, it replaces itself with a fresh
 * instance.
 */
package com.belrevan.wallpaper

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.edit
import com.belrevan.wallpaper.ui.SettingsFragment

class SettingsActivity : AppCompatActivity() {
    companion object { private const val TAG = "SettingsActivity" }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings_activity)
        // Seed a default strategy when none is stored yet
        val strategy = getSharedPreferences("strategy", Context.MODE_PRIVATE)
        // Checks whether the file holds any key at all, not this particular key, so the default is
        // skipped once any strategy exists.
        if (strategy.all.isEmpty()) {
            strategy.edit {
                // Stored as raw JSON text; nothing here parses or checks it, so a syntax error in
                // this literal is saved as is.
                putString("wallhaven-portrait-1080p", "{\n" +
                        "  \"crawl\": {\n" +
                        "    \"crawl\": {\n" +
                        "      \"method\": \"get\",\n" +
                        "      \"result\": {\n" +
                        "        \"url\": {\n" +
                        "          \"xpath\": \"//*[@id='wallpaper']/@src\"\n" +
                        "        }\n" +
                        "      },\n" +
                        "      \"url\": {\n" +
                        "        \"xpath\": \"//a[@class='preview']/@href\"\n" +
                        "      }\n" +
                        "    },\n" +
                        "    \"data\": {\n" +
                        "      \"atleast\": \"1080x1920\",\n" +
                        "      \"ratios\": \"portrait\",\n" +
                        "      \"categories\": \"111\",\n" +
                        "      \"page\": \"{page}\",\n" +
                        "      \"order\": \"desc\", \n" +
                        "      \"purity\": \"110\",\n" +
                        "      \"sorting\": \"random\"\n" +
                        "    },\n" +
                        "    \"headers\": {\n" +
                        "      \"accept-language\": \"zh-CN,zh;q=0.9\",\n" +
                        "      \"user-agent\": \"Mozilla/5.0 (Linux; Android 6.0; Nexus 5 Build/MRA58N) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/83.0.4103.106 Mobile Safari/537.36\"\n" +
                        "    },\n" +
                        "    \"max_page\": 10,\n" +
                        "    \"method\": \"get\",\n" +
                        "    \"url\": \"https://wallhaven.cc/search\"\n" +
                        "  }\n" +
                        "}")
            }
        }
        // savedInstanceState is not checked, so each onCreate, including after rotation, swaps in
        // a new fragment.
        supportFragmentManager.beginTransaction().replace(R.id.settings, SettingsFragment()).commit()
    }

    override fun onRestart() {
        super.onRestart()
        // A new instance starts and this one finishes, so the screen is rebuilt through onCreate
        // with a fade transition.
        startActivity(Intent(this, SettingsActivity::class.java))
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        finish()
    }
}
