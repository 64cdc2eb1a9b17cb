/*
 * Turns a list index into that item's content type by passing items[index] to contentType.
 */
package com.melbelio.app.ui.overlay

class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
