/*
 * Turns a list index into the key of items[index] by calling key on it.
 */
package com.melbelio.app.ui.overlay

public class ItemKeyAt(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }

}
