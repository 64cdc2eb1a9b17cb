package com.melbelio.app.ui.script

/**
 * Key/value storage in which every value is a String.
 */
interface TeleprompterPreferenceStore {
    fun contains(key: String): Boolean

    fun getString(key: String): String?

    /** A null value removes its key. */
    fun update(values: Map<String, String?>)
}
