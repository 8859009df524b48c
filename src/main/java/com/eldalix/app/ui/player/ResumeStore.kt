package com.eldalix.app.ui.player

import android.content.Context

/**
 * Playback position persistence in SharedPreferences.
 * Two guards prevent saving unusable positions:
 *   RESUME_MIN_T   — never save before 8 s
 *   RESUME_END_GAP — don't save within 20 s of the end
 */
object ResumeStore {
    private const val PREFS_NAME = "fsz_resume_v1"
    private const val RESUME_MIN_T = 8L
    private const val RESUME_END_GAP = 20L

    // Simple string hash → key suffix.
    private fun key(id: String): String {
        var hash = 0
        // Computes hash * 31 + code in Int arithmetic, wrapping on overflow, so distinct ids can
        // share a key.
        for (c in id) hash = (hash shl 5) - hash + c.code
        return "pos_$hash"
    }

    /** Persist [positionMs]; clears if too early or too close to the end. Skips when [durationMs] is not positive. */
    fun save(context: Context, id: String, positionMs: Long, durationMs: Long) {
        // Unknown or zero duration leaves any stored position untouched rather than clearing it.
        if (durationMs <= 0) return
        val posSec = positionMs / 1000
        val durSec = durationMs / 1000
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // With durations under 28 s every position falls outside the window, so the entry is
        // always removed.
        if (posSec < RESUME_MIN_T || posSec > durSec - RESUME_END_GAP)
            prefs.edit().remove(key(id)).apply()
        else
            prefs.edit().putLong(key(id), positionMs).apply()
    }

    /** Returns the saved position in ms, or null if none / not saved yet. */
    fun get(context: Context, id: String): Long? {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // -1 marks absence; a stored 0 also reads as null, though save never stores below 8 s.
        return prefs.getLong(key(id), -1L).takeIf { it > 0L }
    }

    fun clear(context: Context, id: String) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().remove(key(id)).apply()
    }
}
