package com.melbelio.app.ui.script

/**
 * The LazyColumn scroll state needed to restore a prompt.
 */
data class TeleprompterScrollPosition(
    /** Index of the item nearest the top edge of the prompt viewport. */
    val firstVisibleItemIndex: Int = 0,
    /** Exact pixel distance from that item to the top edge. */
    val firstVisibleItemScrollOffset: Int = 0,
) {
    /**
     * Rejects negative values, so a copy with a negative index or offset also throws.
     */
    init {
        require(firstVisibleItemIndex >= 0) { "Item index cannot be negative." }
        require(firstVisibleItemScrollOffset >= 0) { "Scroll offset cannot be negative." }
    }
}
