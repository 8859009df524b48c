package com.eldalix.app.ui.announcements

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Unread announcements count behind the Home bell; Home sets it after a load, and opening the
 * announcements list clears it.
 */
object AnnouncementsUnread {
    private val _count = MutableStateFlow(0)
    val count: StateFlow<Int> = _count.asStateFlow()

    /**
     * This overwrites rather than adds, and the announcements list clears it with set(0).
     */
    fun set(n: Int) {
        _count.value = n
    }
}
