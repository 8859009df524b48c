package com.eldalix.app.ui.player

import java.util.Locale

object HlsFormat {
    /**
     * Height comes from one to four digits before an optional "p", so it is never negative.
     */
    data class QualityLevel(val height: Int, val url: String)

    // Matches a line like "720p | https://…"
    private val QUALITY_LINE_RE = Regex("""^\s*(\d{3,4})p?\s*\|\s*(https?://\S+)\s*$""", RegexOption.IGNORE_CASE)

    // Quality height → canonical 16:9 resolution
    private val KNOWN_RES = mapOf(
        2160 to "3840x2160",
        1440 to "2560x1440",
        1080 to "1920x1080",
        720 to "1280x720",
        480 to "854x480",
        360 to "640x360",
        240 to "426x240"
    )
    // Nominal bandwidth per quality (bits/sec)
    private val NOMINAL_BW = mapOf(
        2160 to 13_000_000, 1440 to 7_000_000, 1080 to 4_200_000,
        720 to 2_200_000, 480 to 1_100_000, 360 to 700_000, 240 to 350_000
    )

    /**
     * Parse a multi-line src text into quality levels.
     * Lines like "720p | https://…" extracted; sorted high→low. Empty if none matched.
     */
    fun parseQualityLines(text: String): List<QualityLevel> =
        text.split(Regex("\r?\n"))
            .mapNotNull { QUALITY_LINE_RE.find(it) }
            .map { QualityLevel(it.groupValues[1].toInt(), it.groupValues[2]) }
            .sortedByDescending { it.height }

    /** True when src contains 2+ quality-tagged lines and needs synthetic master HLS. */
    fun isMultiQualitySrc(text: String): Boolean = parseQualityLines(text).size >= 2

    /**
     * True if the raw result string is something ExoPlayer can play as HLS.
     * Covers: bare HLS URLs, URLs with an HLS mime type, and multi-quality text srcs.
     */
    fun isHlsUrl(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        val u = url.lowercase(Locale.US)
        // Multi-quality text counts as HLS because it is turned into a synthetic master playlist.
        return (
            u.contains(".m3u8") ||
            u.contains("chunklist") ||
            Regex("""r_type=application%2Fvnd\.apple\.mpegurl""", RegexOption.IGNORE_CASE)
                .containsMatchIn(url) ||
            Regex("""application/vnd\.apple\.mpegurl""", RegexOption.IGNORE_CASE)
                .containsMatchIn(url) ||
            isMultiQualitySrc(url)
        )
    }

    /** Build a synthetic master HLS playlist from quality levels for ExoPlayer to parse. */
    fun buildMasterPlaylist(levels: List<QualityLevel>): String {
        // Levels are written in the given order, so callers pass parseQualityLines output to keep
        // high-to-low.
        val sb = StringBuilder("#EXTM3U\n")
        for (lvl in levels) {
            // Heights missing from KNOWN_RES get a 16:9 width rounded from the height, e.g. 900
            // gives 1600x900; a non-positive height omits RESOLUTION.
            val res = KNOWN_RES[lvl.height]
                ?: if (lvl.height > 0) "${Math.round(lvl.height * 16.0 / 9.0)}x${lvl.height}" else ""
            // Unknown heights fall back to height squared times 5, e.g. 900 gives 4,050,000
            // bits/sec; heights above 20724 overflow Int.
            val bw = NOMINAL_BW[lvl.height] ?: (lvl.height * lvl.height * 5)
            sb.append("#EXT-X-STREAM-INF:BANDWIDTH=$bw")
            if (res.isNotEmpty()) sb.append(",RESOLUTION=$res")
            sb.append("\n")
                .append(lvl.url)
                .append("\n")
        }
        return sb.toString()
    }

    /**
     * True for plain direct-video URLs (.mp4 / .mkv / .webm / .mov / .m4v).
     * Checks only the URL path (before any query string or fragment).
     */
    fun isDirectVideoUrl(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        // Lowercasing first makes ".MP4" match; query and fragment are cut so "a.mp4?x=1" still
        // qualifies.
        val path = url.lowercase(Locale.US).substringBefore('?').substringBefore('#')
        return listOf(".mp4", ".mkv", ".webm", ".mov", ".m4v").any { path.endsWith(it) }
    }
}
