package org.midetia.townsquare

import android.app.DownloadManager
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.webkit.CookieManager
import java.io.File
import java.io.FileOutputStream

/**
 * Download support for WebViews.
 *
 * Responses are written to public Downloads via MediaStore (scoped storage,
 * API 29+) with a plain-File fallback on older versions.
 *
 * `blob:` URLs can't be fetched from native code at all — they only exist inside
 * the JS session that created them — so we instead inject JavaScript that reads
 * the blob back via FileReader (handing us a base64 `data:` URL) and forwards it
 * to [org.midetia.townsquare.BlobBridge], then [saveDataUrl] writes it
 * through the same MediaStore path as an ordinary download.
 */
internal object Downloads {

    /** Writes bytes to the public Downloads collection. Returns false on failure. */
    fun save(context: Context, bytes: ByteArray, mime: String?, filename: String): Boolean =
        try {
            // MediaStore.Downloads exists only from API 29 (Q).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                saveViaMediaStore(context, bytes, mime, filename)
            } else {
                saveViaPublicDir(bytes, filename)
            }
        } catch (_: Exception) {
            // Any exception becomes false, including storage permission errors and write failures.
            false
        }

    private fun saveViaMediaStore(context: Context, bytes: ByteArray, mime: String?, filename: String): Boolean {
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
            if (!mime.isNullOrBlank()) put(MediaStore.MediaColumns.MIME_TYPE, mime)
            // While IS_PENDING is 1, other apps don't see the entry until the bytes are written.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: return false
        // A null output stream or a write that throws counts as a failed write.
        val ok = runCatching { resolver.openOutputStream(uri)?.use { it.write(bytes) } != null }.getOrDefault(false)
        // Clear the pending flag either way so a failed write isn't left half-visible.
        resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
        // Removes the entry that was inserted but not written.
        if (!ok) resolver.delete(uri, null, null)
        return ok
    }

    private fun saveViaPublicDir(bytes: ByteArray, filename: String): Boolean {
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        if (!dir.exists() && !dir.mkdirs()) return false
        val file = uniqueFile(dir, filename)
        FileOutputStream(file).use { it.write(bytes) }
        return true
    }

    /** Appends "-n" before the extension rather than overwriting an existing file. */
    private fun uniqueFile(dir: File, name: String): File {
        var candidate = File(dir, name)
        if (!candidate.exists()) return candidate
        // Examples: "a.tar.gz" gives "a.tar-2.gz". "README" has no dot, so the whole name is the
        // base and the result is "README-2". ".bashrc" gives "-2.bashrc".
        val base = name.substringBeforeLast('.')
        val ext = name.substringAfterLast('.', "")
        var n = 2
        while (candidate.exists()) {
            candidate = File(dir, if (ext.isEmpty()) "$base-$n" else "$base-$n.$ext")
            n++
        }
        return candidate
    }

    /**
     * HTTP(S) downloads via the system DownloadManager, so large files keep
     * progress notifications and survive the activity going to the background.
     */
    fun enqueue(
        context: Context,
        url: String,
        userAgent: String?,
        contentDisposition: String?,
        mime: String?,
        filename: String,
    ): Boolean = try {
        // getSystemService may return null. That makes dm?.enqueue null and the result false.
        val dm = context.getSystemService(DownloadManager::class.java)
        val request = DownloadManager.Request(Uri.parse(url)).apply {
            if (!mime.isNullOrBlank()) setMimeType(mime)
            // Session cookies are forwarded so authenticated downloads work.
            CookieManager.getInstance().getCookie(url)?.let { addRequestHeader("Cookie", it) }
            if (!userAgent.isNullOrBlank()) addRequestHeader("User-Agent", userAgent)
            if (!contentDisposition.isNullOrBlank()) addRequestHeader("Content-Disposition", contentDisposition)
            setTitle(filename)
            setDescription(context.getString(R.string.app_name))
            setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            // This can throw if the Downloads directory is unavailable. The catch below turns that
            // into false.
            setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)
        }
        dm?.enqueue(request) != null
    } catch (_: Exception) {
        false
    }

    /**
     * Decodes and saves a `data:` URL (with or without `;base64`). Returns false if
     * the URI isn't a data URL, can't be decoded, or can't be saved.
     */
    fun saveDataUrl(context: Context, url: String, filename: String, fallbackMime: String? = null): Boolean {
        if (!url.startsWith("data:")) return false
        val comma = url.indexOf(',')
        if (comma < 0) return false
        // Example: "data:text/plain;charset=utf-8,hi" has the header "text/plain;charset=utf-8".
        // Parameters are dropped, so mime is "text/plain". "data:,hi" has an empty header and uses
        // fallbackMime.
        val header = url.substring(5, comma) // strip "data:"
        val isBase64 = header.endsWith(";base64")
        val mime = header.removeSuffix(";base64").substringBefore(';')
            .ifBlank { fallbackMime?.takeIf { it.isNotBlank() } }
        val data = url.substring(comma + 1)
        val bytes = try {
            // Base64.decode throws IllegalArgumentException on malformed input, which makes this
            // return false.
            if (isBase64) Base64.decode(data, Base64.DEFAULT)
            else Uri.decode(data).toByteArray(Charsets.UTF_8)
        } catch (_: IllegalArgumentException) {
            return false
        }
        return save(context, bytes, mime, filename)
    }

    /**
     * JavaScript (evaluated in the page's session) that fetches a `blob:` URL via
     * XHR -> Blob -> FileReader (data: URL) and forwards it to
     * [BlobBridge.saveBase64].
     */
    fun blobFetchScript(token: String, url: String, filename: String): String {
        // Calls the object exposed to the page as TownSquareDownloads. Its argument order must
        // match saveBase64(token, dataUrl, mime, filename). The token, url and filename go inside
        // single-quoted JS strings, which is why they are escaped.
        return """
            (function () {
              var xhr = new XMLHttpRequest();
              xhr.open('GET', '${escapeForJs(url)}', true);
              xhr.responseType = 'blob';
              xhr.onload = function () {
                if (this.status !== 200 && this.status !== 0) { return; }
                var blob = this.response;
                var reader = new FileReader();
                reader.onloadend = function () {
                  TownSquareDownloads.saveBase64(
                    '${escapeForJs(token)}', reader.result, blob.type || '', '${escapeForJs(filename)}');
                };
                reader.readAsDataURL(blob);
              };
              xhr.send();
            })();
        """.trimIndent()
    }

    /** Minimal escaping so an interpolated value can't break out of the JS string. */
    private fun escapeForJs(value: String): String =
        value.replace("\\", "\\\\").replace("'", "\\'")
}
