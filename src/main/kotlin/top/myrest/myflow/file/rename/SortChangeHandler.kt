/*
 * Changes the sort order of the file list when the user picks a new one.
 */
package top.myrest.myflow.file.rename

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import kotlin.Pair

class SortChangeHandler(
    files: SnapshotStateList<Pair<File, String>>,
    sortBy: MutableState<Int>
) : (Int) -> Unit {
    private val files: SnapshotStateList<Pair<File, String>>
    private val sortBy: MutableState<Int>

    init {
        this.files = files
        this.sortBy = sortBy
    }

    override fun invoke(it: Int) {
        // Choosing the order already in effect does nothing, so the list is not re-sorted
        // needlessly.
        if (sortBy.value != it) {
            sortBy.value = it
            files.sort(it)
        }
    }
}
