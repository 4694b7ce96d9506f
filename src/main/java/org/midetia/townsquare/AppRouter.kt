package org.midetia.townsquare

import android.net.Uri

/**
 * Parses a `townsquare://` deep link into a hub path (e.g. `/weather/`):
 *
 *  - `townsquare://open?path=/weather/`   (explicit "open" form) -> `/weather/`
 *  - `townsquare://open?path=weather/`    (leading slash optional)  -> `/weather/`
 *  - `townsquare://weather/`              (bare host == path)       -> `/weather/`
 *
 * Anything that isn't a townsquare deep link returns null.
 */
object AppRouter {

    /**
     * Returns null for a null URI and for any scheme other than townsquare, compared
     * case-insensitively.
     */
    fun pathFrom(uri: Uri?): String? {
        if (uri == null) return null
        if (!uri.scheme.equals("townsquare", ignoreCase = true)) return null

        // Explicit `townsquare://open?path=...` form wins when present and well-formed.
        if (uri.host.equals("open", ignoreCase = true)) {
            // getQueryParameter throws on opaque URIs, so only hierarchical URIs are queried.
            val explicit = if (uri.isHierarchical) uri.getQueryParameter("path") else null
            if (!explicit.isNullOrEmpty()) {
                return if (explicit.startsWith("/")) explicit else "/$explicit"
            }
        }

        // Otherwise the host is the first path segment: townsquare://weather/ -> /weather/
        val host = uri.host.orEmpty()
        val rawPath = uri.path.orEmpty() // already stripped of scheme/host/query
        val combined = "/$host$rawPath"
        if (combined == "/") return "/"
        return if (combined.endsWith("/")) combined else "$combined/"
    }
}
