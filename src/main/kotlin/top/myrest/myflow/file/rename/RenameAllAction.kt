/*
 * Renames each listed file on disk to the name held in its pair, rebuilds the list from the
 * results, then shows a notification.
 */
package top.myrest.myflow.file.rename

import androidx.compose.runtime.snapshots.SnapshotStateList
import cn.hutool.core.io.FileUtil
import java.io.File
import kotlin.Pair
import top.myrest.myflow.component.Composes

class RenameAllAction(files: SnapshotStateList<Pair<File, String>>) : () -> Unit {
    private val files: SnapshotStateList<Pair<File, String>>

    init {
        this.files = files
    }

    override fun invoke() {
        val newFiles = files.map {
            val file = FileUtil.rename(
                it.first, it.second, true
            )
            // Each new pair names the file after its current name, so no rename is left pending.
            Pair(
                file, file.name
            )
        }
        files.clear()
        files.addAll(newFiles)
        Composes.actionWindowProvider?.state?.showNotify()
    }
}
