/*
 * Exercises three rule-holding objects directly, without launching the activity: AppRouter's
 * parsing of townsquare links into hub paths, Hub's host test, and Downloads.saveDataUrl. Saved
 * bytes and MediaStore rows are caught with the Pages.kt helpers.
 */
package org.midetia.townsquare

import android.net.Uri
import android.provider.MediaStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RulesTest {

    @Test
    fun appRouterTakesTheThreeLinkFormsOnly() {
        // Accepted forms are an open link with a path parameter or a path written after the
        // scheme; the scheme matches without case, and in each case the result gets leading and
        // trailing slashes, so weather becomes /weather/.
        fun path(link: String?) = AppRouter.pathFrom(link?.let(Uri::parse))
        assertEquals("/weather/", path("townsquare://open?path=/weather/"))
        assertEquals("/weather/", path("townsquare://open?path=weather/"))
        assertEquals("/weather/", path("townsquare://weather/"))
        assertEquals("/weather/", path("TownSquare://weather"))
        assertNull(path(null))
        assertNull(path("https://mainsite.example/weather/"))
    }

    @Test
    fun hubIsInternalForItsHostsAndSubdomainsOnly() {
        fun internal(link: String) = Hub.isInternal(Uri.parse(link))
        assertTrue(internal("https://mainsite.example/"))
        // Hosts compare without case and any depth of subdomain counts, while a host that only
        // ends in the same letters, such as notmainsite, does not.
        assertTrue(internal("https://News.MainSite.example/x"))
        assertTrue(internal("https://relaysite.example/"))
        assertTrue(internal("http://a.b.relaysite.example/"))
        assertFalse(internal("https://notmainsite.example/"))
        assertFalse(internal("mailto:desk@mainsite.example"))
    }

    @Test
    fun saveDataUrlChecksTheUrlAndTakesTheMimeType() {
        val context = RuntimeEnvironment.getApplication()
        val files = catchSavedFiles(3)
        fun mimeSaved() = savedValues(context).last().getAsString(MediaStore.MediaColumns.MIME_TYPE)
        // A non-data URL, one with no comma, or an undecodable payload returns false and inserts
        // nothing.
        assertFalse(Downloads.saveDataUrl(context, "https://mainsite.example/a.txt", "a.txt"))
        assertFalse(Downloads.saveDataUrl(context, "data:text/plain;base64", "a.txt"))
        assertFalse(Downloads.saveDataUrl(context, "data:text/plain;base64,Q", "a.txt"))
        assertTrue(savedValues(context).isEmpty())
        // The MIME type in the URL wins over the one passed in; the passed one is used only when
        // the URL has none, and a blank one saves no type.
        assertTrue(Downloads.saveDataUrl(context, "data:text/plain;charset=utf-8,hi", "a.txt", "text/csv"))
        assertEquals("text/plain", mimeSaved())
        assertTrue(Downloads.saveDataUrl(context, "data:;base64,aGk=", "a.csv", "text/csv"))
        assertEquals("text/csv", mimeSaved())
        assertTrue(Downloads.saveDataUrl(context, "data:,hi", "a.bin", " "))
        assertNull(mimeSaved())
        assertEquals(listOf("hi", "hi", "hi"), files.map { it.toString() })
    }
}
