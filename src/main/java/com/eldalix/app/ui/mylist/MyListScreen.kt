package com.eldalix.app.ui.mylist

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
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.eldalix.app.ui.grid.PosterCard
import com.eldalix.app.ui.nav.Screen
import com.eldalix.app.ui.theme.LocalFszColors

@Composable
fun MyListScreen(viewModel: MyListViewModel, navigate: (String) -> Unit) {
    val state by viewModel.uiState.collectAsState()
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        Text(
            "My List",
            style = MaterialTheme.typography.titleLarge,
            color = MaterialTheme.colorScheme.onBackground,
            modifier = Modifier.padding(16.dp),
        )
        // A reload keeps the current items on screen, so progress shows above them, not instead.
        if (state.isLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (state.items.isEmpty()) {
            if (!state.isLoading) Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("Your list is empty", color = LocalFszColors.current.muted)
            }
        } else {
            LazyVerticalGrid(
                columns = GridCells.Adaptive(minSize = 110.dp),
                contentPadding = PaddingValues(12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                items(state.items, key = { "${it.type}:${it.id}" }) { item ->
                    PosterCard(item, item.year?.toString()) { navigate(Screen.Detail.route(item.type, item.id)) }
                }
            }
        }
    }
}
