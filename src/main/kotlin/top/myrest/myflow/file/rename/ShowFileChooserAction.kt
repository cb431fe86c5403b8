/*
 * Opens the action window's file chooser and merges the chosen files into the shared list using
 * the currently selected sort.
 */
package top.myrest.myflow.file.rename

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import kotlin.Pair
import top.myrest.myflow.AppInfo

class ShowFileChooserAction(
    files: SnapshotStateList<Pair<File, String>>,
    sortBy: MutableState<Int>
) : () -> Unit {
    private val files: SnapshotStateList<Pair<File, String>>
    private val sortBy: MutableState<Int>

    init {
        this.files = files
        this.sortBy = sortBy
    }

    override fun invoke() {
        val newFiles = AppInfo.actionWindow.showFileChooser(true)
        // sortBy is read on each call, so a later sort change applies to the next batch of chosen
        // files.
        files.uniqueAdd(newFiles, sortBy.value)
    }
}
