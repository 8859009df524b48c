package com.eldalix.app.data.api

import com.eldalix.app.data.model.AuthResponse
import retrofit2.HttpException

/**
 * Extracts a human-readable message from a Retrofit HttpException.
 *
 * Tries to parse the error body as an {@code AuthResponse} JSON object and read
 * its {@code message} field. Falls back to {@code fallback} when:
 *  - the body is missing, empty or not valid JSON for the expected shape
 *  - the JSON decoded but the message is null/blank
 */
fun HttpException.apiMessage(fallback: String): String {
    // Reading the body can throw an IOException. An OkHttp body can be read only once, so a second
    // call here gets nothing.
    val body = runCatching { response()?.errorBody()?.string() }.getOrNull()
    return body
        ?.takeIf { it.isNotBlank() }
        ?.let {
            // Any error-body shape that AuthResponse can't decode, for example an HTML error page,
            // ends up as the fallback.
            runCatching { ApiClient.json.decodeFromString(AuthResponse.serializer(), it).message }
                .getOrNull()
        }
        ?.takeIf { it.isNotBlank() }
        ?: fallback
}
