/*
 * Provides helpers for tests that launch MainActivity: a rule that grants camera and microphone
 * permissions, a dump of the on-screen semantics tree as text, and a way to read the activity's
 * ViewModel state.
 */
package com.melbelio.app

import android.Manifest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.robolectric.Shadows.shadowOf

/** Grants the app's runtime permissions before the activity starts. */
class GrantPermissions(private vararg val permissions: String = arrayOf(
    Manifest.permission.CAMERA,
    Manifest.permission.RECORD_AUDIO,
)) : TestWatcher() {
    /**
     * starting runs before the test body, and as the outer rule in a RuleChain it also runs before
     * the compose rule launches the activity.
     */
    override fun starting(description: Description) {
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
            .grantPermissions(*permissions)
    }
}

/** Every test tag and text on screen, in tree order, one a line. */
fun ComposeTestRule.screenLines(): List<String> {
    val lines = mutableListOf<String>()
    // Walks the tree depth first, two spaces of indent per level, writing the tag in brackets,
    // then each text, then any editable text.
    fun visit(node: SemanticsNode, depth: Int) {
        val indent = "  ".repeat(depth)
        node.config.getOrNull(SemanticsProperties.TestTag)?.let { lines += "${indent}[$it]" }
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { lines += "$indent$it" }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { lines += "$indent$it" }
        node.children.forEach { visit(it, depth + 1) }
    }
    // The unmerged tree is used so that tags and texts of child nodes are kept separate; each root
    // starts at depth 0.
    onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { visit(it, 0) }
    return lines
}

/** The state of the ViewModel the activity's screen uses. */
fun MainActivity.viewModelState() =
    androidx.lifecycle.ViewModelProvider(this)[com.melbelio.app.ui.MainViewModel::class.java].uiState.value
