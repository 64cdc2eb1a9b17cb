package com.melbelio.app.ui.overlay

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbelio.app.ui.MainUiState
import com.melbelio.app.ui.MainViewModel

/**
 * Saved scripts: choose one (or none) for the teleprompter, edit it, or delete it after a
 * confirmation step.
 */
@Composable
internal fun ScriptLibrarySheet(uiState: MainUiState, viewModel: MainViewModel) {
    val pendingDeleteId = remember { mutableStateOf<String?>(null) }
    AppSheet(onDismiss = viewModel::onScriptLibraryDismissed, tag = "script_library") {
        SheetHeading("SCRIPTS")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SheetChip(label = "New script", selected = false, tag = "new_script", onClick = viewModel::onNewScript)
            SheetChip(
                label = "No script",
                selected = uiState.selectedScriptId == null,
                tag = "no_script",
                onClick = { viewModel.onScriptSelected(null) },
            )
        }
        uiState.scriptLibrary.forEach { script ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SheetChip(
                    label = script.name,
                    selected = uiState.selectedScriptId == script.id,
                    tag = "script_${script.id}",
                    onClick = ScriptSelectAction(viewModel::onScriptSelected, script),
                    modifier = Modifier.weight(1f),
                )
                if (pendingDeleteId.value == script.id) {
                    SheetChip(
                        label = "Delete",
                        selected = true,
                        tag = "confirm_delete_${script.id}",
                        onClick = ScriptDeleteAction(viewModel::onScriptDeleted, script, pendingDeleteId),
                    )
                    SheetChip(
                        label = "Keep",
                        selected = false,
                        tag = "keep_${script.id}",
                        onClick = ClearPendingDeleteAction(pendingDeleteId),
                    )
                } else {
                    SheetChip(
                        label = "Edit",
                        selected = false,
                        tag = "edit_${script.id}",
                        onClick = ScriptEditAction(viewModel::onEditScriptRequested, script),
                    )
                    SheetChip(
                        label = "Delete",
                        selected = false,
                        tag = "delete_${script.id}",
                        onClick = RequestDeleteAction(script, pendingDeleteId),
                    )
                }
            }
        }
    }
}

/**
 * Name and text are edited here and handed to the ViewModel on save; an imported document
 * re-seeds both fields.
 */
@Composable
internal fun ScriptEditorSheet(uiState: MainUiState, viewModel: MainViewModel) {
    var name by remember(uiState.scriptEditorName, uiState.scriptEditorText) { mutableStateOf(uiState.scriptEditorName) }
    var text by remember(uiState.scriptEditorName, uiState.scriptEditorText) { mutableStateOf(uiState.scriptEditorText) }
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let(viewModel::onScriptFileSelected)
    }
    AppSheet(onDismiss = viewModel::onScriptEditorDismissed, tag = "script_editor") {
        SheetHeading(if (uiState.editingScriptId == null) "NEW SCRIPT" else "EDIT SCRIPT")
        OutlinedTextField(
            value = name,
            onValueChange = { name = it },
            label = { Text("Name") },
            singleLine = true,
            modifier = Modifier
                .fillMaxWidth()
                .testTag("script_name_field"),
        )
        OutlinedTextField(
            value = text,
            onValueChange = { text = it },
            label = { Text("Script") },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 160.dp)
                .testTag("script_text_field"),
        )
        uiState.scriptImportMessage?.let {
            Text(it, color = mist, fontSize = 12.sp, modifier = Modifier.testTag("script_import_message"))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SheetChip(
                label = if (uiState.scriptImportInProgress) "Importing…" else "Import text file",
                selected = false,
                tag = "import_script",
                onClick = { if (!uiState.scriptImportInProgress) importLauncher.launch(arrayOf("text/plain")) },
            )
            SheetChip(
                label = "Save",
                selected = true,
                tag = "save_script",
                onClick = { viewModel.onScriptSaved(name, text) },
            )
        }
        Text(
            "Plain text files (.txt) can be imported.",
            color = mist,
            fontSize = 11.sp,
            fontWeight = FontWeight.Normal,
        )
    }
}
