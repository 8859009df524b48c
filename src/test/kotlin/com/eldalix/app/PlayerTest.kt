/*
 * Tests the player and web routes end to end under Robolectric. It covers choosing between the
 * custom player and a WebView from the source URL, writing a master playlist for multi-quality
 * sources, the Quality menu, resume positions, fullscreen orientation and WebView link handling.
 * One test drives the launched app through search and the detail screen. The others host
 * FszNavHost in a bare ComponentActivity and navigate straight to routes built by Screen, so URLs
 * that no catalog entry has can be tried. Those tests must call hostApp before open, since open
 * uses the controller hostApp captures.
 */
package com.eldalix.app

import android.app.Activity
import android.content.pm.ActivityInfo
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.view.children
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import com.eldalix.app.ui.nav.FszNavHost
import com.eldalix.app.ui.nav.Screen
import com.eldalix.app.ui.player.ResumeStore
import com.eldalix.app.ui.theme.EldaLixTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.TimeUnit
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Matches the player's Quality control: its presence marks the custom player, its absence the
     * WebView page.
     */
    private val quality = hasContentDescription("Quality")

    // Moves the main looper's clock too, so Search's debounce runs while waiting.
    private fun waitFor(m: SemanticsMatcher) = compose.waitUntil(15_000) {
        // Without this the looper clock stands still between polls, and delayed work would never
        // become due; each poll moves it 100 ms.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty()
    }

    private fun webView(activity: Activity): WebView? = find(activity.window.decorView)
    /**
     * Returns the view itself if it is a WebView, else the first WebView found depth-first among
     * its children in order, or null.
     */
    private fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull { find(it) }

    @Test
    fun playOnDetailOpensCustomPlayerAndBackReturns() {
        val activity = launchApp().get()
        waitFor(hasText("Search") and hasClickAction())
        compose.onNode(hasText("Search") and hasClickAction()).performClick()
        // Waits for the search field that the Search tab shows.
        waitFor(hasSetTextAction())
        compose.onNode(hasSetTextAction()).performTextInput("Quantum Drift")
        // The typed query is also a node with this text, so excluding nodes with a text action
        // keeps the search field itself from matching.
        val result = hasText("Quantum Drift") and hasClickAction() and !hasSetTextAction()
        waitFor(result)
        compose.onAllNodes(result).onFirst().performClick()
        val play = hasText("Play") and hasClickAction()
        waitFor(play)
        compose.onAllNodes(play).onFirst().performClick()
        // m18's watchLink is the stub's HLS stream, so the route picks the custom player, not the
        // WebView, and the Quality menu lists the heights that the master playlist's variants have.
        waitFor(quality)
        compose.onNodeWithText("Quantum Drift").assertExists()
        assertNull(webView(activity))
        compose.onNode(quality).performClick()
        waitFor(hasText("240p"))
        compose.onNode(hasText("360p")).assertExists()
        // Picking 240p closes the menu, so it is reopened below to check that 240p now carries the
        // Selected mark.
        compose.onNodeWithText("240p").performClick()
        compose.onNode(quality).performClick()
        compose.onNode(hasText("240p") and hasContentDescription("Selected")).assertExists()
        compose.onNodeWithText("240p").performClick()
        // Back from the player must land on the detail screen, where Play shows again and the
        // player is gone.
        activity.onBackPressedDispatcher.onBackPressed()
        waitFor(play)
        compose.onNode(quality).assertDoesNotExist()
    }

    // The player route with URLs no catalog entry has: the app's own nav graph, hosted directly.
    private lateinit var host: ComponentActivity
    private lateinit var nav: NavHostController

    /**
     * freshStatics runs before the activity is built, and nav is only set once setContent has
     * composed, which waitForIdle ensures.
     */
    private fun hostApp() {
        Stub.server
        freshStatics()
        host = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        host.setContent { EldaLixTheme { FszNavHost(rememberNavController().also { nav = it }) } }
        compose.waitForIdle()
    }

    private fun open(route: String) {
        // The navigation runs on the UI thread once composition is idle; waitForIdle then lets the
        // new route compose.
        compose.runOnIdle { nav.navigate(route) }
        compose.waitForIdle()
    }

    @Test
    fun multiQualitySourcePlaysMasterPlaylistAndOtherUrlsGoToWebView() {
        hostApp()
        val hls = Stub.server.baseUrl + "/hls/m18"
        // The sources are given low to high, yet the expected master lists 360 first, so the
        // playlist is written high to low. Each RESOLUTION is the 16:9 width for its height: 360 →
        // 640, 240 → 426.
        val src = "240p | $hls/240/index.m3u8\n360p | $hls/360/index.m3u8"
        open(Screen.Player.route("Two Qualities", src))
        val master = "#EXTM3U\n" +
            "#EXT-X-STREAM-INF:BANDWIDTH=700000,RESOLUTION=640x360\n$hls/360/index.m3u8\n" +
            "#EXT-X-STREAM-INF:BANDWIDTH=350000,RESOLUTION=426x240\n$hls/240/index.m3u8\n"
        // Matches any .m3u8 file in the cache dir by its exact contents, whatever its name.
        assertTrue(host.cacheDir.walk().any { it.extension == "m3u8" && it.readText() == master })
        // The written master plays: its variants' heights reach the Quality menu.
        compose.onNode(quality).performClick()
        waitFor(hasText("240p"))
        compose.onNode(hasText("360p")).assertExists()
        // Choosing Auto closes the menu before Close leaves the player.
        compose.onNodeWithText("Auto").performClick()
        compose.onNodeWithContentDescription("Close").performClick()
        compose.waitForIdle()

        // Title and url reach the screen as given: spaces, "+" and escapes included.
        val embed = "https://player.example.test/embed/m1?t=a%2Fb+c"
        // If "+" were decoded as a space or %2F as a slash on the way through the route, the
        // loaded URL would differ from embed.
        open(Screen.Player.route("Moonfall Express + 100%", embed))
        val web = webView(host)!!
        assertEquals(embed, shadowOf(web).lastLoadedUrl)
        compose.onNodeWithText("Moonfall Express + 100%").assertExists()
        // An embed page is neither HLS nor a direct video, so it goes to the WebView and no
        // Quality control exists.
        compose.onNode(quality).assertDoesNotExist()

        // The page's fullscreen video shows in the player's container; closing it tells the page,
        // and the page may go fullscreen again.
        val chrome = shadowOf(web).webChromeClient
        // Counts hide-callback calls: each collapse must call it exactly once, so after round n it
        // equals n.
        var hidden = 0
        repeat(2) {
            val shown = View(host)
            chrome.onShowCustomView(shown) { hidden++ }
            compose.waitForIdle()
            assertTrue(shown.isAttachedToWindow)
            // Collapsing must release the custom view and call the callback; the second round
            // shows the page can go fullscreen again after the first close.
            compose.onNodeWithContentDescription("Свернуть").performClick()
            compose.waitForIdle()
            assertEquals(it + 1, hidden)
        }
        compose.onNodeWithText("Moonfall Express + 100%").assertExists()
    }

    @Test
    fun directVideoResumesSavesOnLeavingAndListsReportedQualities() {
        hostApp()
        // A 600 s clip with a 360-high and a 240-high track; the player lists these heights as
        // qualities.
        val file = File(host.cacheDir, "clip.mp4").apply { writeBytes(mp4(600, 360 to 640, 240 to 426)) }
        val url = Uri.fromFile(file).toString()
        // The resume key is the title followed by the URL, the same form ResumeStoreTest uses.
        val key = "Clip$url"
        val selected = hasContentDescription("Selected")

        // Pre-saves 30 s of a 600 s video, so opening the route should start there.
        ResumeStore.save(host, key, 30_000, 600_000)
        open(Screen.Player.route("Clip", url))
        compose.onNode(quality).performClick()
        compose.waitForText("240p")
        compose.onNode(hasText("360p")).assertExists()
        compose.onNode(hasText("Auto") and selected).assertExists()
        compose.onNodeWithText("240p").performClick()
        compose.onNode(quality).performClick()
        compose.onNode(hasText("240p") and selected).assertExists()
        compose.onNode(hasText("Auto") and selected).assertDoesNotExist()
        compose.onNodeWithText("240p").performClick()
        // Fullscreen must request sensor landscape, and Close must put the activity back to
        // portrait.
        compose.onNodeWithContentDescription("Fullscreen").performClick()
        compose.waitForIdle()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, host.requestedOrientation)
        compose.onNodeWithContentDescription("Close").performClick()
        compose.waitForIdle()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, host.requestedOrientation)
        // Started at the saved 30 s: from 0 the save on leaving would have cleared the entry.
        val saved = ResumeStore.get(host, key)
        // The upper bound of 90 s allows for up to 60 s of player time passing during the test.
        assertTrue("saved $saved", saved != null && saved in 30_000L until 90_000L)

        // Within 20 s of the end the save on leaving clears the entry, which shows it ran.
        ResumeStore.save(host, key, 590_000, 600_000)
        open(Screen.Player.route("Clip", url))
        compose.onNode(quality).performClick()
        compose.waitForText("240p")
        compose.onNodeWithText("Auto").performClick()
        compose.onNodeWithContentDescription("Close").performClick()
        compose.waitForIdle()
        assertNull(ResumeStore.get(host, key))
    }

    @Test
    fun webRouteLoadsUrlHandsOffTelLinksAndBackPops() {
        hostApp()
        val url = "https://eldalix.example.test/news/new%20app"
        open(Screen.WebView.route(url))
        val web = webView(host)!!
        assertEquals(url, shadowOf(web).lastLoadedUrl)
        // The web route turns JavaScript on.
        assertTrue(web.settings.javaScriptEnabled)
        val client = shadowOf(web).webViewClient
        // true means the client consumed the tel: link and handed it to another activity instead
        // of loading it in the page.
        assertTrue(client.shouldOverrideUrlLoading(web, request("tel:+100")))
        assertEquals("tel:+100", shadowOf(host.application).nextStartedActivity.dataString)
        // false leaves ordinary https links to load inside the WebView.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://eldalix.example.test/next")))
        compose.onNodeWithContentDescription("Back").performClick()
        // Home below may hold its own (ad) WebView: the page's one is what must go.
        compose.waitUntil(5_000) { !web.isAttachedToWindow }
    }

    /**
     * A fixed main-frame GET with a gesture and no headers; only the URL differs between calls.
     */
    private fun request(u: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(u)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** A minimal MP4 of [seconds] with one H.263 video track per (height to width): two samples each. */
    private fun mp4(seconds: Int, vararg sizes: Pair<Int, Int>): ByteArray {
        // Writes each value as a 32-bit big-endian int, ByteBuffer's default order, which MP4 box
        // fields use.
        fun ints(vararg v: Int) = ByteBuffer.allocate(4 * v.size).apply { v.forEach { putInt(it) } }.array()
        // An MP4 box is a 4-byte total size that counts the 8-byte header, then the 4-character
        // type, then the joined parts. For example, box("mdat", ByteArray(8)) is 16 bytes with
        // size 16.
        fun box(type: String, vararg parts: ByteArray): ByteArray {
            val body = parts.fold(ByteArray(0)) { a, b -> a + b }
            return ints(8 + body.size) + type.toByteArray() + body
        }
        // The movie and media headers use a timescale of 1000, so durations are in milliseconds:
        // 600 s → 600 000.
        val ms = seconds * 1000
        val matrix = ints(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000)
        // Each track is numbered i + 1, and its tkhd carries width and height shifted left 16. Its
        // sample tables give two samples of ms / 2 each, both 4 bytes, in one chunk at offset, so
        // every track reads the same 8 bytes of mdat.
        fun moov(offset: Int) = box("moov",
            box("mvhd", ints(0, 0, 0, 1000, ms, 0x10000), byteArrayOf(1, 0), ByteArray(10), matrix, ByteArray(24), ints(sizes.size + 1)),
            *sizes.mapIndexed { i, (h, w) ->
                box("trak",
                    box("tkhd", ints(3, 0, 0, i + 1, 0, ms), ByteArray(16), matrix, ints(w shl 16, h shl 16)),
                    box("mdia",
                        box("mdhd", ints(0, 0, 0, 1000, ms, 0x55c40000)),
                        box("hdlr", ints(0, 0), "vide".toByteArray(), ByteArray(13)),
                        box("minf", box("stbl",
                            box("stsd", ints(0, 1), box("H263", ByteArray(6), byteArrayOf(0, 1), ByteArray(16),
                                byteArrayOf((w shr 8).toByte(), w.toByte(), (h shr 8).toByte(), h.toByte()), ByteArray(50))),
                            box("stts", ints(0, 1, 2, ms / 2)),
                            box("stsc", ints(0, 1, 1, 2, 1)),
                            box("stsz", ints(0, 4, 2)),
                            box("stco", ints(0, 1, offset))))))
            }.toTypedArray())
        val ftyp = box("ftyp", "isom".toByteArray(), ints(0x200), "isommp41".toByteArray())
        // The moov size does not depend on offset, since every field is fixed width. So moov(0)
        // measures it, and the real chunk offset is ftyp + moov + the 8-byte mdat header, pointing
        // at mdat's body.
        return ftyp + moov(ftyp.size + moov(0).size + 8) + box("mdat", ByteArray(8))
    }
}
