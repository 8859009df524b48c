/*
 * Plain record of one episode: number, title, optional watch link, download links.
 */
package com.eldalix.app.data.model

data class Episode(
    val number: Int,
    val title: String,
    val watchLink: String?,
    val downloadLinks: List<DownloadLink>,
)
