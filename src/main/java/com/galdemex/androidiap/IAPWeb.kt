/*
 * Hosts an in-app store page in a WebView that is laid over the activity's content. init must run
 * before anything else: it inflates the layout and wires the page clients and the script bridge.
 * show attaches the view and either loads the store URL or tells the already loaded page to switch
 * product, and quit detaches it again. pageLoaded and curPageUrl are shared by show, reload and
 * the error handlers, which clear the flag and load a local error page. Purchase results and
 * refreshed data reach the page only while the view is attached.
 */
package com.galdemex.androidiap

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import org.json.JSONObject

class IAPWeb {
    private lateinit var webView: WebView
    private lateinit var loadingBar: ProgressBar
    private lateinit var rootView: View
    private lateinit var activity: Activity
    /**
     * Set when show issues the URL load; error handlers and reload clear it so the next show
     * reloads the URL instead of sending changePage.
     */
    private var pageLoaded = false
    private var curPageUrl = ""

    /**
     * Sets every lateinit field, so no other method may run before it; the view is inflated
     * without a parent so show can attach it later.
     */
    fun init(activity: Activity) {
        this.activity = activity
        rootView = activity.layoutInflater.inflate(R.layout.iap_web, null)
        webView = rootView.findViewById(R.id.kaleiap_web)
        loadingBar = rootView.findViewById(R.id.kaleiap_web_loading)
        webView.settings.javaScriptEnabled = true
        webView.settings.allowContentAccess = true

        webView.webViewClient = object : WebViewClient() {
            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                System.out.println("web page error ${error!!.description} ${error.errorCode}")
                // As with HTTP errors, a failed sub-resource leaves the store page in place.
                if (request?.isForMainFrame != true) return
                // Clearing the flag makes the next show load the store URL rather than send
                // changePage to the error page.
                pageLoaded = false
                activity.runOnUiThread { webView.loadUrl("file:///android_asset/iap_web_err.html") }
            }

            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?
            ) {
                System.out.println("http Error ${errorResponse!!.statusCode} ${request!!.url}")
                if (!request.isForMainFrame) return
                pageLoaded = false
                activity.runOnUiThread { webView.loadUrl("file:///android_asset/iap_web_err.html") }
            }

            // Links outside the store pages are opened in an external app
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                if (request == null || (request.url.host == "iap.example" || request.url.host == "dev.iap.example") && request.url.scheme == "https") {
                    return super.shouldOverrideUrlLoading(view, request)
                } else {
                    val intent = Intent(Intent.ACTION_VIEW, request.url)
                    view?.context?.startActivity(intent)
                    // Returning true stops the WebView from loading this URL itself.
                    return true
                }
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onJsAlert(
                view: WebView?,
                url: String?,
                message: String?,
                result: JsResult?
            ): Boolean {
                return super.onJsAlert(view, url, message, result)
            }

            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                // The bar shows at any progress below 100 and hides at exactly 100.
                if (newProgress == 100) {
                    loadingBar.visibility = View.GONE
                } else {
                    loadingBar.visibility = View.VISIBLE
                }
                System.out.println("webpage progress ${newProgress}")
            }

            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                System.out.println("webview console ${consoleMessage?.message()}")
                return super.onConsoleMessage(consoleMessage)
            }
        }
        // Page scripts reach the annotated methods of IAPWebClient through the global object
        // kaleIAPAndroid.
        webView.addJavascriptInterface(IAPWebClient(this), "kaleIAPAndroid")
        webView.settings.setCacheMode(WebSettings.LOAD_DEFAULT)
    }

    /**
     * Invokes callJS.<methodName> in the page with param as one JSON string literal, so quotes
     * inside param stay escaped; nothing is sent while the view is detached, and the script result
     * is ignored.
     */
    private fun callJS(methodName: String, param: String) {
        if (rootView.parent != null) {
            activity.runOnUiThread {
                webView.evaluateJavascript("javascript:callJS.${methodName}(${JSONObject.quote(param)})")
                {}
            }
        }
    }

    fun onPurchased(jsonData: String) {
        callJS("onPurchased", jsonData);
    }

    fun onPurchaseFailed() {
        // The page receives an empty string as the argument.
        callJS("onPurchaseFailed", "");
    }

    fun refreshData(jsonData: String) {
        callJS("refresh", jsonData);
    }

    fun show(pid: String, buyImmediately: Boolean, version: Int) {
        activity.runOnUiThread {
            if (rootView.parent != null) return@runOnUiThread
            activity.addContentView(
                rootView,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
            )
            if (!pageLoaded) {
                pageLoaded = true
                curPageUrl =
                    "https://iap.example/store/#${version}__${pid}${if (!buyImmediately) "" else "___1"}"
                webView.loadUrl(curPageUrl)
            } else {
                callJS("changePage", "${pid}${if (!buyImmediately) "" else "___1"}")
            }
        }
    }

    /**
     * Only detaches the view; the page stays loaded, so the next show uses changePage.
     */
    fun quit() {
        activity.runOnUiThread {
            if (rootView.parent != null) {
                (rootView.parent as ViewGroup).removeView(rootView)
            }
        }
    }

    /**
     * Reloads the last URL built by show; clearing the flag means the next show loads it again.
     */
    fun reload() {
        activity.runOnUiThread {
            pageLoaded = false
            webView.loadUrl(curPageUrl)
        }
    }
}
