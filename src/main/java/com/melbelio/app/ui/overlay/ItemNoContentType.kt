/*
 * Content-type function that returns null for any item it is given.
 */
package com.melbelio.app.ui.overlay

object ItemNoContentType : (Any?) -> Void? {
    override fun invoke(it: Any?): Nothing? = null
}
