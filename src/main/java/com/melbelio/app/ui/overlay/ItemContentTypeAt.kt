/*
 * Turns a list index into the content type of items[index] by calling contentType on it.
 */
package com.melbelio.app.ui.overlay

public class ItemContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }

}
