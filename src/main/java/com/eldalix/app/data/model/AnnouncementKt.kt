@file:JvmName("AnnouncementKt")

package com.eldalix.app.data.model

/**
 * First non-blank of id, hash, timestamp, title+body; empty if all blank.
 */
fun Announcement.dedupKey(): String = listOf(id, payloadHash, createdAt, title + body).firstOrNull { it.isNotBlank() }.orEmpty()
