/*
 * Checks how MainActivity answers what a page asks of it: downloads of http, data: and blob: URLs,
 * file inputs, camera and microphone access, and geolocation. Each test launches the activity,
 * takes the download listener, client, chrome client or JavaScript bridge that it set on the
 * WebView, and calls it as the engine or page script would. Saved files are caught with the
 * Pages.kt resolver helpers, so the written bytes and the inserted MediaStore rows can be
 * compared, while toasts, started activities and permission prompts are read from Robolectric
 * shadows.
 */
package org.midetia.townsquare

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.WebViewProviderStub

@RunWith(RobolectricTestRunner::class)
class PageRequestsTest {

    /**
     * A getter, so each use reads the application of the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun httpDownloadIsQueuedWithCookiesAndUserAgent() {
        val activity = launch().get()
        val url = "https://mainsite.example/files/report.pdf"
        // The URL's cookie must be copied into the queued request, because DownloadManager fetches
        // outside the WebView's cookie store.
        CookieManager.getInstance().setCookie(url, "sid=abc")
        activity.webShadow.downloadListener.onDownloadStart(
            url, "TestAgent TownSquareApp/1.0", "attachment; filename=\"report.pdf\"", "application/pdf", 10)
        val manager = shadowOf(activity.getSystemService(DownloadManager::class.java))
        // Index 0 is the first and only request enqueued in this test.
        val request = shadowOf(manager.getRequest(0))
        assertEquals(Uri.parse(url), request.uri)
        // The title comes from the filename in Content-Disposition.
        assertEquals("report.pdf", request.title)
        val headers = request.requestHeaders.associate { it.first to it.second }
        assertEquals("sid=abc", headers["Cookie"])
        assertEquals("TestAgent TownSquareApp/1.0", headers["User-Agent"])
        assertEquals(activity.getString(R.string.download_started, "report.pdf"), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun dataDownloadsAreDecodedAndSaved() {
        val activity = launch().get()
        // Streams for rows 1 and 2, since two saves succeed here; the third attempt fails before
        // any insert.
        val files = catchSavedFiles(2)
        // data: downloads are written to MediaStore's Downloads collection, named from
        // Content-Disposition and typed from the mimetype.
        activity.webShadow.downloadListener.onDownloadStart(
            "data:text/plain;base64,aGVsbG8=", null, "attachment; filename=\"hello.txt\"", "text/plain", 5)
        assertEquals("hello", files[0].toString())
        val values = savedValues(activity).single()
        assertEquals("hello.txt", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        assertEquals("text/plain", values.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        assertEquals(activity.getString(R.string.download_saved, "hello.txt"), ShadowToast.getTextOfLatestToast())

        // A page link to a percent-encoded data: URL is saved too, not loaded.
        val client = activity.webShadow.webViewClient
        // A percent-encoded link, not base64, is decoded and saved as a second file, and the
        // client returns true so the WebView does not navigate to it.
        assertTrue(client.shouldOverrideUrlLoading(activity.web, request("data:text/csv,a%2Cb%0A1%2C2")))
        assertEquals("a,b\n1,2", files[1].toString())
        assertEquals("text/csv", savedValues(activity)[1].getAsString(MediaStore.MediaColumns.MIME_TYPE))

        // A one-character base64 payload cannot hold a whole byte, so no row is inserted and the
        // failure toast is shown.
        activity.webShadow.downloadListener.onDownloadStart("data:;base64,Q", null, null, null, 1)
        assertEquals(2, savedValues(activity).size)
        assertEquals(activity.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun blobDownloadSavesOnceWithTheArmedToken() {
        val activity = launch().get()
        // Only one file is expected from the three saveBase64 calls below.
        val bytes = catchSavedFiles(1).single()
        val listener = activity.webShadow.downloadListener
        val bridge = activity.webShadow.getJavascriptInterface("TownSquareDownloads") as BlobBridge
        // Reads the token that the last evaluated script passes first to saveBase64, the value
        // that script hands back to the bridge.
        fun tokenOfInjectedScript(): String =
            Regex("saveBase64\\(\\s*'([^']+)'").find(activity.webShadow.lastEvaluatedJavascript)!!.groupValues[1]

        // Each blob download injects script with a new token; only the latest is armed, so the
        // first becomes stale.
        listener.onDownloadStart("blob:https://mainsite.example/1", null, null, "text/plain", 2)
        val stale = tokenOfInjectedScript()
        listener.onDownloadStart("blob:https://mainsite.example/2", null, null, "text/plain", 2)
        val fresh = tokenOfInjectedScript()

        // A stale token is ignored, and nothing is inserted.
        bridge.saveBase64(stale, "data:text/plain;base64,aGk=", "text/plain", "notes.txt")
        assertTrue(savedValues(app).isEmpty())
        bridge.saveBase64(fresh, "data:text/plain;base64,aGk=", "text/plain", "notes.txt")
        assertEquals("hi", bytes.toString())
        assertEquals(activity.getString(R.string.download_saved, "notes.txt"), ShadowToast.getTextOfLatestToast())
        // The token is single-use: repeating the successful call inserts no second row.
        bridge.saveBase64(fresh, "data:text/plain;base64,aGk=", "text/plain", "notes.txt")
        assertEquals(1, savedValues(app).size)
    }

    @Test
    fun fileInputGetsThePickedUriOrNull() {
        // The chooser result is parsed through WebViewFactory, for which Robolectric has no
        // provider, so one that answers parseFileChooserResult is installed before launch.
        WebViewProviderStub.install()
        val activity = launch().get()
        val chrome = activity.webShadow.webChromeClient
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        val answers = mutableListOf<Array<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { answers.add(it) }
        val picked = Uri.parse("content://media/external/images/7")

        // true means the picker was started and the callback will be answered from the activity
        // result.
        assertTrue(chrome.onShowFileChooser(activity.web, callback, params))
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        // RESULT_OK with a data uri reaches the page's callback as a one-element array.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(picked))
        assertArrayEquals(arrayOf(picked), answers.single())

        // A cancelled pick still answers the callback, with null, as WebView expects each chooser
        // callback to be answered once.
        chrome.onShowFileChooser(activity.web, callback, params)
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null)
        assertNull(answers[1])

        // With activity checks on, no app can take the picker intent; the method returns false and
        // answers the callback with null at once.
        shadowOf(app).checkActivities(true)
        assertFalse(chrome.onShowFileChooser(activity.web, callback, params))
        assertEquals(3, answers.size)
        assertNull(answers[2])
    }

    /**
     * Records what the chrome client grants or denies; the origin is the hub home page.
     */
    private class PageRequest(private val wanted: Array<String>) : PermissionRequest() {
        var granted: Array<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse(Hub.HOME)
        override fun getResources() = wanted
        override fun grant(resources: Array<String>) { granted = resources }
        override fun deny() { denied = true }
    }

