/*
 * Edits a path setting by typing or through a Swing chooser, keeping the shown text in local state
 * and reporting each change as a File.
 */
package top.myrest.myflow.component

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.io.File
import javax.swing.JFileChooser

/**
 * Path setting: a label, a text box for the path and a folder icon that opens a chooser (folders
 * only when isDir). Every change hands the file (null when blank) to onChanged; with
 * mkdirsWhenInput a typed folder that does not exist is created first.
 */
@Composable
fun FileField(
    value: String,
    label: String,
    isDir: Boolean = true,
    mkdirsWhenInput: Boolean = false,
    onChanged: (File?) -> Unit,
) {
    // Keyed on value, so a new value from the caller replaces what was typed.
    var text by remember(value) { mutableStateOf(value) }
    SettingItemRow(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        SettingLabel(label)
        Spacer(Modifier.width(6.dp))
        SettingTextView(text, label, Modifier.weight(1f)) {
            text = it
            // Blank text reports null rather than a File with an empty path.
            val file = if (it.isBlank()) null else File(it)
            // Runs on every edit and before onChanged, so the receiver already finds the folder;
            // picking with the chooser never creates folders.
            if (file != null && mkdirsWhenInput && isDir && !file.exists()) {
                file.mkdirs()
            }
            onChanged(file)
        }
        Icon(
            Icons.Outlined.FolderOpen,
            "Choose",
            Modifier.padding(start = 6.dp).size(20.dp).clickable {
                // The chooser starts in the typed folder, or in its default folder when the text
                // is blank.
                val chooser = JFileChooser(text.ifBlank { null })
                chooser.fileSelectionMode = if (isDir) JFileChooser.DIRECTORIES_ONLY else JFileChooser.FILES_AND_DIRECTORIES
                // Cancelling leaves the text and the callback untouched; the chooser has no parent
                // window.
                if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
                    chooser.selectedFile?.let {
                        text = it.absolutePath
                        onChanged(it)
                    }
                }
            },
            MaterialTheme.colors.onPrimary,
        )
    }
}
