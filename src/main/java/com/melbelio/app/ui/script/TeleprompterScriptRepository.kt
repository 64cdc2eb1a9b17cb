package com.melbelio.app.ui.script

import android.content.SharedPreferences
import java.util.UUID
import kotlin.comparisons.compareBy

/**
 * Owns persistence and integrity rules for the local teleprompter script library.
 *
 * A mutation either persists the complete next library snapshot and returns it,
 * or performs no mutation. This keeps the script list and selection cohesive.
 */
class TeleprompterScriptRepository(
    private val store: TeleprompterPreferenceStore,
    private val timeSource: () -> Long,
    private val idSource: () -> String,
) {
    constructor(
        preferences: SharedPreferences,
    ) : this(
        store = SharedPreferencesTeleprompterPreferenceStore(preferences),
        timeSource = System::currentTimeMillis,
        idSource = { UUID.randomUUID().toString() },
    )

    /**
     * Guards each read-modify-write on this instance only, because another instance has its own
     * lock.
     */
    private val lock = Any()

    /** Loads the current library, migrating a legacy single script on first use. */
    fun load(): TeleprompterScriptLibrary = synchronized(lock) { loadInternal() }

    /** Returns a snapshot of a saved script, or null when the id is unknown. */
    fun script(id: String): TeleprompterScript? = synchronized(lock) {
        loadInternal().scripts.firstOrNull { it.id == id }
    }

    /**
     * Adds a new script and selects it in the same atomic update. The visible
     * name is trimmed; script text is deliberately stored verbatim.
     */
    fun create(name: String, text: String): TeleprompterScript = synchronized(lock) {
        val current = loadInternal()
        // Validation precedes persist, so a blank name or text throws IllegalArgumentException and
        // the new script is not written.
        val validatedName = name.validatedName()
        val validatedText = text.validatedText()
        // A negative clock reading is clamped to zero, since sanitize drops scripts with negative
        // creation times.
        val now = timeSource().coerceAtLeast(0L)
        val script = TeleprompterScript(
            id = generateUniqueId(current.scripts),
            name = validatedName,
            text = validatedText,
            createdAtMs = now,
            updatedAtMs = now,
        )
        persist(current.scripts + script, selectedScriptId = script.id)
        script
    }

    /**
     * Replaces editable fields, selects the script and orders it after any
     * earlier edit. A coarse or skewed clock never moves its timestamp
     * into the past.
     */
    fun update(id: String, name: String, text: String): TeleprompterScript = synchronized(lock) {
        val current = loadInternal()
        val existing = current.scripts.firstOrNull { it.id == id }
            ?: throw NoSuchElementException("No teleprompter script exists for id '$id'.")
        val now = timeSource().coerceAtLeast(0L)
        val updated = existing.copy(
            name = name.validatedName(),
            text = text.validatedText(),
            updatedAtMs = if (existing.updatedAtMs == Long.MAX_VALUE) {
                // Adding one here would overflow to a negative value, which sanitize would later
                // reject as malformed.
                Long.MAX_VALUE
            } else {
                // Keeps edits strictly ordered: if the stored value is 1000 and the clock reads
                // 900 or 1000, the result is 1001.
                maxOf(now, existing.updatedAtMs + 1L)
            },
        )
        val nextScripts = current.scripts.map { if (it.id == id) updated else it }
        persist(nextScripts, selectedScriptId = id)
        updated
    }

    /**
     * Selects a saved script, or null for a deliberately blank preparation
     * state. An unknown id fails without side effects.
     */
    fun select(id: String?): TeleprompterScript? = synchronized(lock) {
        val current = loadInternal()
        val selected = if (id == null) {
            null
        } else {
            current.scripts.firstOrNull { it.id == id }
                ?: throw NoSuchElementException("No teleprompter script exists for id '$id'.")
        }
        // Even a null selection is persisted, which also clears the mirrored legacy text.
        persist(current.scripts, selected?.id)
        selected
    }

    /**
     * Removes a saved script. Deleting the selected one automatically moves
     * to the most recently updated remaining script and clears to an empty
     * preparation state only when the collection becomes empty.
     */
    fun delete(id: String): TeleprompterScriptLibrary = synchronized(lock) {
        val current = loadInternal()
        if (current.scripts.none { it.id == id }) {
            throw NoSuchElementException("No teleprompter script exists for id '$id'.")
        }
        val remaining = current.scripts.filterNot { it.id == id }
        val nextSelectedId = when {
            // Falls back to the most recent remaining script, or null when none remain.
            current.selectedScriptId == id -> remaining.maxWithOrNull(MOST_RECENT_ORDER)?.id
            else -> current.selectedScriptId
        }
        persist(remaining, nextSelectedId)
    }

    private fun loadInternal(): TeleprompterScriptLibrary {
        // An absent library key means first use, and the legacy script, if any, becomes the
        // initial library.
        if (!store.contains(LIBRARY_KEY)) return migrateLegacyScript()

        // Undecodable library data is replaced by the legacy script or an empty library, and its
        // contents are not kept.
        val decoded = TeleprompterScriptCodec.decode(store.getString(LIBRARY_KEY).orEmpty())
            ?: return recoverFromLegacyScript()

        val sanitized = sanitize(decoded)
        val rawSelectedId = store.getString(SELECTED_SCRIPT_KEY)
        val selectedId = rawSelectedId?.takeIf { id -> sanitized.any { it.id == id } }
        // Only writes back when stored data needed repair, so an ordinary read leaves the store
        // untouched.
        val needsRepair = sanitized != decoded || selectedId != rawSelectedId
        return if (needsRepair) {
            persist(sanitized, selectedId)
        } else {
            snapshot(sanitized, selectedId)
        }
    }

    private fun migrateLegacyScript(): TeleprompterScriptLibrary {
        // A blank or absent legacy body means there is nothing to migrate.
        val legacyText = store.getString(LEGACY_SCRIPT_KEY).orEmpty()
        if (legacyText.isBlank()) return persist(scripts = emptyList(), selectedScriptId = null)

        val now = timeSource().coerceAtLeast(0L)
        val migrated = TeleprompterScript(
            id = generateUniqueId(emptyList()),
            name = LEGACY_SCRIPT_NAME,
            text = legacyText,
            createdAtMs = now,
            updatedAtMs = now,
        )
        return persist(listOf(migrated), selectedScriptId = migrated.id)
    }

    private fun recoverFromLegacyScript(): TeleprompterScriptLibrary {
        val legacyText = store.getString(LEGACY_SCRIPT_KEY).orEmpty()
        if (legacyText.isBlank()) return persist(emptyList(), selectedScriptId = null)

        val now = timeSource().coerceAtLeast(0L)
        val recovered = TeleprompterScript(
            id = generateUniqueId(emptyList()),
            name = LEGACY_SCRIPT_NAME,
            text = legacyText,
            createdAtMs = now,
            updatedAtMs = now,
        )
        return persist(listOf(recovered), selectedScriptId = recovered.id)
    }

    private fun sanitize(scripts: List<TeleprompterScript>): List<TeleprompterScript> {
        val byId = linkedMapOf<String, TeleprompterScript>()
        scripts.forEach { candidate ->
            val wellFormed = candidate.id.isNotBlank() &&
                candidate.name.isNotBlank() &&
                candidate.text.isNotBlank() &&
                candidate.createdAtMs >= 0L &&
                candidate.updatedAtMs >= candidate.createdAtMs
            // Entries with a blank field, a negative creation time or an update earlier than
            // creation are dropped.
            if (!wellFormed) return@forEach

            val normalized = candidate.copy(name = candidate.name.trim())
            val existing = byId[normalized.id]
            // Duplicate ids keep the most recent copy by MOST_RECENT_ORDER, at the position where
            // the id first appeared.
            if (existing == null || MOST_RECENT_ORDER.compare(normalized, existing) > 0) {
                byId[normalized.id] = normalized
            }
        }
        return byId.values.toList()
    }

    private fun persist(
        scripts: List<TeleprompterScript>,
        selectedScriptId: String?,
    ): TeleprompterScriptLibrary {
        // A selection that names no listed script is stored as null, and the legacy key then
        // receives an empty string.
        val sanitizedSelection = selectedScriptId?.takeIf { id -> scripts.any { it.id == id } }
        // The selected script is the primary preparation text; it is mirrored
        // to the legacy key so readers of that key see the active script.
        val primaryText = scripts.firstOrNull { it.id == sanitizedSelection }?.text.orEmpty()
        store.update(
            mapOf(
                LIBRARY_KEY to TeleprompterScriptCodec.encode(scripts),
                SELECTED_SCRIPT_KEY to sanitizedSelection,
                LEGACY_SCRIPT_KEY to primaryText,
            ),
        )
        return snapshot(scripts, sanitizedSelection)
    }

    private fun snapshot(
        scripts: List<TeleprompterScript>,
        selectedScriptId: String?,
    ): TeleprompterScriptLibrary = TeleprompterScriptLibrary(
        scripts = scripts.sortedWith(MOST_RECENT_ORDER.reversed()),
        selectedScriptId = selectedScriptId,
    )

    private fun generateUniqueId(existing: List<TeleprompterScript>): String {
        val existingIds = existing.mapTo(hashSetOf()) { it.id }
        // Blank or colliding ids from idSource are skipped, and after 16 failed attempts the call
        // throws IllegalStateException.
        repeat(MAX_ID_GENERATION_ATTEMPTS) {
            val id = idSource().trim()
            if (id.isNotEmpty() && id !in existingIds) return id
        }
        throw IllegalStateException("Could not generate a unique teleprompter script id.")
    }

    private fun String.validatedName(): String {
        val trimmed = trim()
        require(trimmed.isNotEmpty()) { "Script name cannot be empty." }
        return trimmed
    }

    private fun String.validatedText(): String {
        // Script text is content: blank means nothing to prepare/read. After
        // non-blank validation the user can edit freely, including trailing
        // newlines, without fighting an input filter.
        require(isNotBlank()) { "Script text cannot be empty." }
        return this
    }

    companion object {
        private const val LIBRARY_KEY = "teleprompter_script_library_v1"
        private const val SELECTED_SCRIPT_KEY = "teleprompter_selected_script_id"
        /** Key of the single pre-library script, still mirrored with the selected text. */
        const val LEGACY_SCRIPT_KEY = "teleprompter_script"
        private const val LEGACY_SCRIPT_NAME = "My Script"
        private const val MAX_ID_GENERATION_ATTEMPTS = 16

        /**
         * Tie-breaking on creation time and then id gives a total order, so the newest pick and
         * the sort order are deterministic.
         */
        private val MOST_RECENT_ORDER = compareBy<TeleprompterScript>(
            { it.updatedAtMs },
            { it.createdAtMs },
            { it.id },
        )
    }
}
