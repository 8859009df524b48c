package com.eldalix.app

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.eldalix.app.ui.player.ResumeStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResumeStoreTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun savesOnlyInsideTheResumeWindow() {
        // Any string works as the id; the asserts only need one id used for all saves and a
        // different one never saved.
        val id = "Film" + "https://cdn.test/film.mp4"
        ResumeStore.save(app, id, 60_000, 600_000)
        assertEquals(60_000L, ResumeStore.get(app, id))
        // An unknown duration leaves the stored position alone.
        ResumeStore.save(app, id, 5_000, 0)
        assertEquals(60_000L, ResumeStore.get(app, id))
        // Before 8 s the position is dropped.
        ResumeStore.save(app, id, 7_000, 600_000)
        // 7 s is under the 8 s floor, and the save also clears the 60 s stored earlier.
        assertNull(ResumeStore.get(app, id))
        // Stores a position again, so the next assert shows a save near the end clearing a stored
        // value.
        ResumeStore.save(app, id, 100_000, 600_000)
        // Within 20 s of the end it is dropped too.
        ResumeStore.save(app, id, 581_000, 600_000)
        // 581 s of 600 s leaves 19 s, under the 20 s margin.
        assertNull(ResumeStore.get(app, id))
        assertNull(ResumeStore.get(app, "other"))
    }
}
