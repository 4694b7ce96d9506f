package org.midetia.townsquare

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView

/** Helpers for tests that drive MainActivity the way a page does. */

@Suppress("UNCHECKED_CAST")
fun launch(intent: Intent = Launch.launcherIntent()) = Launch.start(intent) as ActivityController<MainActivity>

fun viewIntent(link: String) = Intent(Intent.ACTION_VIEW, Uri.parse(link))

fun Activity.find(id: Int): View = findViewById<View>(id)!!

val Activity.web: WebView get() = find(R.id.web) as WebView

val Activity.webShadow: ShadowWebView get() = shadowOf(web)

/** A navigation or resource request as the WebView engine hands it to the client. */
fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