    @Test
    fun cameraAndMicrophoneRequestsFollowThePermissions() {
        val activity = launch().get()
        val chrome = activity.webShadow.webChromeClient
        val both = arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE)

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        // With both runtime permissions held, the page is granted exactly the resources it asked
        // for, with no prompt.
        val held = PageRequest(both).also(chrome::onPermissionRequest)
        assertArrayEquals(both, held.granted)
        val mixed = arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_MIDI_SYSEX)
        // Resources the app does not handle are left out of the grant: MIDI sysex is dropped and
        // only video capture, the first element, is granted.
        assertArrayEquals(mixed.copyOf(1), PageRequest(mixed).also(chrome::onPermissionRequest).granted)

        // With the microphone permission now missing and the camera still held, the next requests
        // prompt for RECORD_AUDIO only.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        // The user's answer, delivered the way the system delivers it; null is an interrupted
        // prompt, which the system answers with no results.
        fun answer(grant: Boolean?) {
            val asked = shadowOf(activity).lastRequestedPermission
            assertArrayEquals(arrayOf(Manifest.permission.RECORD_AUDIO), asked.requestedPermissions)
            val result = if (grant == null) null else Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                    intArrayOf(if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED))
            // Activity dispatches permission results under this key, so the answer reaches the
            // app's handler as a real prompt's would.
            shadowOf(activity).internalCallDispatchActivityResult(
                "@android:requestPermissions:", asked.requestCode, Activity.RESULT_OK, result)
        }
        // While the prompt is open the page request stays pending, neither granted nor denied.
        val refused = PageRequest(both).also(chrome::onPermissionRequest)
        assertTrue(!refused.denied && refused.granted == null)
        answer(grant = false)
        assertTrue(refused.denied && refused.granted == null)
        assertEquals(activity.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast())

        // After the user grants, camera and microphone are granted and protected media ID, which
        // the app does not handle, is left out.
        val asked = PageRequest(both + PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID).also(chrome::onPermissionRequest)
        answer(grant = true)
        assertArrayEquals(both, asked.granted)
        // An interrupted prompt, answered with no results, counts as a refusal.
        val interrupted = PageRequest(both).also(chrome::onPermissionRequest)
        answer(grant = null)
        assertTrue(interrupted.denied && interrupted.granted == null)

        // A request with no camera or microphone resource is denied at once, without a prompt.
        val other = PageRequest(arrayOf(PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID)).also(chrome::onPermissionRequest)
        assertTrue(other.denied)

        // Once the page cancels its request, a later answer is dropped and neither grant nor deny
        // is called on it.
        val cancelled = PageRequest(both).also(chrome::onPermissionRequest)
        chrome.onPermissionRequestCanceled(cancelled)
        answer(grant = true)
        assertTrue(!cancelled.denied && cancelled.granted == null)
    }

    @Test
    fun geolocationIsDeclined() {
        val activity = launch().get()
        var allowed: Boolean? = null
        activity.webShadow.webChromeClient.onGeolocationPermissionsShowPrompt(Hub.HOME) { _, allow, _ -> allowed = allow }
        // allowed starts as null, so comparing with false also proves the callback was called.
        assertEquals(false, allowed)
    }
}
