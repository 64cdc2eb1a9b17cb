/*
 * Adapts TeleprompterPreferenceStore to SharedPreferences: string reads return null when the key
 * is missing, and a null value in an update removes that key.
 */
package com.melbelio.app.ui.script

import android.content.SharedPreferences

/**
 * TeleprompterPreferenceStore over SharedPreferences; each update is written in one commit.
 */
class SharedPreferencesTeleprompterPreferenceStore(
    private val preferences: SharedPreferences,
) : TeleprompterPreferenceStore {
    override fun contains(key: String): Boolean = preferences.contains(key)

    override fun getString(key: String): String? = preferences.getString(key, null)

    override fun update(values: Map<String, String?>) {
        val editor = preferences.edit()
        values.forEach { (key, value) ->
            if (value == null) editor.remove(key) else editor.putString(key, value)
        }
        // commit writes synchronously on the calling thread before returning.
        editor.commit()
    }
}
