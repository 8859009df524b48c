/*
 * Runs the account flows of the Profile tab against the stub server: registering, editing,
 * changing the password, logging out and in, the server's error messages, resetting the password
 * with a mailed code, and the theme setting. The top-level helpers are ComposeTestRule extensions
 * shared by these flows. openProfileLoggedOut signs out before launching, so each flow starts at
 * the login form, and register leaves the new account logged in on its overview. The small-screen
 * qualifier can push fields off screen, so tap and type scroll to each node first.
 */
package com.eldalix.app

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * nanoTime makes each address new, so registering never runs into an address left on the stub by
 * an earlier test.
 */
fun uniqueEmail() = "u${System.nanoTime()}@example.test"

fun ComposeTestRule.tap(text: String) = onNodeWithText(text).performScrollTo().performClick()

/**
 * Replaces rather than appends, so a field that already holds text, such as a rejected password,
 * can be typed again.
 */
fun ComposeTestRule.type(label: String, value: String) = onNodeWithText(label).performScrollTo().performTextReplacement(value)

/** Starts the app logged out and opens Profile from the bottom bar. */
fun ComposeTestRule.openProfileLoggedOut(): MainActivity {
    signOut()
    val activity = launchApp().get()
    waitForText("Profile")
    onNodeWithText("Profile").performClick()
    waitForText("Welcome back")
    return activity
}

fun ComposeTestRule.register(name: String, email: String, password: String) {
    tap("New here? Create an account")
    type("Name", name)
    type("Email", email)
    // The mobile number is the same for every account; only name, email and password vary.
    type("Mobile", "+15550100")
    type("Password", password)
    tap("Create account")
    // Edit profile appears only once registration succeeded and the overview is open.
    waitForText("Edit profile")
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ProfileTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun registerEditChangePasswordLogOutAndLogIn() {
        compose.openProfileLoggedOut()
        val email = uniqueEmail()
        compose.register("Ann Lee", email, "firstpass")
        compose.onNodeWithText(email).assertExists()
        // A new account starts on the free plan without ad-free.
        compose.onNodeWithText("Plan: free-member").assertExists()
        compose.onNodeWithText("Ad-free: No").assertExists()

        compose.tap("Edit profile")
        compose.type("Name", "Ann Smith")
        compose.tap("Save")
        compose.waitForText("Profile updated successfully!")
        compose.tap("Back")
        compose.waitForText("Edit profile")
        compose.onNodeWithText("Ann Smith").assertExists()
        // Leaving a section clears its message.
        compose.onNodeWithText("Profile updated successfully!").assertDoesNotExist()

        // A wrong current password keeps the section open with the server's message.
        compose.tap("Change password")
        compose.type("Current password", "wrongpass")
        compose.type("New password", "secondpass")
        compose.tap("Update password")
        // The section stays open, so the same fields are retyped below.
        compose.waitForText("Current password is incorrect")
        compose.type("Current password", "firstpass")
        compose.tap("Update password")
        // Success goes back to the overview, which still shows the success message.
        compose.waitForText("Password changed successfully!")
        compose.onNodeWithText("Edit profile").assertExists()

        compose.tap("Log out")
        compose.waitForText("Welcome back")
        compose.type("Email", email)
        compose.type("Password", "secondpass")
        compose.tap("Log in")
        compose.waitForText("Ann Smith")
        // The success message does not survive logging out and back in.
        compose.onNodeWithText("Password changed successfully!").assertDoesNotExist()
    }

    @Test
    fun wrongPasswordAndTakenEmailShowTheServerMessages() {
        compose.openProfileLoggedOut()
        // Uses an account the stub already knows, with a wrong password first.
        compose.type("Email", "vip@example.test")
        compose.type("Password", "not-it")
        compose.tap("Log in")
        compose.waitForText("Invalid email or password")
        compose.type("Password", "vippass1")
        compose.tap("Log in")
        compose.waitForText("VIP Member")
        compose.onNodeWithText("Plan: premium").assertExists()
        compose.onNodeWithText("Status: active").assertExists()
        compose.onNodeWithText("Ad-free: Yes").assertExists()

        compose.tap("Log out")
        compose.waitForText("Welcome back")
        compose.tap("New here? Create an account")
        compose.type("Name", "Someone")
        // Registering an address the stub already has must fail with the server's message.
        compose.type("Email", "demo@example.test")
        compose.type("Password", "whatever1")
        compose.tap("Create account")
        compose.waitForText("Email is already registered")
    }

    @Test
    fun resetPasswordWithTheMailedCode() {
        compose.openProfileLoggedOut()
        val email = uniqueEmail()
        compose.register("Reset Me", email, "oldpass1")
        compose.tap("Log out")
        compose.waitForText("Welcome back")
        compose.tap("Forgot password?")
        compose.type("Email", email)
        compose.tap("Send code")
        compose.waitForText("A reset code has been sent to $email.")
        // The stub keeps the code it mailed, keyed by email; getValue throws if none was sent.
        val code = Stub.server.resetCodes.getValue(email)
        // Picks a code sure to differ from the real one: 111111, unless that is the real code,
        // then 222222.
        compose.type("Code", if (code == "111111") "222222" else "111111")
        compose.type("New password", "newpass1")
        compose.tap("Set new password")
        compose.waitForText("Invalid or expired code")
        compose.type("Code", code)
        compose.tap("Set new password")
        compose.waitForText("Your password has been changed", substring = true)
        compose.tap("Back")
        compose.waitForText("Welcome back")
        compose.type("Email", email)
        compose.type("Password", "newpass1")
        compose.tap("Log in")
        compose.waitForText("Reset Me")
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun themeChoiceReThemesAtOnce() {
        val activity = compose.openProfileLoggedOut()
        compose.register("Theme User", uniqueEmail(), "themepass")
        val prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        compose.tap("Dark")
        compose.waitForIdle()
        // Dark is stored as "dark" under PREF_THEME_MODE.
        assertEquals("dark", prefs.getString(PREF_THEME_MODE, null))
        // The opaque black background shows right after the tap, with no relaunch.
        assertEquals(0xFF000000.toInt(), activity.backgroundPixel())
        compose.tap("Light")
        compose.waitForIdle()
        // Light gives the opaque 0xFFF2F2F2 background.
        assertEquals(0xFFF2F2F2.toInt(), activity.backgroundPixel())
        // System removes the key; the host here is not in night mode, so the light scheme stays.
        compose.tap("System")
        compose.waitForIdle()
        assertNull(prefs.getString(PREF_THEME_MODE, null))
        assertEquals(0xFFF2F2F2.toInt(), activity.backgroundPixel())
    }

    /** A point in the screen's right padding, where only the theme background is drawn. */
    private fun Activity.backgroundPixel(): Int {
        val view = window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // Samples 4 px in from the right edge, a third of the way down.
        return bitmap.getPixel(view.width - 4, view.height / 3)
    }
}
