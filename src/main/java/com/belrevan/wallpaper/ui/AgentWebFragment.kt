/*
 * Shows a web page inside a fragment using AgentWeb. onViewCreated builds the browser into the
 * inflated root view, loads the stored URL, tunes WebView settings, handles the back key and
 * exposes a JavaScript bridge. The shared mAgentWeb is then driven by onResume, onPause and
 * onDestroyView, which all assume onViewCreated has already set it.
 */
package com.belrevan.wallpaper.ui

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.just.agentweb.AgentWeb
import com.just.agentweb.DefaultWebClient
import com.just.agentweb.WebChromeClient
import com.belrevan.wallpaper.R
import com.belrevan.wallpaper.utils.AndroidInterface

class AgentWebFragment() : Fragment() {
    // 网址放在 arguments 中，系统重建 Fragment 时仍可取回
    constructor(url: String) : this() {
        arguments = Bundle().apply { putString("url", url) }
    }

    /**
     * requireArguments throws if no Bundle was set; a missing key gives the text "null", because
     * Kotlin's toString on a null String returns that.
     */
    private val url get() = requireArguments().getString("url").toString()

    companion object {
        private const val TAG = "AgentWebFragment"
    }

    /**
     * Null until onViewCreated. The lifecycle overrides dereference it with !!, so they must not
     * run first.
     */
    var mAgentWeb: AgentWeb? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_agent_webview, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val mWebChromeClient = object : WebChromeClient() {
            // Returning true marks the message as handled, so page console output goes to Logcat
            // under TAG.
            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                Log.d(TAG, consoleMessage.message())
                return true
            }
        }

        // The cast requires the root view of fragment_agent_webview to be a LinearLayout, or a
        // ClassCastException is thrown. go(url) starts the first load before the settings below
        // are applied.
        mAgentWeb = AgentWeb.with(this)
            .setAgentWebParent(view as LinearLayout, -1, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
            .useDefaultIndicator(-1, 3)
            .setSecurityType(AgentWeb.SecurityType.STRICT_CHECK)
            .setWebChromeClient(mWebChromeClient)
            .setMainFrameErrorView(R.layout.agentweb_error_page, -1)
            .setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays.DISALLOW)
            .createAgentWeb()
            .ready()
            .go(url)

        mAgentWeb!!.webCreator.webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER)
        mAgentWeb!!.webCreator.webView.settings.cacheMode = WebSettings.LOAD_DEFAULT
        mAgentWeb!!.webCreator.webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)

        mAgentWeb!!.webCreator.webView.settings.useWideViewPort = true
        mAgentWeb!!.webCreator.webView.settings.loadsImagesAutomatically = true
        mAgentWeb!!.webCreator.webView.settings.setNeedInitialFocus(true)
        mAgentWeb!!.webCreator.webView.settings.loadWithOverviewMode = true
        mAgentWeb!!.webCreator.webView.settings.domStorageEnabled = true
        mAgentWeb!!.webCreator.webView.settings.builtInZoomControls = true
        mAgentWeb!!.webCreator.webView.settings.setSupportZoom(true)
        mAgentWeb!!.webCreator.webView.settings.allowFileAccess = true
        mAgentWeb!!.webCreator.webView.settings.javaScriptEnabled = true

        // Back key walks the page history first; with no history left the task goes to the background
        mAgentWeb!!.webCreator.webView.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                // Returning true consumes the key, so the activity does not also handle this back
                // press.
                if (keyCode == KeyEvent.KEYCODE_BACK && mAgentWeb!!.webCreator.webView.canGoBack()) {
                    mAgentWeb!!.webCreator.webView.goBack()
                    return@setOnKeyListener true
                }
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // The event is still reported unconsumed, because control falls through to
                    // false.
                    activity?.moveTaskToBack(true)
                }
            }
            // Key-up events and every other key are left for default handling.
            false
        }

        // Page scripts reach the bridge by the name "jsAgent"; this relies on javaScriptEnabled
        // being set above.
        mAgentWeb?.jsInterfaceHolder?.addJavaObject("jsAgent", AndroidInterface(mAgentWeb, activity as Context?))
    }

    override fun onResume() {
        mAgentWeb!!.webLifeCycle.onResume()
        super.onResume()
    }

    override fun onPause() {
        mAgentWeb!!.webLifeCycle.onPause()
        super.onPause()
    }

    override fun onDestroyView() {
        // The WebView is destroyed with the view, but mAgentWeb keeps the destroyed instance until
        // the next onViewCreated replaces it.
        mAgentWeb!!.webLifeCycle.onDestroy()
        super.onDestroyView()
    }
}
