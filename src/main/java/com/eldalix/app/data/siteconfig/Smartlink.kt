package com.eldalix.app.data.siteconfig

import com.eldalix.app.data.model.SiteConfig
import java.util.Locale

/**
 * Picks the smartlink for a placement: the mobile link wins when set, otherwise the
 * TV or movie link by placement name, falling back to the default link.
 */
fun SiteConfig.smartlinkFor(placement: String?): String {
    // A non-blank mobile link overrides every placement.
    if (smartlinkMobile.isNotBlank()) return smartlinkMobile
    val p = placement?.lowercase(Locale.US) ?: ""
    return when {
        // "tv" is tested first, so a placement containing both "tv" and "movie" gets the TV link.
        p.contains("tv")    -> smartlinkTv.ifBlank { smartlinkDefault }
        p.contains("movie") -> smartlinkMovies.ifBlank { smartlinkDefault }
        else                -> smartlinkDefault
    }
}
