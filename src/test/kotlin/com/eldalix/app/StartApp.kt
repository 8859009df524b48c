package com.eldalix.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app here, where Robolectric is its host: `mvn -q test -Dtest=StartApp`. Starts the
 * API stub server, launches MainActivity, waits for Home to show the catalog and writes a
 * screenshot to target/screens/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        // launchApp starts the stub first, so the app's API setting already points at it.
        val activity = launchApp().get()
        // Home is taken as loaded once this catalog heading shows, within the 15 s default.
        compose.waitForText("Latest Movies")
        // The screens.dir property overrides the output folder.
        val shot = activity.saveScreenshot(File(System.getProperty("screens.dir") ?: "target/screens", "home.png"))
        println("StartApp: API stub at ${Stub.server.baseUrl}; screenshot ${shot.absolutePath}")
    }
}
