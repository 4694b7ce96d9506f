package org.midetia.townsquare

import android.app.Activity
import android.content.Intent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/**
 * The app's start, with Robolectric as the Android host: the activity that the manifest gives
 * for the LAUNCHER intent, or for a VIEW intent of -Dlink, is started and the URL that its
 * WebView loaded is printed. `mvn test -Dtest=Launch [-Dlink=townsquare://weather/]`
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        val link = System.getProperty("link")
        val activity = start(if (link.isNullOrEmpty()) launcherIntent() else viewIntent(link)).get()
        println(activity.webShadow.lastLoadedUrl)
    }

    companion object {
        fun launcherIntent(): Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)

        /** Resolves [intent] through the manifest, as Android does, and starts that activity. */
        @Suppress("UNCHECKED_CAST")
        fun start(intent: Intent): ActivityController<Activity> {
            val app = RuntimeEnvironment.getApplication()
            intent.setPackage(app.packageName)
            val name = app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name
            return Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent).setup()
        }
    }
}
