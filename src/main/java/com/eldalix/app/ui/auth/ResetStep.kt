/*
 * Stages of the reset flow, from asking for a code to finishing.
 */
package com.eldalix.app.ui.auth

enum class ResetStep { RequestOtp, EnterOtp, Done }
