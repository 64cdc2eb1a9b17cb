/*
 * Converts script lists to a line-based text form and parses that form back. The output starts
 * with a header line and a count. Each script then writes id, name and text as a length line
 * followed by exactly that many characters and a newline, then both timestamps on their own lines.
 * decode returns null instead of throwing on any malformed input.
 */
package com.melbelio.app.ui.script

object TeleprompterScriptCodec {
    private const val MAGIC = "AIRTAKE_SCRIPTS_V1"

    fun encode(scripts: List<TeleprompterScript>): String =
        buildString {
            appendLine(MAGIC)
            appendLine(scripts.size)
            scripts.forEach { script ->
                appendField(script.id)
                appendField(script.name)
                appendField(script.text)
                appendLine(script.createdAtMs)
                appendLine(script.updatedAtMs)
            }
        }

    fun decode(encoded: String): List<TeleprompterScript>? =
        runCatching {
            val reader = LengthPrefixedReader(encoded)
            require(reader.readLine() == MAGIC)
            val count = reader.readLine().toInt()
            // Caps the count at the input length before List allocates, so a count of 1000000 from
            // a 50-character input fails here.
            require(count in 0..encoded.length)
            // Characters left over after the last script make the whole decode fail.
            List(count) {
                TeleprompterScript(
                    id = reader.readField(),
                    name = reader.readField(),
                    text = reader.readField(),
                    createdAtMs = reader.readLine().toLong(),
                    updatedAtMs = reader.readLine().toLong(),
                )
            }.also { require(reader.isAtEnd) }
        }.getOrNull()

    private fun StringBuilder.appendField(value: String) {
        appendLine(value.length)
        append(value)
        appendLine()
    }

    private class LengthPrefixedReader(private val source: String) {
        private var cursor = 0

        val isAtEnd: Boolean
            get() = cursor == source.length

        fun readLine(): String {
            val end = source.indexOf('\n', cursor)
            // indexOf returns -1 when no newline remains, which fails this check.
            require(end >= cursor)
            return source.substring(cursor, end).also { cursor = end + 1 }
        }

        fun readField(): String {
            val length = readLine().toInt()
            require(length >= 0)
            val end = cursor + length
            // Confirms that the field ends in its own newline; for example, length 3 at cursor 10
            // needs '\n' at index 13, and the cursor then moves to 14. The end >= cursor test
            // rejects integer overflow.
            require(end >= cursor && end < source.length && source[end] == '\n')
            return source.substring(cursor, end).also { cursor = end + 1 }
        }
    }
}
