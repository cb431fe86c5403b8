package top.myrest.myflow.file.rename

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.onClick
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.UploadFile
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.io.File
import top.myrest.myflow.AppInfo
import top.myrest.myflow.component.ActionKeywordPin
import top.myrest.myflow.event.EventBus
import top.myrest.myflow.event.ShouldOpenFileChooserDialogEvent

@Composable
private fun EmptyFileListViewer(pin: ActionKeywordPin) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .onClick {
                EventBus.emit(
                    ShouldOpenFileChooserDialogEvent(
                        pin
                    )
                )
            },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = AppInfo.currLanguageBundle.shared.dragFileHere,
            color = MaterialTheme.colors.onSecondary,
            fontSize = MaterialTheme.typography.h6.fontSize,
        )
        Icon(
            imageVector = Icons.Outlined.UploadFile,
            contentDescription = "Drag",
            modifier = Modifier.height(96.dp).width(96.dp),
            tint = MaterialTheme.colors.onSecondary,
        )
    }
}


/**
 * 添加文件时跳过同名文件，区别于 {@link SnapshotStateList#addAll} 方法，
 * 因为此方法无论 file 是否同名，都可以插入
 * @param files 被添加的文件
 * @param sortBy 排序按钮值。
 */
internal fun SnapshotStateList<Pair<File, String>>.uniqueAdd(files: List<File>, sortBy: Int) {
    // Empty input returns before sorting, so the list order is left as it is.
    if (files.isEmpty()) return
    val sets: MutableSet<String> = this.map { it.first.name }.toMutableSet()
    this.addAll(files.filter {
        // add() returns false for a name already present, so a file is skipped if the list or an
        // earlier file in this batch already has that name. Only the bare file name is compared,
        // so same-named files from different folders also count as duplicates.
        sets.add(it.name)
    }.map {
        // The second value starts as the current file name.
        Pair(it, it.name)
    })
    // This runs even when every file was a duplicate.
    sort(sortBy)
}
