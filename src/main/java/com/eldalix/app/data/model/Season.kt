/*
 * Plain holder pairing a season number with its list of episodes.
 */
package com.eldalix.app.data.model

data class Season(val seasonNumber: Int, val episodes: List<Episode>)
