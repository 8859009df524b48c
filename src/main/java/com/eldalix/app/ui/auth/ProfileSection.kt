package com.eldalix.app.ui.auth

/**
 * Private to its file, so only this file can use these values.
 */
private enum class ProfileSection { OVERVIEW, EDIT, CHANGE_PASSWORD }
