package org.midetia.townsquare

import android.Manifest
import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.isVisible
import org.midetia.townsquare.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding

    /** A page failed to load since the last page start → show the offline screen. */
    private var failedThisLoad = false

    /** Held while the storage permission prompt is up for a pending download. */
    private var pendingDownload: (() -> Unit)? = null

    /** Bridge for blob: downloads; toasts whether the file was saved. */
    private val blobBridge: BlobBridge by lazy {
        // JavaScript interface methods run off the main thread, so the result toast is posted back
        // to the UI thread.
        BlobBridge(applicationContext) { saved, filename ->
            runOnUiThread {
                toast(
                    if (saved) getString(R.string.download_saved, filename)
                    else getString(R.string.download_failed)
                )
            }
        }
    }

    /** Held while the upload-file-picker result is pending. */
    private var pendingFileCallback: ValueCallback<Array<Uri>>? = null

    /** Held while the camera/mic permission prompt is up for a page request. */
    private var pendingPermissionRequest: PermissionRequest? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        installSplashScreen() // must run before super.onCreate (androidx.core-splashscreen)
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The clients, bridge and download listener must be in place before the first load or
        // restore below, or the first page would load without them.
        configureWebView()

        binding.retry.setOnClickListener { retry() }
        binding.backup.setOnClickListener { loadBackup() }
        wireBackButton()

        if (savedInstanceState != null) {
            // Restoring brings back the WebView's history after recreation instead of loading home
            // again.
            binding.web.restoreState(savedInstanceState)
        } else {
            val path = AppRouter.pathFrom(intent?.data)
            if (path != null) open(path) else loadHome()
        }
    }

    // A deep link arrives while the activity already exists.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Updates the stored intent so later reads of the activity's intent see this deep link.
        setIntent(intent)
        // An intent without a routable path leaves the current page as it is.
        AppRouter.pathFrom(intent.data)?.let(::open)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        binding.web.saveState(outState)
    }

    override fun onPause() {
        // The WebView is paused before the activity and resumed after it.
        binding.web.onPause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        binding.web.onResume()
    }

    /** Release the WebView: detach it from its parent, then stop and destroy it. */
    override fun onDestroy() {
        binding.web.let { wv ->
            (wv.parent as? ViewGroup)?.removeView(wv)
            wv.stopLoading()
            wv.destroy()
        }
        super.onDestroy()
    }

    // --- WebView setup ----------------------------------------------------

    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWebView() {
        // The ink background shows instead of white before the first page paints.
        binding.web.setBackgroundColor(ContextCompat.getColor(this, R.color.pw_ink))

        binding.web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true // honor the site's localStorage usage
            javaScriptCanOpenWindowsAutomatically = true
            setSupportMultipleWindows(true) // target="_blank" opens create a window (caught by WebChromeClient.onCreateWindow)
            loadWithOverviewMode = true
            useWideViewPort = true
            builtInZoomControls = true // responsive page should pinch-zoom
            displayZoomControls = false
            mediaPlaybackRequiresUserGesture = false // let media autoplay like in a browser
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW // no http:// subresources on https pages
            allowFileAccess = false
            allowContentAccess = false
            // Appended to the default string, so the engine's own tokens stay and the site can
            // still tell the app apart.
            userAgentString = userAgentString + " TownSquareApp/1.0"
        }

        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            // Third-party cookies are set per WebView, so this needs the view instance.
            setAcceptThirdPartyCookies(binding.web, true)
        }

        binding.web.webViewClient = HubWebViewClient()
        binding.web.webChromeClient = HubChromeClient()

        // Downloads: every download goes through startDownload. The page hands the bytes
        // of blob: URLs to the app through this bridge.
        binding.web.addJavascriptInterface(blobBridge, "TownSquareDownloads")

        binding.web.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            startDownload(url, userAgent, contentDisposition, mimeType)
        }

        binding.swipe.setOnRefreshListener {
            val wv = binding.web
            // With no page loaded yet there is nothing to reload, so the refresh starts at home.
            if (wv.url != null) wv.reload() else loadHome()
        }
        // Ink spinner on a cream swipe track.
        binding.swipe.setColorSchemeColors(ContextCompat.getColor(this, R.color.pw_ink))
        binding.swipe.setProgressBackgroundColorSchemeColor(ContextCompat.getColor(this, R.color.pw_cream))
    }

    private fun wireBackButton() {
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // Back walks the WebView history first and closes the activity only when none
                    // is left.
                    if (binding.web.canGoBack()) binding.web.goBack() else finish()
                }
            }
        )
    }

    // --- Navigation -------------------------------------------------------

    private fun loadHome() {
        hideOffline()
        binding.web.loadUrl(Hub.HOME)
    }

    private fun loadBackup() {
        hideOffline()
        binding.web.loadUrl(Hub.BACKUP)
    }

    private fun open(path: String) {
        hideOffline()
        binding.web.loadUrl(Hub.urlFor(path))
    }

    private fun retry() {
        hideOffline()
        val current = binding.web.url?.toUri()
        // Reloads only when Hub.isInternal accepts the current URL; otherwise it starts over at
        // home.
        if (Hub.isInternal(current)) binding.web.reload() else loadHome()
    }

    private fun showOffline() {
        // The swipe spinner and progress bar are cleared so they do not sit over the offline
        // screen.
        binding.swipe.isRefreshing = false
        binding.progress.isVisible = false
        binding.offline.isVisible = true
    }

    private fun hideOffline() {
        binding.offline.isVisible = false
    }

    private fun openExternally(uri: Uri) {
        try {
            // The other app is started in its own task.
            startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: ActivityNotFoundException) {
            toast(getString(R.string.no_app_for_link))
        }
    }

    private fun toast(text: String) =
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

    /** Save a download: http(s) is queued through Downloads.enqueue, blob: is fetched
     *  in-page through the bridge, and data: URLs are decoded and saved locally. */
    private fun startDownload(
        url: String,
        userAgent: String?,
        contentDisposition: String?,
        mimeType: String?,
    ) = withStoragePermission {
        // Falls back to a fixed name when guessing throws.
        val filename = try {
            URLUtil.guessFileName(url, contentDisposition, mimeType)
        } catch (_: Exception) {
            "townsquare-download"
        }
        // Lowercased so "HTTPS:" and "https:" take the same branch; a URL without a scheme ends in
        // the failure toast.
        when (Uri.parse(url).scheme?.lowercase()) {
            "blob" -> {
                // The object lives only in the page realm, so the page fetches it and hands
                // the bytes to the app via the TownSquareDownloads bridge (BlobBridge).
                val token = blobBridge.arm()
                // The bytes arrive later through BlobBridge, which toasts the final result, so
                // only "started" is shown here.
                binding.web.evaluateJavascript(
                    Downloads.blobFetchScript(token, url, filename), null,
                )
                toast(getString(R.string.download_started, filename))
            }
            "data" -> {
                val ok = Downloads.saveDataUrl(this, url, filename, mimeType)
                toast(
                    if (ok) getString(R.string.download_saved, filename)
                    else getString(R.string.download_failed)
                )
            }
            "http", "https" -> {
                val ok = Downloads.enqueue(this, url, userAgent, contentDisposition, mimeType, filename)
                toast(
                    if (ok) getString(R.string.download_started, filename)
                    else getString(R.string.download_failed)
                )
            }
            else -> toast(getString(R.string.download_failed))
        }
    }

    /** Below API 29 the storage write permission must be granted before downloading. */
    private fun withStoragePermission(work: () -> Unit) {
        // From API 29 on, no permission is asked and the work runs at once.
        val needed = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED
        if (needed) {
            // Only one download waits on the prompt; a second request while it is up replaces the
            // first.
            pendingDownload = work
            storageAsk.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        } else {
            work()
        }
    }

    /**
     * Registered as a property initializer so it exists before the activity starts, as the
     * activity result API requires; the same holds for permissionAsk and fileChooser.
     */
    private val storageAsk = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        val work = pendingDownload
        // Cleared before running the work so it runs at most once; after the activity is recreated
        // this is null and a grant starts nothing.
        pendingDownload = null
        if (granted) work?.invoke() else toast(getString(R.string.download_failed))
    }

    // --- Routing policy (WebViewClient) -----------------------------------

    private inner class HubWebViewClient : WebViewClient() {

        override fun shouldOverrideUrlLoading(
            view: WebView,
            request: WebResourceRequest,
        ): Boolean {
            val uri = request.url
            // A missing scheme becomes "", which matches nothing below and is handed to another
            // app.
            val scheme = uri.scheme?.lowercase().orEmpty()

            // blob: and data: URLs are saved as files instead of being loaded.
            if (scheme == "blob" || scheme == "data") {
                // With no headers or MIME type, the file name is guessed from the URL alone.
                startDownload(uri.toString(), null, null, null)
                return true
            }

            // Anything but http(s) and about: is handed to another app.
            if (scheme !in setOf("http", "https", "about")) {
                openExternally(uri)
                return true
            }
            // A main-frame navigation off our allow-list opens in a real browser instead of
            // trapping the user inside the app.
            if (request.isForMainFrame && !Hub.isInternal(uri)) {
                openExternally(uri)
                return true
            }
            // false lets the WebView load the URL itself.
            return false
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            // Reset at each page start, so one failed load does not keep later loads on the
            // offline screen.
            failedThisLoad = false
        }

        override fun onPageFinished(view: WebView, url: String) {
            binding.swipe.isRefreshing = false
            // Keep the offline screen when this load failed.
            if (!failedThisLoad) hideOffline()
        }

        override fun onReceivedError(
            view: WebView,
            request: WebResourceRequest,
            error: WebResourceError,
        ) {
            // Subframe/subresource failures must not tear the page down or flip the
            // whole app to the offline screen.
            if (!request.isForMainFrame) return
            failedThisLoad = true
            showOffline()
        }
    }

    private inner class HubChromeClient : WebChromeClient() {

        override fun onProgressChanged(view: WebView, newProgress: Int) {
            binding.progress.progress = newProgress
            // Hidden at 0 and at 100, so the bar shows only while a load is under way.
            binding.progress.isVisible = newProgress in 1..99
        }

        /** New windows get a throwaway WebView. Its first navigation is loaded in the main
         *  view when internal and opened externally otherwise; then the throwaway is destroyed. */
        override fun onCreateWindow(
            view: WebView,
            isDialog: Boolean,
            isUserGesture: Boolean,
            resultMsg: Message,
        ): Boolean {
            // This WebView gets none of the main view's settings and is never added to the layout;
            // it only captures the first navigation.
            val popup = WebView(this@MainActivity)
            popup.webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(popupView: WebView, req: WebResourceRequest): Boolean {
                    val target = req.url
                    if (Hub.isInternal(target)) binding.web.loadUrl(target.toString())
                    else openExternally(target)
                    // The throwaway window is not needed after its first navigation. It is never
                    // attached, so its own post would never run; the main view's queue runs it.
                    binding.web.post { popupView.destroy() }
                    return true
                }
            }
            (resultMsg.obj as WebView.WebViewTransport).webView = popup
            // The new window exists only once the transport is sent back to the engine.
            resultMsg.sendToTarget()
            return true
        }

        /** File inputs: launch the system picker and return the chosen uri(s) to the page. */
        override fun onShowFileChooser(
            webView: WebView,
            filePathCallback: ValueCallback<Array<Uri>>,
            fileChooserParams: FileChooserParams,
        ): Boolean {
            // Cancel any picker still pending — the callback contract requires one reply.
            pendingFileCallback?.onReceiveValue(null)
            pendingFileCallback = filePathCallback
            return try {
                fileChooser.launch(fileChooserParams.createIntent())
                true
            } catch (_: ActivityNotFoundException) {
                pendingFileCallback = null
                filePathCallback.onReceiveValue(null)
                false
            }
        }

        /** Page-driven camera/mic requests: map VIDEO_/AUDIO_CAPTURE to the runtime
         *  permissions and ask for the missing ones before granting. */
        override fun onPermissionRequest(request: PermissionRequest) {
            val wanted = request.resources.mapNotNull {
                when (it) {
                    PermissionRequest.RESOURCE_VIDEO_CAPTURE -> Manifest.permission.CAMERA
                    PermissionRequest.RESOURCE_AUDIO_CAPTURE -> Manifest.permission.RECORD_AUDIO
                    else -> null
                }
            }
            // Requests for nothing but other resource types are denied outright.
            if (wanted.isEmpty()) { request.deny(); return }
            val missing = wanted.filterNot {
                ContextCompat.checkSelfPermission(this@MainActivity, it) == PackageManager.PERMISSION_GRANTED
            }
            if (missing.isEmpty()) { request.grantCapture(); return }
            pendingPermissionRequest = request
            permissionAsk.launch(missing.toTypedArray())
        }

        /** The frame navigated away before we got the user's answer — drop the stale prompt. */
        override fun onPermissionRequestCanceled(request: PermissionRequest) {
            // Compared with the held request so that cancelling an older request does not drop a
            // newer pending one.
            if (pendingPermissionRequest == request) pendingPermissionRequest = null
        }

        /** Geolocation is always declined. */
        override fun onGeolocationPermissionsShowPrompt(
            origin: String,
            callback: GeolocationPermissions.Callback,
        ) = callback.invoke(origin, false, false)
    }

    private val permissionAsk = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { results ->
        val req = pendingPermissionRequest ?: return@registerForActivityResult
        pendingPermissionRequest = null
        // An interrupted prompt answers with no results, which grants nothing.
        if (results.isNotEmpty() && results.values.all { it }) req.grantCapture()
        else {
            req.deny()
            toast(getString(R.string.permission_denied))
        }
    }

    /** Grants only the camera/mic resources that the runtime permissions cover. */
    private fun PermissionRequest.grantCapture() = grant(resources.filter {
        it == PermissionRequest.RESOURCE_VIDEO_CAPTURE || it == PermissionRequest.RESOURCE_AUDIO_CAPTURE
    }.toTypedArray())

    private val fileChooser = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val cb = pendingFileCallback ?: return@registerForActivityResult
        pendingFileCallback = null
        // A cancelled picker yields null here, which tells the page no file was chosen.
        cb.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data))
    }
}
