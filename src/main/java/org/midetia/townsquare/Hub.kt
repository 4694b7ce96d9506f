package org.midetia.townsquare

import android.net.Uri

/** Canonical hub locations and origin logic. */
internal object Hub {
    const val HOME = "https://mainsite.example/"

    /** Secondary hub address; its hosts are also treated as internal. */
    const val BACKUP = "https://relaysite.example/"

    /**
     * True for URLs that belong to the hub: mainsite.example and its subdomains,
     * and relaysite.example and its subdomains. Any other host is treated as
     * external.
     */
    fun isInternal(uri: Uri?): Boolean {
        // Hosts compare case-insensitively. A URI without a host is never internal.
        val host = uri?.host?.lowercase() ?: return false
        // The leading dot in the suffix keeps hosts such as "notmainsite.example" from matching.
        return host == "mainsite.example" || host.endsWith(".mainsite.example")
            || host == "relaysite.example" || host.endsWith(".relaysite.example")
    }

    fun urlFor(path: String): String {
        val withLeadingSlash = if (path.startsWith("/")) path else "/$path"
        return HOME.trimEnd('/') + withLeadingSlash
    }
}
