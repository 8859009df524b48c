package com.eldalix.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.eldalix.app.data.model.MediaItem
import com.eldalix.app.data.watchlist.WatchlistManager
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ChatAndMyListTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun chatSendsAMessageAndAsksToLogInWithoutASession() {
        // The activity is kept so back can be pressed on it later.
        val activity = compose.openProfileLoggedOut()
        compose.register("Chat User", uniqueEmail(), "chatpass")
        compose.tap("Chat with admin")
        compose.waitForText("Welcome to EldaLix support! How can we help?")
        compose.onNodeWithText("Type a message").performTextInput("Where is season 3?")
        compose.onNodeWithText("Send").performClick()
        compose.waitForText("Message sent. Admin replies will appear here.")
        compose.onNodeWithText("Where is season 3?").assertExists()

        // The chat reads the session when it opens, so with the token gone it asks to log in.
        activity.onBackPressedDispatcher.onBackPressed()
        compose.waitForText("Chat with admin")
        // The session goes away while the app stays on Profile.
        signOut()
        compose.tap("Chat with admin")
        compose.waitForText("Log in from the Profile tab to chat with the admin.")
    }

    @Test
    fun myListIsEmptyThenShowsASavedTitle() {
        compose.openProfileLoggedOut()
        val email = uniqueEmail()
        compose.register("List User", email, "listpass")
        compose.tap("My List")
        compose.waitForText("Your list is empty")

        // Saved through the manager, not the UI.
        WatchlistManager.toggle(MediaItem("m1", "Moonfall Express", "", null, "movie"))
        // first is the account's list; the wait lasts until the server holds exactly m1.
        compose.waitUntil(15_000) { Stub.server.libraryOf(email).first == listOf("m1") }
        // Pulls the account list again, so a refresh started by the registration that lands
        // after the toggle cannot leave the local list behind the server.
        runBlocking { WatchlistManager.refreshFromServer() }
        compose.waitForText("Moonfall Express")
    }
}
