/*
 * Creates a new, empty observable list of file and pending-name pairs; each call returns a
 * separate list.
 */
package top.myrest.myflow.file.rename

import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.mutableStateListOf
import java.io.File
import kotlin.Pair

object FilesFactory : () -> SnapshotStateList<Pair<File, String>> {
    override fun invoke(): SnapshotStateList<Pair<File, String>> {
        return mutableStateListOf()
    }
}
