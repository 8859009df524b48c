package com.eldalix.app.data.model

import kotlinx.serialization.Serializable

/** Phản hồi khi đăng ký mobile push. */
@Serializable
data class MobilePushSubscribeResponse(
    val success: Boolean = false,
    val topic: String? = null,
    val message: String? = null,
)
