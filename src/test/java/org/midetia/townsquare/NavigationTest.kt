/*
 * Drives MainActivity through Robolectric, launching it with the Pages.kt helpers and then calling
 * its WebViewClient, WebChromeClient, views and back dispatcher the way the WebView engine or the
 * user would. Each test reads the outcome back from the ShadowWebView (last loaded URL, reload
 * count, history, lifecycle flags), from the shadow application's queue of started activities, or
 * from the latest toast. The application shadow's checkActivities switch sets whether
 * startActivity needs an app that resolves the intent, so tests flip it to reach either the
 * sent-intent path or the no-app path.
 */
package org.midetia.townsquare

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.webkit.WebResourceError
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class NavigationTest {

    /**
     * A host-lookup failure, as the engine reports when a name cannot be resolved; tests pass it
     * to onReceivedError to raise the offline screen.
     */
    private val offlineError = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    }

    /**
     * Pops the next intent passed to startActivity, or null when none is queued; each call
     * consumes one.
     */
    private fun nextStarted(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    @Test
    fun launcherStartLoadsHomeInConfiguredWebView() {
        // The default launch uses the LAUNCHER intent, so the first load must be the home page.
        val controller = launch()
        val shadow = controller.get().webShadow
        assertEquals(Hub.HOME, shadow.lastLoadedUrl)
        val settings = controller.get().web.settings
        assertTrue(settings.javaScriptEnabled && settings.domStorageEnabled)
        // Only the ending is asserted, because this test does not set the start of the string.
        assertTrue(settings.userAgentString.endsWith(" TownSquareApp/1.0"))
        assertTrue(shadow.getJavascriptInterface("TownSquareDownloads") is BlobBridge)
        assertNotNull(shadow.webViewClient)
        assertNotNull(shadow.webChromeClient)
        assertNotNull(shadow.downloadListener)
        // Pause, resume and destroy must each be forwarded to the WebView, which the shadow
        // records as flags.
        controller.pause()
        assertTrue(shadow.wasOnPauseCalled())
        controller.resume().destroy()
        assertTrue(shadow.wasOnResumeCalled() && shadow.wasDestroyCalled())
    }

    @Test
    fun deepLinksOpenTheRoutedHubPage() {
        // A cold start with a deep link loads the routed path instead of home; the later links
        // reach the same activity through onNewIntent.
        val controller = launch(viewIntent("townsquare://open?path=/events/"))
        val shadow = controller.get().webShadow
        assertEquals(Hub.urlFor("/events/"), shadow.lastLoadedUrl)
        controller.newIntent(viewIntent("townsquare://weather/"))
        assertEquals("https://mainsite.example/weather/", shadow.lastLoadedUrl)
        // AppRouter routes only townsquare links, so an https link delivered by onNewIntent leaves
        // the current page as it was.
        controller.newIntent(viewIntent("https://elsewhere.example/news/"))
        assertEquals("https://mainsite.example/weather/", shadow.lastLoadedUrl)
    }

    @Test
    fun linksRouteByHost() {
        // With activity checks off, startActivity succeeds without a matching app, so outgoing
        // intents land in the started-activity queue for nextStarted.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false)
        val activity = launch().get()
        val client = activity.webShadow.webViewClient
        // Returning false lets the WebView load the URL itself; that holds for both hub hosts and
        // for a sub-frame request to any host.
        assertFalse(client.shouldOverrideUrlLoading(activity.web, request("https://mainsite.example/a/")))
        assertFalse(client.shouldOverrideUrlLoading(activity.web, request("https://news.relaysite.example/")))
        assertFalse(client.shouldOverrideUrlLoading(activity.web, request("https://cdn.example/x.js", mainFrame = false)))
        // Other hosts and non-http schemes go to the system as ACTION_VIEW carrying the exact
        // link, and the client returns true so the WebView does not navigate.
        for (link in listOf("https://elsewhere.example/", "mailto:desk@mainsite.example")) {
            assertTrue(client.shouldOverrideUrlLoading(activity.web, request(link)))
            val sent = nextStarted()!!
            assertEquals(Intent.ACTION_VIEW, sent.action)
            assertEquals(link, sent.dataString)
        }
        // With checks on, no app takes tel:, so startActivity fails; the client must still return
        // true and tell the user with a toast rather than throw.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(activity.web, request("tel:+15550100")))
        assertEquals(activity.getString(R.string.no_app_for_link), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun offlineScreenShowsOnMainFrameErrorsAndOffersRetryAndBackup() {
        val activity = launch().get()
        val client = activity.webShadow.webViewClient
        val offline = activity.find(R.id.offline)
        // Sub-frame failures, such as a broken image, must not cover the page.
        client.onReceivedError(activity.web, request("https://mainsite.example/x.png", mainFrame = false), offlineError)
        assertFalse(offline.isShown)
        client.onReceivedError(activity.web, request(Hub.HOME), offlineError)
        // The engine reports the error before onPageFinished, so the offline screen must stay up
        // through the finish of the failed load.
        client.onPageFinished(activity.web, Hub.HOME)
        assertTrue(offline.isShown)

        // Retry after a hub failure calls reload rather than loading a URL, and hides the offline
        // screen.
        activity.find(R.id.retry).performClick()
        assertEquals(1, activity.webShadow.reloadInvocations)
        assertFalse(offline.isShown)

        // When the failed page lies outside the hub, retry loads Hub.HOME instead of reloading
        // that page.
        activity.web.loadUrl("https://elsewhere.example/")
        client.onReceivedError(activity.web, request("https://elsewhere.example/"), offlineError)
        activity.find(R.id.retry).performClick()
        assertEquals(Hub.HOME, activity.webShadow.lastLoadedUrl)

        client.onReceivedError(activity.web, request(Hub.HOME), offlineError)
        // Backup loads Hub.BACKUP and hides the offline screen.
        activity.find(R.id.backup).performClick()
        assertEquals(Hub.BACKUP, activity.webShadow.lastLoadedUrl)
        assertFalse(offline.isShown)

        // A failure of Hub.BACKUP itself, followed by that load's start and finish, leaves the
        // offline screen hidden.
        client.onReceivedError(activity.web, request(Hub.BACKUP), offlineError)
        client.onPageStarted(activity.web, Hub.BACKUP, null)
        client.onPageFinished(activity.web, Hub.BACKUP)
        assertFalse(offline.isShown)
    }

    @Test
    fun pullToRefreshReloadsOrStartsAtHome() {
        val controller = launch()
        // SwipeRefreshLayout has no getter for its listener, so the private mListener field is
        // read by reflection and fired as a pull would fire it.
        fun refresh() = ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(
            controller.get().find(R.id.swipe), "mListener").onRefresh()
        // While web.url is set, a refresh reloads; once it is null, a refresh loads Hub.HOME.
        refresh()
        assertEquals(1, controller.get().webShadow.reloadInvocations)
        // Recreated before any page was committed to the history: nothing is loaded.
        controller.recreate()
        assertNull(controller.get().web.url)
        refresh()
        assertEquals(Hub.HOME, controller.get().webShadow.lastLoadedUrl)
    }

    @Test
    fun backWalksHistoryThenCloses() {
        val activity = launch().get()
        // pushEntryToHistory builds a two-page back stack without real loads.
        activity.webShadow.pushEntryToHistory(Hub.HOME)
        activity.webShadow.pushEntryToHistory(Hub.urlFor("/events/"))
        // The first back press moves back in the WebView; with nothing behind the first entry, the
        // second finishes the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(Hub.HOME, activity.web.url)
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun progressBarShowsOnlyWhileLoading() {
        val activity = launch().get()
        val chrome = activity.webShadow.webChromeClient
        val bar = activity.find(R.id.progress)
        // Any progress from 1 to 99 shows the bar, 100 hides it, and 0 leaves it hidden.
        assertFalse(bar.isShown)
        chrome.onProgressChanged(activity.web, 1)
        assertTrue(bar.isShown)
        chrome.onProgressChanged(activity.web, 99)
        assertTrue(bar.isShown)
        chrome.onProgressChanged(activity.web, 100)
        assertFalse(bar.isShown)
        chrome.onProgressChanged(activity.web, 0)
        assertFalse(bar.isShown)
    }

    @Test
    fun newWindowsLoadInternalLinksInMainViewElseGoOut() {
        val activity = launch().get()
        // Acts as the engine opening a popup: onCreateWindow must put a new WebView into the
        // transport carried by the message and return true.
        fun popup(): WebView {
            val transport = activity.web.WebViewTransport()
            val message = Message.obtain(Handler(Looper.getMainLooper())).apply { obj = transport }
            assertTrue(activity.webShadow.webChromeClient.onCreateWindow(activity.web, false, true, message))
            return transport.webView!!
        }
        val internal = popup()
        // A hub link in the popup is loaded in the main WebView instead, and the popup's client
        // returns true.
        assertTrue(shadowOf(internal).webViewClient.shouldOverrideUrlLoading(internal, request("https://mainsite.example/post/1/")))
        assertEquals("https://mainsite.example/post/1/", activity.webShadow.lastLoadedUrl)
        // The popup's destruction is seen only after the main looper runs its queued work.
        ShadowLooper.idleMainLooper()
        assertTrue(shadowOf(internal).wasDestroyCalled())

        val external = popup()
        // A non-hub link from a popup goes out as a VIEW intent and leaves the main WebView on its
        // last page.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false)
        shadowOf(external).webViewClient.shouldOverrideUrlLoading(external, request("https://elsewhere.example/"))
        assertEquals("https://elsewhere.example/", nextStarted()!!.dataString)
        assertEquals("https://mainsite.example/post/1/", activity.webShadow.lastLoadedUrl)
    }

    @Test
    fun recreationRestoresHistoryInsteadOfLoadingHome() {
        val controller = launch()
        controller.get().webShadow.pushEntryToHistory(Hub.HOME)
        controller.get().webShadow.pushEntryToHistory(Hub.urlFor("/weather/"))
        // A two-entry history survives recreate: the new WebView shows the last entry and can go
        // back, and Hub.HOME is not loaded over it.
        controller.recreate()
        assertEquals(Hub.urlFor("/weather/"), controller.get().webShadow.lastLoadedUrl)
        assertTrue(controller.get().web.canGoBack())
    }
}
