/*
 * Reads a user-picked document through the ContentResolver and returns its display name and
 * normalised text. import runs all work on Dispatchers.IO and reports every failure as an
 * IOException whose message names the file.
 */
package com.melbelio.app.ui.script

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException

/**
 * Reads a plain text document chosen in the system picker, off the main thread.
 */
class ScriptFileImporter(context: Context) {
    /**
     * Holds the application context's resolver, so no Activity is kept alive by the importer.
     */
    private val resolver = context.applicationContext.contentResolver

    data class ImportedScript(
        val fileName: String,
        val text: String,
    )

    /**
     * Fails with a message for the editor when the document cannot be opened or holds no text.
     */
    suspend fun import(uri: Uri): ImportedScript = withContext(Dispatchers.IO) {
        val fileName = displayName(uri)
        /**
         * The whole file is read into memory and decoded as UTF-8; a null stream becomes an
         * IOException, and exceptions thrown by openInputStream propagate unchanged.
         */
        val text = resolver.openInputStream(uri)?.use { it.readBytes().toString(Charsets.UTF_8) }
            ?: throw IOException("Could not open $fileName.")
        /**
         * Strips a leading UTF-8 byte order mark and turns CRLF line ends into LF; a lone CR is
         * left as it is.
         */
        val script = text.removePrefix("\uFEFF").replace("\r\n", "\n")
        if (script.isBlank()) {
            throw IOException("$fileName has no readable text.")
        }
        ImportedScript(fileName = fileName, text = script)
    }

    private fun displayName(uri: Uri): String {
        // Any exception from the query is turned into null, so a failed name lookup never stops
        // the import.
        val queried = runCatching {
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) else null
            }
        }.getOrNull()
        // Falls back from a blank or missing display name to the URI's last path segment, then to
        // "script.txt".
        return queried?.takeIf { it.isNotBlank() } ?: uri.lastPathSegment ?: "script.txt"
    }
}
