package com.eldalix.app.ui.search

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.eldalix.app.data.model.MediaItem
import com.eldalix.app.ui.grid.PosterCard
import com.eldalix.app.ui.theme.LocalFszColors

@Composable
fun SearchScreen(vm: SearchViewModel, onOpen: (MediaItem) -> Unit) {
    val state by vm.uiState.collectAsState()
    val muted = LocalFszColors.current.muted
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        OutlinedTextField(
            value = state.query,
            onValueChange = vm::onQueryChange,
            singleLine = true,
            leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
            placeholder = { Text("Search movies and TV shows") },
            modifier = Modifier.fillMaxWidth().padding(16.dp)
        )
        Box(Modifier.fillMaxSize()) {
            when {
                state.isLoading -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                state.searched && state.results.isEmpty() ->
                    Text("No results", color = muted, modifier = Modifier.align(Alignment.Center).padding(24.dp))
                !state.searched -> Text(
                    "Type a title to find movies and TV shows",
                    color = muted,
                    modifier = Modifier.align(Alignment.Center).padding(24.dp)
                )
                else -> LazyVerticalGrid(
                    columns = GridCells.Adaptive(104.dp),
                    contentPadding = PaddingValues(start = 12.dp, end = 12.dp, bottom = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    modifier = Modifier.fillMaxSize()
                ) {
                    // Movies and shows can share an id, so the type is part of the key.
                    items(state.results, key = { it.type + it.id }) { item ->
                        val kind = if (item.type == "tv") "TV" else "Movie"
                        PosterCard(item, subtitle = listOfNotNull(item.year?.toString(), kind).joinToString(" · ")) {
                            onOpen(item)
                        }
                    }
                }
            }
        }
    }
}
