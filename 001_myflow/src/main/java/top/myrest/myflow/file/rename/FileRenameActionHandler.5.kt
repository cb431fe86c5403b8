package top.myrest.myflow.file.rename

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.DragData
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.onExternalDrag
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.unit.dp
import java.io.File
import kotlin.Pair
import top.myrest.myflow.AppInfo
import top.myrest.myflow.component.ActionKeywordPin
import top.myrest.myflow.component.MyVerticalListViewer
import top.myrest.myflow.util.uriToFile

// Previews the list of files to rename: the sort header, the file count and the list itself.
// Files dropped onto it from outside the app are added to the list.
@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun FileListPreviewer(
    pin: ActionKeywordPin,
    files: SnapshotStateList<Pair<File, String>>,
    sortBy: Int,
    sortByUpdater: (Int) -> Unit,
) {
    Column(
        modifier = Modifier
            .background(MaterialTheme.colors.background)
            .fillMaxSize()
            .onExternalDrag {
                with(it.dragData) {
                    // Only file drops are handled; dragged text, images or other data are ignored
                    // without any change to the list.
                    if (this is DragData.FilesList) {
                        // readFiles yields URI strings, so each one is turned into a File before
                        // it joins the list.
                        val selectedFiles = readFiles().map { str ->
                            uriToFile(str)
                        }
                        // The drop target is the whole column, so files dropped on the sort header
                        // or count are added too.
                        files.uniqueAdd(selectedFiles)
                    }
                }
            },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            FileSort(sortBy, sortByUpdater)
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // The count is hidden while the list is empty. The word after the number is looked
                // up with the count itself, e.g. 3 files shows "3" plus the fileCount entry for 3.
                if (files.size > 0) {
                    Text(
                        text = "${files.size}${AppInfo.currLanguageBundle.wordSep}${
                            AppInfo.currLanguageBundle.phrase.file.fileCount[files.size]
                        }",
                        color = MaterialTheme.colors.onSecondary,
                        fontSize = MaterialTheme.typography.subtitle1.fontSize,
                    )
                }
            }
        }
        Spacer(Modifier.height(6.dp))
        Box(
            modifier = Modifier
                .fillMaxSize()
                .border(1.dp, MaterialTheme.colors.primaryVariant, MaterialTheme.shapes.small)
                .padding(horizontal = 6.dp, vertical = 2.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // Because files is a snapshot list, dropped files show up here without extra refresh
            // code.
            MyVerticalListViewer(
                pin.pinId,
                files,
                modifier = Modifier
                    .fillMaxSize()
                    .focusable(),
                emptyViewer = {
                    EmptyFileListViewer(pin)
                },
            ) { idx, _ ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(26.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // FileNameViewer receives the whole list and the index rather than a single
                    // pair.
                    FileNameViewer(files, idx)
                }
            }
        }
    }
}
