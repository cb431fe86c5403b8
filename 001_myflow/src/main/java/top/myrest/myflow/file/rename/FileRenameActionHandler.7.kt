package top.myrest.myflow.file.rename

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.awtEventOrNull
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.awt.event.KeyEvent
import java.io.File
import top.myrest.myflow.AppInfo
import top.myrest.myflow.util.Screens

// Draws one editable row for a file name pair: its index field, a close control and a name editor.
// ClosableContent(onCloseRequest, content) is declared elsewhere in this file.
@Composable
private fun FileNameViewer(files: SnapshotStateList<Pair<File, String>>, idx: Int) {
    val file = files[idx]

    Row(
        modifier = Modifier.fillMaxHeight().fillMaxWidth(0.4f),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        var indexDelegate by remember { mutableStateOf(idx.toString()) }
        BasicTextField(
            value = indexDelegate,
            modifier = Modifier.width(18.dp).height(16.dp)
                .onKeyEvent {
                    // Only an Enter key-up commits a move; other keys just edit the text.
                    if (it.type == KeyEventType.KeyUp && it.awtEventOrNull?.keyCode == KeyEvent.VK_ENTER)      // 回车移动位置
                        try {
                            // Non-numeric text throws here and is swallowed, and an out-of-range
                            // number is ignored, so neither changes the list.
                            val newIdx = indexDelegate.toInt()
                            if (newIdx in files.indices) {
                                // removeAt shifts later items down before add reinserts. With 5
                                // items, moving 1 to 3 lands the file at index 3. The bound is
                                // checked against the size before removal, and add accepts an
                                // index equal to the reduced size, so newIdx = size - 1 appends at
                                // the end.
                                val removeFile = files.removeAt(idx)
                                files.add(newIdx, removeFile)
                            }
                        } catch (e: Exception) {

                        } finally {
                            // Runs on success, rejection and parse failure alike, so the field
                            // always snaps back to this row's position.
                            indexDelegate = idx.toString()
                        }
                    // Every key event is consumed, so none reaches enclosing handlers.
                    return@onKeyEvent true
                },

            onValueChange = { indexDelegate = it },
            textStyle = TextStyle(color = MaterialTheme.colors.onSecondary, fontSize = MaterialTheme.typography.h6.fontSize, textAlign = TextAlign.End),
            singleLine = true,
            cursorBrush = SolidColor( MaterialTheme.colors.onSecondary)
        )
        Spacer(modifier = Modifier.width(4.dp))
        ClosableContent(
            onCloseRequest = { files.removeAt(idx) }
        ){
            Text(file.first.name, color = MaterialTheme.colors.onSecondary, fontSize = MaterialTheme.typography.h6.fontSize, overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1)
        }

    }


    Row(
        modifier = Modifier.fillMaxSize(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        val interactionSource = remember {MutableInteractionSource()}
        // Each edit writes a new pair back at idx, keeping the list the single source of the name.
        BasicTextField(
            modifier = TextFieldDefaults.indicatorLine(modifier = Modifier.fillMaxWidth().height(20.dp), enabled = true, isError = false, interactionSource = interactionSource, colors = TextFieldDefaults.textFieldColors(backgroundColor = MaterialTheme.colors.background, cursorColor = MaterialTheme.colors.onPrimary, focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent), focusedIndicatorLineThickness = 1.dp, unfocusedIndicatorLineThickness = 1.dp)
                .onKeyEvent {
                    if(it.type == KeyEventType.KeyUp){
                        // A row is dropped only when its name is already empty and Backspace is
                        // double-pressed, so deleting the last character does not remove it.
                        if(file.second.isEmpty() && Screens.isDoublePressed(it, KeyEvent.VK_BACK_SPACE)){
                            files.removeAt(idx)
                        }
                    }
                    // Every key event is consumed here as well.
                    return@onKeyEvent true
                }, value = file.second, singleLine = true, interactionSource = interactionSource,
            onValueChange = { files[idx] = file.first to it }, textStyle = TextStyle(color = MaterialTheme.colors.onPrimary, fontSize = MaterialTheme.typography.h6.fontSize),
            decorationBox = {
                it()
                if (file.second.isEmpty()){
                    // This hint shows only while the name is empty, when the Backspace removal
                    // applies.
                    Text(AppInfo.currLanguageBundle.fileAction.backspaceRemoveFile, color = MaterialTheme.colors.onSecondary.copy(alpha = 0.3f), fontSize = MaterialTheme.typography.subtitle1.fontSize)
                }
            },

            cursorBrush = SolidColor(MaterialTheme.colors.onPrimary)
        )
    }
}
