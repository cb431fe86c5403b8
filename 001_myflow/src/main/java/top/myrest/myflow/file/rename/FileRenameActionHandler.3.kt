package top.myrest.myflow.file.rename

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.onClick
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddBox
import androidx.compose.material.icons.outlined.AddBox
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import top.myrest.myflow.AppInfo
import top.myrest.myflow.component.MyCheckbox
import top.myrest.myflow.component.MyDropdownMenu

/**
 * Left-hand panel of the rename tool. replaceMode (1..4) and filenameMode (1..3) are 1-based,
 * while the menus use 0-based indexes, so every lookup subtracts 1 and every selection adds 1
 * back. A value outside those ranges throws when the label is indexed.
 */
@OptIn(ExperimentalFoundationApi::class, ExperimentalComposeUiApi::class)
@Composable
private fun FileRenamer(
    value: String,
    replaceAll: Boolean,
    ignoreCase: Boolean,
    matchRegex: Boolean,
    filenameMode: Int,
    replaceMode: Int,
    renameArgs: SnapshotStateList<Pair<Int, String>>,

    onValueChange: (String) -> Unit,
    onReplaceAllChange: (Boolean) -> Unit,
    onIgnoreCaseChange: (Boolean) -> Unit,
    onMatchRegexChange: (Boolean) -> Unit,
    onFilenameModeChange: (Int) -> Unit,
    onReplaceModeChange: (Int) -> Unit,
    onFilenamePreviewRequest: () -> Unit,
    onFileRenameRequest: () -> Unit,
) {
        // SpaceBetween keeps the mode menu and argument inputs at the top and the options and
        // confirm button at the bottom.
        Column(
            modifier = Modifier
                .fillMaxHeight()
                .fillMaxWidth(0.3f)
                .padding(top = 2.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start,
        ){
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // 下拉菜单
                var replaceModeContextMenu by remember { mutableStateOf(false) }
                Box(
                    modifier = Modifier
                        .height(20.dp)
                        .onClick {
                            // Toggles, so a second click on the title closes the menu again.
                            replaceModeContextMenu = !replaceModeContextMenu
                        },
                    contentAlignment = Alignment.TopStart,
                ){
                    // The order fixes the mode numbers: format = 1, replace = 2, insert = 3,
                    // append = 4. remember has no key, so the labels stay as first composed even
                    // if the language bundle changes.
                    val modeItems = remember{ listOf(
                            AppInfo.currLanguageBundle.shared.format,
                            AppInfo.currLanguageBundle.shared.replace,
                            AppInfo.currLanguageBundle.shared.insert,
                            AppInfo.currLanguageBundle.shared.append,
                        )
                    }
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ){
                        // 标题
                        Text("${modeItems[replaceMode-1]}", color = MaterialTheme.colors.onPrimary, fontSize = MaterialTheme.typography.h6.fontSize)
                        // 展开图标
                        Icon(Icons.Outlined.ExpandMore,"Mode",
                            modifier = Modifier.height(16.dp).width(16.dp),
                            tint = MaterialTheme.colors.onPrimary)
                    }
                    // The menu is composed only while the flag is set. Both dismissing and picking
                    // an item clear it.
                    if(replaceModeContextMenu){
                        MyDropdownMenu(
                            items = modeItems,
                            onDismiss = {
                                replaceModeContextMenu = false
                            },
                            defaultSelectedIndex = replaceMode-1,
                        ) { index, _->
                            replaceModeContextMenu = false
                            // Converts the 0-based menu index back to the 1-based mode number, so
                            // picking the second item reports 2.
                            onReplaceModeChange(index + 1)
                        }
                    }
                }

                // 加入描述输入框
                when(replaceMode){
                    // Only replace (2) and insert (3) take a value, labelled replace or
                    // startIndex. Modes 1 and 4 show no input here.
                    2,3->{
                        FileRenameArg(
                            "",
                            value,
                            when(replaceMode){
                                2->AppInfo.currLanguageBundle.shared.replace
                                else->AppInfo.currLanguageBundle.shared.startIndex
                            },
                            {},
                            onValueChange,
                        )
                    }
                    else-> {}
                }
                // Each entry is (type, text). The type codes 1..3 follow the order of the add menu
                // below, and unknown codes get empty labels.
                renameArgs.forEachIndexed{ index, pair ->
                    FileRenameArg(
                        when(pair.first){
                            1-> AppInfo.currLanguageBundle.shared.fixedText
                            2-> AppInfo.currLanguageBundle.shared.startIndex
                            3-> AppInfo.currLanguageBundle.shared.createdTime
                            else->""
                        },
                        pair.second,
                        when(pair.first){
                            // Type 2 gets "001" and type 3 gets a date pattern as the third
                            // argument. Other types get an empty string.
                            2->"001"
                            3->"yyyyMMddHHmmssSSS"
                            else->""
                        },
                        {
                            // Removing an entry shifts the later entries down one place. The list
                            // is snapshot state, so the rows recompose with their new indexes, and
                            // the preview is refreshed afterwards.
                            renameArgs.removeAt(index)
                            onFilenamePreviewRequest()
                        }
                    ){
                        // Pair is immutable, so the entry is replaced whole. The type is kept and
                        // only the text changes, which lets the snapshot list notice the change.
                        renameArgs[index] = pair.first to it
                        onFilenamePreviewRequest()
                    }
                }

                var renameArgContextMenu by
                remember{ mutableStateOf(false) }
                Box(
                    modifier = Modifier
                        .height(26.dp)
                        .onClick {
                            renameArgContextMenu = !renameArgContextMenu
                        },
                    contentAlignment = Alignment.TopStart,
                ){
                    // Item order defines the type codes stored in renameArgs: fixedText = 1,
                    // startIndex = 2, createdTime = 3.
                    val modeItems = remember{
                        listOf(
                            AppInfo.currLanguageBundle.shared.fixedText,
                            AppInfo.currLanguageBundle.shared.startIndex,
                            AppInfo.currLanguageBundle.shared.createdTime,
                        )
                    }
                    Row(
                        modifier = Modifier.fillMaxSize(),
                        verticalAlignment = Alignment.CenterVertically
                    ){
                        // Hover state only swaps the add icon between outlined and filled.
                        var isHover by remember{ mutableStateOf(false) }
                        val icon = if(isHover) Icons.Filled.AddBox else Icons.Outlined.AddBox
                        // 添加图标
                        Icon(
                            icon,"Add",
                            modifier = Modifier.height(16.dp).width(16.dp)
                                .onPointerEvent(PointerEventType.Exit){
                                    isHover = false
                                }
                                .onPointerEvent(PointerEventType.Enter){
                                    isHover = true
                                },
                            tint = MaterialTheme.colors.onPrimary)
                    }
                    if(renameArgContextMenu){
                        MyDropdownMenu(
                            items = modeItems,
                            onDismiss = {
                                renameArgContextMenu = false
                            },
                        ) { index, _->
                            renameArgContextMenu = false
                            // Appends a new argument with empty text. The menu index is shifted to
                            // the 1-based type code, so the second item adds type 2.
                            renameArgs.add(index+1 to "")
                        }
                    }
                }
            }
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {

                // 是否全部替换
                if (replaceMode == 2) {
                    // Replace-all, ignore-case and regex options apply only to replace mode (2),
                    // so they are hidden in every other mode.
                    MyCheckbox(
                        AppInfo.currLanguageBundle.fileAction.replaceAll,
                        replaceAll,
                        onReplaceAllChange,
                        iconSize = 16.dp,
                        labelFontSize = MaterialTheme.typography.h6.fontSize
                    )

                    Spacer(Modifier.height(4.dp))

                    // 是否忽略大小写
                    MyCheckbox(
                        AppInfo.currLanguageBundle.shared.ignoreCase,
                        ignoreCase,
                        onIgnoreCaseChange,
                        iconSize = 16.dp,
                        labelFontSize = MaterialTheme.typography.h6.fontSize
                    )

                    Spacer(Modifier.height(4.dp))

                    // 是否正则匹配
                    MyCheckbox(
                        AppInfo.currLanguageBundle.shared.matchRegex,
                        matchRegex,
                        onMatchRegexChange,
                        iconSize = 16.dp,
                        labelFontSize = MaterialTheme.typography.h6.fontSize
                    )
                    Spacer(Modifier.height(8.dp))
                }

                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ){
                    // 下拉菜单
                    var contextMenu by remember { mutableStateOf(false) }
                    Box(
                        modifier = Modifier.onClick {
                            contextMenu = !contextMenu
                        },
                        contentAlignment = Alignment.TopStart,
                    ){
                        // Order fixes filenameMode: onlyFilename = 1, onlyExtension = 2,
                        // filenameWithExtension = 3. These labels are also remembered without a
                        // key.
                        val modeItems = remember{
                            listOf(
                                AppInfo.currLanguageBundle.fileAction.onlyFilename,
                                AppInfo.currLanguageBundle.fileAction.onlyExtension,
                                AppInfo.currLanguageBundle.fileAction.filenameWithExtension,
                            )
                        }
                        // Half the row's width with an ellipsis, so long labels leave room for the
                        // confirm button.
                        Row(
                            modifier = Modifier.height(50.dp)
                                .fillMaxWidth(0.5f),
                            verticalAlignment = Alignment.CenterVertically
                        ){
                            // 标题
                            Text("${modeItems[filenameMode-1]}", color = MaterialTheme.colors.onPrimary,
                                fontSize = MaterialTheme.typography.subtitle1.fontSize,
                                overflow = TextOverflow.Ellipsis)
                            // 展开图标
                            Icon(Icons.Outlined.ExpandMore,"Mode",
                                modifier = Modifier.height(16.dp).width(16.dp),
                                tint = MaterialTheme.colors.onPrimary)
                        }
                        if(contextMenu){
                            MyDropdownMenu(
                                items = modeItems,
                                onDismiss = {
                                    contextMenu = false
                                },
                                defaultSelectedIndex = filenameMode-1,
                            ) { index,_->
                                contextMenu = false
                                // Reports the 1-based filename mode, matching the filenameMode - 1
                                // lookup above.
                                onFilenameModeChange(index + 1)
                            }
                        }
                    }

                    // 确定按钮
                    Button(
                        onClick = onFileRenameRequest,
                        colors = ButtonDefaults.outlinedButtonColors(
                            backgroundColor = MaterialTheme.colors.secondary
                        )
                    ){ Icon(Icons.Outlined.CheckCircle, "Confirm") }
                }
            }
        }
}
