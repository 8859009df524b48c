package com.eldalix.app.ui.download

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
// PLACEHOLDER: replaced by the issue that asks for this screen.
class DownloadGateViewModel(application: Application, savedStateHandle: SavedStateHandle) : AndroidViewModel(application)
