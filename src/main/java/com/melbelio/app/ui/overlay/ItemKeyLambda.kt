/*
 * Turns a list index into that item's key by passing items[index] to key.
 */
package com.melbelio.app.ui.overlay

class ItemKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
