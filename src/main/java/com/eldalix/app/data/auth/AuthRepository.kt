/*
 * Wraps the authentication calls of FszApiService in suspend functions that report outcomes as
 * Result values, and keeps the session token in TokenStore. Register and login save the returned
 * token. currentUser, updateProfile and changePassword read the first value of tokenFlow and send
 * it as a "Bearer" header. Logout only clears the stored token. So a successful register or login
 * must come before the token-based calls; otherwise they return null or fail with "Not logged in".
 */
package com.eldalix.app.data.auth

import com.eldalix.app.data.api.ApiClient
import com.eldalix.app.data.api.FszApiService
import com.eldalix.app.data.api.apiMessage
import com.eldalix.app.data.model.ChangePasswordRequest
import com.eldalix.app.data.model.ForgotPasswordRequest
import com.eldalix.app.data.model.LoginRequest
import com.eldalix.app.data.model.RegisterRequest
import com.eldalix.app.data.model.ResetPasswordRequest
import com.eldalix.app.data.model.UpdateProfileRequest
import com.eldalix.app.data.model.UserProfile
import kotlinx.coroutines.flow.first
import retrofit2.HttpException

/**
 * AuthRepository — handles register, login, logout, fetch profile.
 * Token is saved automatically via TokenStore on success.
 */
class AuthRepository(
    private val tokenStore: TokenStore,
    private val api: FszApiService = ApiClient.service
) {

    // ── Register ──────────────────────────────────────────────────────────────

    suspend fun register(
        name: String,
        email: String,
        mobile: String,
        password: String
    ): Result<UserProfile> {
        return try {
            val response = api.register(
                RegisterRequest(name, email, mobile, password)
            )
            // All three conditions must hold: the success flag, a token and a user. A reply with
            // success true but no token counts as a failure. That throw is caught by the Throwable
            // branch below and becomes Result.failure carrying the server message or the fallback
            // text.
            if (response.success && response.token != null && response.user != null) {
                tokenStore.saveToken(response.token)
                Result.success(response.user)
            } else {
                throw IllegalStateException(response.message ?: "Registration failed")
            }
        } catch (e: HttpException) {
            // Non-2xx replies arrive as HttpException. They are rewrapped as
            // IllegalStateException, so callers read every failure message the same way, with
            // "Registration failed" passed to apiMessage as the fallback.
            Result.failure(IllegalStateException(e.apiMessage("Registration failed")))
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    // ── Login ─────────────────────────────────────────────────────────────────

    suspend fun login(email: String, password: String): Result<UserProfile> {
        return try {
            val response = api.login(
                LoginRequest(email, password)
            )
            if (response.success && response.token != null && response.user != null) {
                tokenStore.saveToken(response.token)
                Result.success(response.user)
            } else {
                throw IllegalStateException(response.message ?: "Invalid email or password")
            }
        } catch (e: HttpException) {
            // The fallback depends on the status. For example, a 401 reply gives "Invalid email or
            // password", while a 500 gives "Login failed. Please try again."
            val fallback = if (e.code() == 401) "Invalid email or password" else "Login failed. Please try again."
            Result.failure(IllegalStateException(e.apiMessage(fallback)))
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    // ── Logout ────────────────────────────────────────────────────────────────

    suspend fun logout() {
        // No API call is made here. Only the locally stored token is removed, after which
        // isLoggedIn reports false.
        tokenStore.clearToken()
    }

    // ── Forgot / reset password ───────────────────────────────────────────────

    suspend fun forgotPassword(email: String): Result<String> {
        return try {
            val response = api.forgotPassword(ForgotPasswordRequest(email))
            // No success flag is checked. Any reply that parses counts as success, and a null
            // message is replaced by neutral text that does not reveal whether the account exists.
            Result.success(response.message ?: "If an account exists for that email, a code has been sent.")
        } catch (e: HttpException) {
            Result.failure(IllegalStateException(e.apiMessage("Unable to send reset code. Please try again.")))
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    suspend fun resetPassword(email: String, otp: String, newPassword: String): Result<Unit> {
        return try {
            val response = api.resetPassword(ResetPasswordRequest(email, otp, newPassword))
            // A false flag is returned directly as a failure instead of being thrown. No token is
            // saved, so a fresh token still has to come from login.
            if (response.success) Result.success(Unit)
            else Result.failure(IllegalStateException(response.message ?: "Unable to reset password"))
        } catch (e: HttpException) {
            Result.failure(IllegalStateException(e.apiMessage("Unable to reset password. Please check your code and try again.")))
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    // ── Get current user (needs stored token) ─────────────────────────────────

    suspend fun currentUser(): Result<UserProfile>? {
        // Returning null means no token is stored. This is different from Result.failure, which
        // means the request was made and rejected or failed. first() waits for the flow's first
        // emission.
        val token = tokenStore.tokenFlow.first() ?: return null
        return try {
            // The stored token is sent with the "Bearer " prefix. The raw stored value never
            // includes it.
            val response = api.me("Bearer $token")
            if (response.success && response.user != null) {
                Result.success(response.user)
            } else {
                throw IllegalStateException(response.message ?: "Session expired")
            }
        } catch (e: HttpException) {
            Result.failure(IllegalStateException(e.apiMessage("Session expired")))
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    // ── Check if stored token exists ──────────────────────────────────────────

    suspend fun isLoggedIn(): Boolean = tokenStore.tokenFlow.first() != null

    /**
     * Returns the raw token without the "Bearer " prefix, or null when none is stored.
     */
    suspend fun getToken(): String? = tokenStore.tokenFlow.first()

    // ── Update Profile ────────────────────────────────────────────────────────

    suspend fun updateProfile(req: UpdateProfileRequest): Result<UserProfile> {
        return try {
            // The missing-token case is thrown inside try, so it comes back as Result.failure("Not
            // logged in") rather than null as in currentUser.
            val token = tokenStore.tokenFlow.first()
                ?: throw IllegalStateException("Not logged in")
            // On success the returned user is passed through. The stored token is left as it is.
            val response = api.updateProfile("Bearer $token", req)
            if (response.success && response.user != null) {
                Result.success(response.user)
            } else {
                throw IllegalStateException(response.message ?: "Profile update failed")
            }
        } catch (e: HttpException) {
            Result.failure(IllegalStateException(e.apiMessage("Profile update failed")))
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    // ── Change Password ───────────────────────────────────────────────────────

    suspend fun changePassword(currentPassword: String, newPassword: String): Result<Unit> {
        return try {
            val token = tokenStore.tokenFlow.first()
                ?: throw IllegalStateException("Not logged in")
            val response = api.changePassword(
                "Bearer $token",
                ChangePasswordRequest(currentPassword, newPassword)
            )
            // Only the success flag is checked. The stored token is not replaced after a password
            // change.
            if (response.success) Result.success(Unit)
            else Result.failure(IllegalStateException(response.message ?: "Password change failed"))
        } catch (e: HttpException) {
            Result.failure(IllegalStateException(e.apiMessage("Password change failed")))
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }
}
