/*
 * Models site-wide settings as one immutable kotlinx-serializable value: API base, ad and
 * smartlink HTML, member promo, Telegram download options, maintenance notice and seasonal theme.
 * Most strings default to empty, but the Telegram mode, channel type, bot username and seasonal
 * theme have non-empty defaults.
 */
package com.eldalix.app.data.model

import kotlinx.serialization.Serializable

/**
 * Site-wide configuration. Every field has a default, so a missing value
 * falls back to it.
 */
@Serializable
data class SiteConfig(
    val apiBase: String = "",

    // Ad slots (raw HTML)
    val homeAdBoxHtml: String = "",
    val tvAdBoxHtml: String = "",
    val movieBannerHtml: String = "",
    val tvShowBannerHtml: String = "",
    val downloadBannerHtml: String = "",
    val downloadNativeBannerHtml: String = "",
    val movieSidebarAdHtml: String = "",
    val movieBelowTrailerAdHtml: String = "",
    val tvShowSidebarAdHtml: String = "",
    val tvShowBelowTrailerAdHtml: String = "",
    val smartlinkDefault: String = "",
    val smartlinkMovies: String = "",
    val smartlinkTv: String = "",
    val smartlinkMobile: String = "",

    // Member / promo
    val memberPromoEnabled: Boolean = true,
    val profilePlansVisible: Boolean = true,
    val memberPromoBadge: String = "",
    val memberPromoTitle: String = "",
    val memberPromoText: String = "",
    val memberPromoCtaLabel: String = "",
    val memberPromoCtaUrl: String = "",

    // Telegram
    val telegramDownloadMode: String = "bot",
    val telegramBotUsername: String = "example_dl_bot",
    val telegramChannelType: String = "public",
    val telegramChannelUsername: String = "",
    val telegramInviteLink: String = "",

    // Maintenance
    val maintenanceMode: Boolean = false,
    val maintenanceTitle: String = "",
    val maintenanceMessage: String = "",

    // Seasonal theme mode
    val seasonalTheme: String = "auto",
) {
    /**
     * Shared instance with no arguments, so every field keeps its declared default.
     */
    companion object {
        /**
         * Despite the name, not every field is blank: memberPromoEnabled and profilePlansVisible
         * are true and telegramDownloadMode is "bot". Data class equality makes `config == EMPTY`
         * true only when every field still equals its default.
         */
        val EMPTY = SiteConfig()
    }
}
