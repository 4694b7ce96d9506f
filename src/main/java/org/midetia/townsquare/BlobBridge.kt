package org.midetia.townsquare

import android.content.Context
import android.webkit.JavascriptInterface
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference

/**
 * Receives a blob: download from JS (see [Downloads.blobFetchScript]), which reads
 * the blob back in the session that created it and hands it over as a base64
 * data: URL. Re-armed per download so each prompt gets a fresh single-use token.
 */
internal class BlobBridge(
    private val context: Context,
    private val onResult: (saved: Boolean, filename: String) -> Unit,
) {
    /**
     * Holds the only token currently accepted. Null means no download is pending.
     */
    private val armed = AtomicReference<String?>(null)

    /**
     * Re-arming replaces the previous token, so a call from an earlier script is rejected.
     */
    fun arm(): String = UUID.randomUUID().toString().also { armed.set(it) }

    /**
     * JavaScript interface methods run on a WebView background thread, so onResult is invoked
     * there, not on the main thread.
     */
    @JavascriptInterface
    fun saveBase64(token: String, dataUrl: String, mime: String, filename: String) {
        // The atomic compare-and-clear, by value since the token comes back from JavaScript as a
        // new String, means that of two calls with the same token, only one saves.
        if (armed.getAndUpdate { if (it == token) null else it } != token) return // stale or forged call; single-use
        val saved = Downloads.saveDataUrl(context, dataUrl, filename, mime)
        onResult(saved, filename)
    }
}
