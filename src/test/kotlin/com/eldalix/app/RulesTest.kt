/*
 * Unit-tests pure rules by example, with no server or UI. These are parsing multi-quality HLS
 * sources and writing their master playlist, classifying URLs as HLS or direct video, choosing a
 * smartlink by placement, and picking an announcement's dedup key.
 */
package com.eldalix.app

import com.eldalix.app.data.model.Announcement
import com.eldalix.app.data.model.SiteConfig
import com.eldalix.app.data.model.dedupKey
import com.eldalix.app.data.siteconfig.smartlinkFor
import com.eldalix.app.ui.player.HlsFormat
import com.eldalix.app.ui.player.HlsFormat.QualityLevel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The first commit's plain rules that the player, the download gate and the bell rest on. */
class RulesTest {
    @Test
    fun hlsQualityLinesAndMasterPlaylist() {
        // Mixes a noise line, a height without "p" and a CRLF ending. The 1080 line is still
        // parsed, so the "p" is optional and the CR is trimmed.
        val src = "720p | https://cdn.test/720.m3u8\nnoise line\n1080 | https://cdn.test/1080.m3u8\r\n900p | https://cdn.test/900.m3u8"
        val levels = HlsFormat.parseQualityLines(src)
        // Sorted high to low; lines that are not "<height>p | <url>" are skipped.
        assertEquals(listOf(1080, 900, 720), levels.map { it.height })
        assertTrue(HlsFormat.isMultiQualitySrc(src))
        // A single quality line is not a multi-quality source.
        assertFalse(HlsFormat.isMultiQualitySrc("720p | https://cdn.test/720.m3u8"))

        // A height-0 level is appended to show that its entry gets BANDWIDTH=0 and no RESOLUTION.
        // The other widths are 16:9 of their heights: 1080 → 1920, 900 → 1600, 720 → 1280.
        val master = HlsFormat.buildMasterPlaylist(levels + QualityLevel(0, "https://cdn.test/x.m3u8"))
        assertEquals(
            "#EXTM3U\n" +
                "#EXT-X-STREAM-INF:BANDWIDTH=4200000,RESOLUTION=1920x1080\nhttps://cdn.test/1080.m3u8\n" +
                "#EXT-X-STREAM-INF:BANDWIDTH=4050000,RESOLUTION=1600x900\nhttps://cdn.test/900.m3u8\n" +
                "#EXT-X-STREAM-INF:BANDWIDTH=2200000,RESOLUTION=1280x720\nhttps://cdn.test/720.m3u8\n" +
                "#EXT-X-STREAM-INF:BANDWIDTH=0\nhttps://cdn.test/x.m3u8\n",
            master
        )
    }

    @Test
    fun whichUrlsCountAsHlsOrDirectVideo() {
        // The extension check ignores case, and the query string does not hide the .m3u8 path.
        assertTrue(HlsFormat.isHlsUrl("https://cdn.test/live/Master.M3U8?token=1"))
        assertTrue(HlsFormat.isHlsUrl("https://cdn.test/chunklist_b800.ts"))
        // The MIME type inside an encoded query parameter also counts as HLS.
        assertTrue(HlsFormat.isHlsUrl("https://cdn.test/play?r_type=application%2Fvnd.apple.mpegurl"))
        assertTrue(HlsFormat.isHlsUrl("720p | https://a.test/1.m3u8\n1080p | https://a.test/2.m3u8"))
        assertFalse(HlsFormat.isHlsUrl("https://player.test/embed/9"))
        assertFalse(HlsFormat.isHlsUrl(null))

        // The extension check ignores case, as well as the query and the fragment.
        assertTrue(HlsFormat.isDirectVideoUrl("https://cdn.test/Film.MP4?sig=a.b#t=3"))
        assertTrue(HlsFormat.isDirectVideoUrl("https://cdn.test/clip.m4v"))
        // Only the path counts: an extension inside the query string does not.
        assertFalse(HlsFormat.isDirectVideoUrl("https://cdn.test/watch?file=film.mp4"))
        assertFalse(HlsFormat.isDirectVideoUrl(""))
    }

    @Test
    fun smartlinkPicksMobileThenPlacementThenDefault() {
        val base = SiteConfig(smartlinkDefault = "d", smartlinkMovies = "m", smartlinkTv = "t")
        // Placement matching ignores case.
        assertEquals("t", base.smartlinkFor("TV"))
        assertEquals("m", base.smartlinkFor("movie"))
        assertEquals("d", base.smartlinkFor(null))
        // "tv" is checked before "movie".
        assertEquals("t", base.smartlinkFor("tv-movie"))
        // A blank placement link falls back to the default.
        assertEquals("d", base.copy(smartlinkTv = "").smartlinkFor("tv"))
        // A mobile link wins over the placement link.
        assertEquals("x", base.copy(smartlinkMobile = "x").smartlinkFor("movie"))
    }

    @Test
    fun announcementDedupKeyTakesFirstNonBlank() {
        // The key is the id, else payloadHash, else createdAt, else title and body joined; all
        // blank gives "".
        assertEquals("id1", Announcement(id = "id1", payloadHash = "h").dedupKey())
        assertEquals("h", Announcement(payloadHash = "h", createdAt = "2024").dedupKey())
        assertEquals("2024", Announcement(createdAt = "2024", title = "T").dedupKey())
        assertEquals("TB", Announcement(title = "T", body = "B").dedupKey())
        assertEquals("", Announcement().dedupKey())
    }
}
