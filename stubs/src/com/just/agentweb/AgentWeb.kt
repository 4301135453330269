// Stand-in for AgentWeb (com.just.agentweb), which no registry serves: only what AgentWebFragment and
// AndroidInterface use, done with a plain WebView. Indicator, security type and other-page ways have no effect.
package com.just.agentweb

import android.view.ViewGroup
import android.webkit.WebView
import androidx.fragment.app.Fragment

class AgentWeb private constructor(webView: WebView) {

    enum class SecurityType { STRICT_CHECK }

    class WebCreator(val webView: WebView)

    class JsInterfaceHolder(private val webView: WebView) {
        fun addJavaObject(name: String, obj: Any) = apply { webView.addJavascriptInterface(obj, name) }
    }

    class WebLifeCycle(private val webView: WebView) {
        fun onResume() = webView.onResume()

        fun onPause() = webView.onPause()

        fun onDestroy() = webView.destroy()
    }

    val webCreator = WebCreator(webView)
    val jsInterfaceHolder = JsInterfaceHolder(webView)
    val webLifeCycle = WebLifeCycle(webView)

    /**
     * Returns this same AgentWeb, unlike AgentWeb, whose ready() gives a separate pre-load object;
     * go() then loads the URL either way.
     */
    fun ready() = this

    fun go(url: String) = apply { webCreator.webView.loadUrl(url) }

    class AgentBuilder(private val fragment: Fragment) {
        private var parent: ViewGroup? = null
        private var index = -1
        private var layoutParams: ViewGroup.LayoutParams? = null
        private var chromeClient: WebChromeClient? = null
        private var errorLayout = 0

        fun setAgentWebParent(parent: ViewGroup, index: Int, layoutParams: ViewGroup.LayoutParams) = apply {
            this.parent = parent
            this.index = index
            this.layoutParams = layoutParams
        }

        fun useDefaultIndicator(color: Int, height: Int) = this

        fun setSecurityType(type: SecurityType) = this

        fun setWebChromeClient(client: WebChromeClient) = apply { chromeClient = client }

        /**
         * The clickId argument is ignored, so no view in the error layout reloads the page; in
         * AgentWeb, clicking that view reloads it.
         */
        fun setMainFrameErrorView(layout: Int, clickId: Int) = apply { errorLayout = layout }

        fun setOpenOtherPageWays(ways: DefaultWebClient.OpenOtherPageWays) = this

        fun createAgentWeb(): AgentWeb {
            val webView = WebView(fragment.requireContext())
            chromeClient?.let { webView.webChromeClient = it }
            webView.webViewClient = DefaultWebClient(errorLayout)
            parent!!.addView(webView, index, layoutParams)
            return AgentWeb(webView)
        }
    }

    companion object {
        @JvmStatic
        fun with(fragment: Fragment) = AgentBuilder(fragment)
    }
}
