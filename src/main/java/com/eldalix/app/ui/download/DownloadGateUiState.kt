/*
 * Carries the download gate screen state: title, quality and source flags, ad markup and sponsor
 * link progress. Its countdown defaults to ten seconds and starts not ready.
 */
package com.eldalix.app.ui.download

data class DownloadGateUiState(
    val title: String = "",
    val quality: String = "video",
    val isTv: Boolean = false,
    val isTelegram: Boolean = false,

    // Ad
    val adHtml: String = "",

    // Sponsor/smartlink step
    val needsSponsorStep: Boolean = false,
    val smartlinkUrl: String = "",
    val sponsorStepStarted: Boolean = false,

    // Timer
    val secondsRemaining: Int = 10,
    val isReady: Boolean = false
)
