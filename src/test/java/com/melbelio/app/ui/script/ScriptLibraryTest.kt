/*
 * Tests TeleprompterScriptRepository, its codec and ScriptFileImporter on Robolectric. The
 * repository is built over the "scripts" SharedPreferences with a hand-stepped clock and ids s1,
 * s2 and so on. A second repository() on the same preferences checks that changes were written and
 * not just kept in memory.
 */
package com.melbelio.app.ui.script

import android.content.Context
import android.net.Uri
import com.melbelio.app.application
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class ScriptLibraryTest {
    private val preferences = application().getSharedPreferences("scripts", Context.MODE_PRIVATE)
    private var clock = 1_000L
    private var nextId = 0

    private fun repository() = TeleprompterScriptRepository(
        SharedPreferencesTeleprompterPreferenceStore(preferences),
        timeSource = { clock },
        idSource = { "s${++nextId}" },
    )

    @Test
    fun createEditSelectAndDeleteMovesSelectionToTheNewest() {
        val repository = repository()
        // Names are trimmed: " Intro " is stored as "Intro".
        val first = repository.create(" Intro ", "Hello")
        clock += 10
        val second = repository.create("Outro", "Bye")
        clock += 10
        val third = repository.create("Middle", "Also")
        assertEquals("Intro", first.name)
        clock += 10
        repository.update(first.id, "Intro", "Hello\nagain")
        // After the edit at 1,030, the edited script is the selected one.
        assertEquals(first.id, repository.load().selectedScriptId)
        repository.select(second.id)
        assertEquals(second.id, repository().load().selectedScriptId)

        val afterDelete = repository.delete(second.id)
        // first was updated at 1,030 and third was created at 1,020, so first is the most recent
        // and takes the selection.
        assertEquals("the most recently updated remaining script", first.id, afterDelete.selectedScriptId)
        repository.select(null)
        assertNull(repository().load().selectedScriptId)
        assertEquals(listOf(first.id, third.id).sorted(), repository().load().scripts.map { it.id }.sorted())
        // Text made only of whitespace is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { repository.create("Empty", "  ") }
    }

    @Test
    fun legacyScriptIsMigratedAndUnreadableDataRecovered() {
        // A script stored under the legacy key becomes the single, selected entry of the library.
        preferences.edit().putString(TeleprompterScriptRepository.LEGACY_SCRIPT_KEY, "Old words").commit()
        val migrated = repository().load()
        assertEquals(listOf("Old words"), migrated.scripts.map { it.text })
        assertEquals(migrated.scripts.single().id, migrated.selectedScriptId)

        // Overwriting the library value with unreadable text gives the legacy script again instead
        // of a failure.
        preferences.edit().putString("teleprompter_script_library_v1", "garbage").commit()
        val recovered = repository().load()
        assertEquals(listOf("Old words"), recovered.scripts.map { it.text })
    }

    @Test
    fun codecRoundTripsTextWithNewlinesAndRejectsTrailingData() {
        val scripts = listOf(TeleprompterScript("a", "One", "line 1\nline 2\n", 1L, 2L))
        val encoded = TeleprompterScriptCodec.encode(scripts)
        assertEquals(scripts, TeleprompterScriptCodec.decode(encoded))
        // Any data after a complete encoding makes decode return null instead of a partial list.
        assertNull(TeleprompterScriptCodec.decode(encoded + "x"))
    }

    @Test
    fun importerReadsATextDocumentAndRefusesAnEmptyOne() = runBlocking {
        val importer = ScriptFileImporter(application())
        val notes = File(application().cacheDir, "notes.txt").apply { writeText("Line one\r\nLine two") }
        val imported = importer.import(Uri.fromFile(notes))
        assertEquals("notes.txt", imported.fileName)
        // CRLF line endings come back as plain newlines, and the name is the file's own name.
        assertEquals("Line one\nLine two", imported.text)

        val empty = File(application().cacheDir, "empty.txt").apply { writeText("  \n") }
        val failure = runCatching { importer.import(Uri.fromFile(empty)) }.exceptionOrNull()
        // Comparing javaClass demands IOException itself, not a subclass of it.
        assertEquals(IOException::class.java, failure?.javaClass)
    }
}
