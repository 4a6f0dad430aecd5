/*
 * Gives page scripts calls that either close or reload the store view or pass through to the
 * WebBridge singleton.
 */
package com.galdemex.androidiap

import android.webkit.JavascriptInterface

class IAPWebClient(private val web: IAPWeb) {
    @JavascriptInterface
    public fun quit() {
        web.quit()
    }

    @JavascriptInterface
    public fun reload() {
        web.reload()
    }

    @JavascriptInterface
    public fun loadProducts(): String {
        return WebBridge.getInstance().products
    }

    @JavascriptInterface
    public fun buy(productId: String) {
        WebBridge.getInstance().buy(productId)
    }

    @JavascriptInterface
    public fun logEvent(message: String) {
        WebBridge.getInstance().logEvent(message)
    }
}
