// Stand-in for the pieces of the system WebView that Robolectric's host lacks: an installed
// WebView package for the bridge's version check, a ServiceWorkerController, and a record of every
// script the bridge runs in the page, where its replies and events arrive.
package com.cymeto.pos.standin

import android.content.pm.PackageInfo
import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class ShadowBridgeWebView : ShadowWebView() {
    companion object {
        /** Every script evaluated in any WebView, in order. */
        val scripts: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

        fun install() {
            scripts.clear()
            setCurrentWebViewPackage(
                PackageInfo().apply {
                    packageName = "com.google.android.webview"
                    versionName = "120.0.6099.230"
                }
            )
        }
    }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        super.evaluateJavascript(script, callback)
    }
}

@Implements(ServiceWorkerController::class)
class ShadowServiceWorkerControllerHost {
    companion object {
        /**
         * Unlike the platform controller, this one throws on getServiceWorkerWebSettings and drops
         * the client it is given, so no service-worker request ever reaches a client.
         */
        private val controller = object : ServiceWorkerController() {
            override fun getServiceWorkerWebSettings(): ServiceWorkerWebSettings =
                throw UnsupportedOperationException("the bridge sets only the client")
            override fun setServiceWorkerClient(client: ServiceWorkerClient?) {}
        }

        @JvmStatic
        @Implementation
        fun getInstance(): ServiceWorkerController = controller
    }
}
