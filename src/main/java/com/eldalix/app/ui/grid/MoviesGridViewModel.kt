/*
 * Grid view model fixed to movies, built with the default repository.
 */
package com.eldalix.app.ui.grid

class MoviesGridViewModel : GridViewModel(MediaType.MOVIE)
