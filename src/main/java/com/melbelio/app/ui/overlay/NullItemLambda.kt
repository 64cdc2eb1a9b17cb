/*
 * A function that ignores its item argument and always returns null.
 */
package com.melbelio.app.ui.overlay

object NullItemLambda : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
