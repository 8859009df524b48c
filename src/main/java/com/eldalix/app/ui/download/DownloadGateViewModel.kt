/*
 * Holds the download gate's state and decides when the download may start. The route arguments
 * type, id, url, title and quality are read once from SavedStateHandle. init then starts two
 * coroutines: one follows site config and ad-free status to set the banner and sponsor link, and
 * the other counts secondsRemaining down once a second. Every state change goes through change,
 * which recomputes isReady. download starts a background count request and hands the url to
 * DownloadOpener.
 */
package com.eldalix.app.ui.download

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.eldalix.app.data.access.AccessManager
import com.eldalix.app.data.api.ApiClient
import com.eldalix.app.data.model.DownloadCountRequest
import com.eldalix.app.data.siteconfig.SiteConfigManager
import com.eldalix.app.data.siteconfig.smartlinkFor
import com.eldalix.app.util.DownloadOpener
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class DownloadGateViewModel(application: Application, savedStateHandle: SavedStateHandle) : AndroidViewModel(application) {
    /**
     * A missing argument becomes an empty string, so the rest of the class never checks for null.
     */
    private val type: String = savedStateHandle["type"] ?: ""
    private val id: String = savedStateHandle["id"] ?: ""
    private val url: String = savedStateHandle["url"] ?: ""

    private val _uiState = MutableStateFlow(
        DownloadGateUiState(
            title = savedStateHandle.get<String>("title").orEmpty(),
            quality = savedStateHandle.get<String>("quality").orEmpty(),
            isTv = type == "tv",
            isTelegram = DownloadOpener.isTelegramMessageLink(url),
        )
    )
    val uiState: StateFlow<DownloadGateUiState> = _uiState.asStateFlow()

    init {
        viewModelScope.launch {
            // Followed rather than read once, so a config or ad-free status that arrives late
            // still applies to the open gate.
            combine(SiteConfigManager.config, AccessManager.adFree, ::Pair).collect { (config, adFree) ->
                val smartlink = config.smartlinkFor(type)
                // This goes through change rather than a plain update, so isReady follows
                // needsSponsorStep: turning ad-free after the countdown has ended drops the
                // sponsor requirement and can make the gate ready at once.
                change {
                    it.copy(
                        adHtml = if (adFree) "" else config.downloadBannerHtml,
                        smartlinkUrl = smartlink,
                        needsSponsorStep = smartlink.isNotBlank() && !adFree,
                    )
                }
            }
        }
        // Each pass reads secondsRemaining from the current state. If it starts at 0 the loop
        // never runs, and only the sponsor step gates the download. Starting at 5, five one-second
        // delays bring it to 0. The coroutine ends with viewModelScope when the view model is
        // cleared.
        viewModelScope.launch {
            while (_uiState.value.secondsRemaining > 0) {
                delay(1000)
                // The tick that reaches 0 also recomputes isReady inside change, which is what
                // enables the button.
                change { it.copy(secondsRemaining = it.secondsRemaining - 1) }
            }
        }
    }

    fun startSponsorStep() {
        DownloadOpener.openExternalUrl(getApplication(), _uiState.value.smartlinkUrl)
        // The step counts as started as soon as the link is opened; nothing waits for the user to
        // come back.
        change { it.copy(sponsorStepStarted = true) }
    }

    fun download() {
        // One snapshot supplies both the count request and the file name, so they use the same
        // title and quality.
        val state = _uiState.value
        // The count is only a beacon: its failure must not stop the download.
        viewModelScope.launch { runCatching { ApiClient.service.postDownloadCount(DownloadCountRequest(type, id, state.quality)) } }
        DownloadOpener.beginDownloadOrOpen(getApplication(), url, "${state.title} ${state.quality}")
    }

    // Every change re-derives isReady: the countdown is over and any needed sponsor step started.
    private fun change(block: (DownloadGateUiState) -> DownloadGateUiState) {
        // update retries the lambda if the other coroutine writes in between, so block may run
        // more than once and must be pure; this keeps ticks and config changes from overwriting
        // each other. Example: with secondsRemaining 0, needsSponsorStep true and the step not
        // started, isReady is false; after startSponsorStep it becomes true.
        _uiState.update { old ->
            block(old).let { it.copy(isReady = it.secondsRemaining == 0 && (!it.needsSponsorStep || it.sponsorStepStarted)) }
        }
    }
}
