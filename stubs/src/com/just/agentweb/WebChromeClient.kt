// Stand-in for AgentWeb's WebChromeClient (see AgentWeb.kt).
package com.just.agentweb

open class WebChromeClient : android.webkit.WebChromeClient()
