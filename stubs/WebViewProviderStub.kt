/*
 * Stand-in for the WebView provider, the host piece that a device's WebView package supplies and
 * that Robolectric lacks. Compiled with the tests only. It serves the one call that the app's
 * upload path makes through WebViewFactory: Statics.parseFileChooserResult.
 */
package stubs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebViewFactory
import android.webkit.WebViewFactoryProvider
import java.lang.reflect.Proxy

object WebViewProviderStub {

    /** Installs the stand-in as WebViewFactory's provider instance. */
    fun install() {
        val statics = proxy(WebViewFactoryProvider.Statics::class.java) { name, args ->
            check(name == "parseFileChooserResult") { "not in the stand-in: $name" }
            parseFileChooserResult(args[0] as Int, args[1] as Intent?)
        }
        val provider = proxy(WebViewFactoryProvider::class.java) { name, _ ->
            check(name == "getStatics") { "not in the stand-in: $name" }
            statics
        }
        WebViewFactory::class.java.getDeclaredField("sProviderInstance").apply { isAccessible = true }.set(null, provider)
    }

    /** RESULT_OK with a data uri gives that uri, with clip data the clip's uris; all else null. */
    private fun parseFileChooserResult(resultCode: Int, intent: Intent?): Array<Uri>? {
        if (resultCode != Activity.RESULT_OK || intent == null) return null
        intent.data?.let { return arrayOf(it) }
        val clip = intent.clipData ?: return null
        return Array(clip.itemCount) { clip.getItemAt(it).uri }
    }

    private fun <T> proxy(type: Class<T>, answer: (String, Array<Any?>) -> Any?): T =
        type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
            answer(method.name, args ?: emptyArray())
        })
}
