/*
 * Grid view model fixed to TV shows, using the default repository.
 */
package com.eldalix.app.ui.grid

class TvGridViewModel : GridViewModel(MediaType.TV)
