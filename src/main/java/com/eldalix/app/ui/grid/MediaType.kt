/*
 * Selects which content kind a grid loads: movies or TV shows.
 */
package com.eldalix.app.ui.grid

enum class MediaType {
    MOVIE,
    TV
}
