/*
 * Keeps per-show watched state in private SharedPreferences: each show has a string set of
 * season_episode keys, plus the season of the episode last marked watched. markEpisodeWatched
 * edits and rewrites that set; the getters read it back.
 */
package com.eldalix.app.data.repository

import android.content.Context
import android.content.SharedPreferences

class WatchedEpisodesManager(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    companion object {
        private const val PREFS_NAME = "watched_episodes_prefs"

        // Season 2, episode 5 gives "2_5", the form stored in each show's set.
        fun getEpisodeKey(seasonNum: Int, episodeNum: Int): String = "${seasonNum}_${episodeNum}"
        fun getShowKey(showId: String): String = "show_$showId"
        fun getLastSeasonKey(showId: String): String = "last_season_$showId"
    }

    fun markEpisodeWatched(showId: String, seasonNum: Int, episodeNum: Int, watched: Boolean) {
        val showKey = getShowKey(showId)
        // The stored set is copied into a new mutable set before editing, so the instance returned
        // by prefs is not changed in place.
        val currentSet = prefs.getStringSet(showKey, emptySet())?.toMutableSet() ?: mutableSetOf()
        val episodeKey = getEpisodeKey(seasonNum, episodeNum)

        if (watched) {
            currentSet.add(episodeKey)
        } else {
            currentSet.remove(episodeKey)
        }

        prefs.edit().putStringSet(showKey, currentSet).apply()

        // Only marking as watched updates the last season; unmarking leaves it unchanged.
        if (watched) {
            prefs.edit().putInt(getLastSeasonKey(showId), seasonNum).apply()
        }
    }

    fun getWatchedEpisodes(showId: String): Set<String> {
        return prefs.getStringSet(getShowKey(showId), emptySet())?.toSet() ?: emptySet()
    }

    fun getLastWatchedSeason(showId: String): Int {
        // Returns -1 when no episode of the show has been marked watched.
        return prefs.getInt(getLastSeasonKey(showId), -1)
    }
}
