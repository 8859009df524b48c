/*
 * Runs two authenticated chat calls. Each reads the current token once from TokenStore, sends it
 * as a Bearer header, and wraps the server's messages in a Result. A missing token or any thrown
 * error becomes Result.failure instead of reaching the caller.
 */
package com.eldalix.app.data.chat

import com.eldalix.app.data.api.ApiClient
import com.eldalix.app.data.api.FszApiService
import com.eldalix.app.data.auth.TokenStore
import com.eldalix.app.data.model.ChatMessage
import com.eldalix.app.data.model.SendChatMessageRequest
import kotlinx.coroutines.flow.first

class ChatRepository(
    private val tokenStore: TokenStore,
    private val api: FszApiService = ApiClient.service
) {
    /**
     * Возвращает пару:
     *  - список сообщений
     *  - unreadForUser с сервера
     */
    suspend fun fetchMessages(): Result<Pair<List<ChatMessage>, Int>> {
        return try {
            // first() takes only the value stored right now; when it is null, error() throws an
            // IllegalStateException that the catch below turns into a failure.
            val token = tokenStore.tokenFlow.first()
                ?: error("Not logged in")

            // getChat(...) возвращает ChatResponse(messages, unreadForUser)
            val response = api.getChat("Bearer $token")
            // response.messages — список сообщений
            // response.unreadForUser — "сколько для тебя ещё непрочитано на сервере"

            Result.success(response.messages to response.unreadForUser)
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    suspend fun sendMessage(message: String): Result<List<ChatMessage>> {
        return try {
            val token = tokenStore.tokenFlow.first()
                ?: error("Not logged in")

            val payload = SendChatMessageRequest(message = message)
            val response = api.sendChatMessage("Bearer $token", payload)
            // The result is the message list returned by the server, not the single sent message.
            Result.success(response.messages)
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }
}
