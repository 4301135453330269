/*
 * Shows an AgentWebFragment for the "url" extra. Back, by key or callback, closes this activity
 * and opens MainActivity.
 */
package com.belrevan.wallpaper

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import androidx.appcompat.app.AppCompatActivity
import com.belrevan.wallpaper.ui.AgentWebFragment

class WebViewActivity : AppCompatActivity() {
    companion object {
        private const val TAG = "WebViewActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.v(TAG, "onCreate")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)

        val target = intent.extras?.getString("url")
        // If the extra is missing, target is null and the fragment receives the string "null".
        val mWebViewFragment = AgentWebFragment(target.toString())
        // replace drops any fragment already in the container, such as one restored after
        // recreation.
        supportFragmentManager.beginTransaction().replace(R.id.web_view, mWebViewFragment).commit()

    }

    override fun onBackPressed() {
        finish()
        startActivity(Intent(this, MainActivity::class.java))
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back keys go through onBackPressed, and returning false reports the key as not handled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed()
            return false
        }
        return super.onKeyDown(keyCode, event)
    }
}
