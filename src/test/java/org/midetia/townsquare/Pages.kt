package org.midetia.townsquare

import android.app.Activity
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView
import java.io.ByteArrayOutputStream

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

/** Catches the bytes of the first [count] files written to MediaStore's Downloads collection
 *  (Robolectric has no media provider; its resolver numbers the inserted rows from 1). */
fun catchSavedFiles(count: Int) = List(count) { n ->
    ByteArrayOutputStream().also {
        shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerOutputStream(
            ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, n + 1L), it)
    }
}

/** The rows that [context] inserted, in order. */
fun savedValues(context: Context) = shadowOf(context.contentResolver).insertStatements.map { it.contentValues }
