// Stand-in for AgentWeb's DefaultWebClient (see AgentWeb.kt): shows the error layout in place of a main frame that fails to load.
package com.just.agentweb

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

class DefaultWebClient(private val errorLayout: Int) : WebViewClient() {

    enum class OpenOtherPageWays { DISALLOW }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        if (!request.isForMainFrame || errorLayout == 0) return
        val parent = view.parent as ViewGroup
        parent.addView(LayoutInflater.from(view.context).inflate(errorLayout, parent, false), parent.indexOfChild(view))
        view.visibility = View.GONE
    }
}
