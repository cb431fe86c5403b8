/*
 * Builds the batch file rename page. The action handler offers it as a search result, a hot-event
 * target and a pinned function page, each built by getRenameFuncPageResult. The page holds a
 * SnapshotStateList of (File, target name) pairs. Dropped files enter through uniqueAdd, which
 * skips names already listed and re-sorts by the sortBy code. FileRenamer edits the rename
 * settings and a list of typed rename args, and previewFilename rewrites every pair's target name
 * from them, so a change shows only after it runs again. FileListPreviewer, FileSort and
 * FileNameViewer show, reorder, edit and remove the pairs.
 */
package top.myrest.myflow.file.rename

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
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
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddBox
import androidx.compose.material.icons.outlined.AddBox
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.UnfoldMore
import androidx.compose.material.icons.outlined.UploadFile
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.awtEventOrNull
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.onExternalDrag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cn.hutool.core.date.DateUtil
import cn.hutool.core.io.FileUtil
import java.awt.event.KeyEvent
import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.BasicFileAttributes
import java.util.Date
import kotlin.Pair
import top.myrest.myflow.AppInfo
import top.myrest.myflow.action.ActionKeywordFuncPageContentResult
import top.myrest.myflow.action.ActionParam
import top.myrest.myflow.action.ActionRequireArgHandler
import top.myrest.myflow.action.ActionResult
import top.myrest.myflow.action.highlight
import top.myrest.myflow.action.plain
import top.myrest.myflow.action.separateByBundledLanguage
import top.myrest.myflow.action.singleCallback
import top.myrest.myflow.component.ActionKeywordPin
import top.myrest.myflow.component.Composes
import top.myrest.myflow.component.FuncPageScope
import top.myrest.myflow.component.MyCheckbox
import top.myrest.myflow.component.MyDropdownMenu
import top.myrest.myflow.component.MyHoverable
import top.myrest.myflow.component.MyVerticalListViewer
import top.myrest.myflow.enumeration.ActionArgMode
import top.myrest.myflow.enumeration.ActionArgType
import top.myrest.myflow.enumeration.ActionMethod
import top.myrest.myflow.enumeration.HotEventType
import top.myrest.myflow.event.EventBus
import top.myrest.myflow.event.ShouldOpenFileChooserDialogEvent
import top.myrest.myflow.util.Screens
import top.myrest.myflow.util.uriToFile

/**
 * 文件重命名操作处理器
 */
class FileRenameActionHandler : ActionRequireArgHandler() {

    override val argRequireMode: Pair<ActionArgMode, List<ActionArgType>> = ActionArgMode.emptyArgMode

    /**
     * This is a getter, so each read builds a new page result through getRenameFuncPageResult
     * instead of sharing one instance.
     */
    override val funcPageResults: List<ActionKeywordFuncPageContentResult> get() = listOf(getRenameFuncPageResult())

    override val isSupportHotEventTrigger = true

    /**
     * The hotEventType is not inspected: any hot event pins or reopens the rename page under the
     * builtin plugin id, and nothing happens while Composes.actionWindowProvider is null.
     */
    override fun triggerOnHotEvent(hotEventType: HotEventType) {
        Composes.actionWindowProvider?.pinOrOpenExist("top.myrest.myflow.builtin", getRenameFuncPageResult())
    }

    /**
     * Returns exactly one result whatever the param holds. Its title joins the localized file,
     * batch and rename words with the bundle separator and highlights rename, and choosing it goes
     * to the same function page the hot event opens.
     */
    override fun queryArgAction(param: ActionParam): List<ActionResult> {
        return listOf(
            ActionResult(
                "rename.file",
                "top.myrest.myflow.builtin",
                100,
                "logos/rename.png",
                title = listOf(
                    AppInfo.currLanguageBundle.shared.file.plain,
                    separateByBundledLanguage,
                    AppInfo.currLanguageBundle.shared.batch.plain,
                    separateByBundledLanguage,
                    AppInfo.currLanguageBundle.shared.rename.highlight
                ),
                result = getRenameFuncPageResult(),
                callbacks = singleCallback(
                    actionMethod = ActionMethod.GOTO_FUNC_PAGE
                )
            )
        )
    }
}

/**
 * Describes the function page: the rename logo, the RenameToolbar, a hidden action text field and
 * getContent as the body; every call gives the same pinName.
 */
internal fun getRenameFuncPageResult(): ActionKeywordFuncPageContentResult {
    return ActionKeywordFuncPageContentResult(
        logo = "logos/rename.png",
        height = 400,
        nameBundleId = "file-action.file-rename:remove-whitespace",
        pinName = "FileRename",
        toolbar = RenameToolbar(),
        hideActionTextField = true,
        content = getContent(),
    )
}


/**
 * Recomputes each pair's target name from the current settings and writes the results back into
 * files. renameArgs entries are (type, text): 1 is fixed text, 2 a counter start and 3 a date
 * pattern for the file's creation time. replaceMode picks format (1), replace (2), insert (3) or
 * append (4). filenameMode applies it to the main name (1), the extension (2) or the whole name
 * (3), in the same order as the dropdowns in FileRenamer. value is the search text in replace mode
 * and the position in insert mode.
 */
internal fun previewFilename(
    files: SnapshotStateList<Pair<File, String>>,
    value: String, replaceAll: Boolean, ignoreCase: Boolean,
    matchRegex: Boolean, filenameMode: Int, replaceMode: Int,renameArgs: SnapshotStateList<Pair<Int, String>>,
    ) {
    // Each target name is rebuilt from the file's real name, so earlier previews and manual edits
    // of the second component are overwritten. index is the list position, which drives the
    // counter.
    val pairs = files.mapIndexed { index, pair ->
        val builder = StringBuilder()
        // Args are joined in list order into one replacement string per file.
        renameArgs.forEach {
            // Empty entries, such as a freshly added arg, contribute nothing.
            if (it.second.isEmpty()) return@forEach
            builder.append(when (it.first) {
                1 -> it.second
                // Counter: the start plus the position, zero-padded to the typed width. Start
                // "001" at index 4 gives 1+4=5, padded to "005"; "9" at index 3 gives "12",
                // because padding never shortens. Non-numeric text adds nothing.
                2 -> try { (it.second.toInt() + index).toString().padStart(it.second.length,'0') } catch (e: Exception) { "" }
                // Formats the file's creation time with DateUtil and the typed pattern; an
                // unreadable file or a bad pattern throws and adds nothing.
                3 -> try { DateUtil.format(Date(pair.first.createAt()), it.second) } catch (e: Exception) { "" }
                else -> ""
            })
        }

        // With no args filled in this is empty, so format, insert and append keep the name, while
        // replace deletes whatever matches value.
        val replacement = builder.toString()
        // Name parts come from hutool FileUtil, and the code itself puts the dot back between main
        // name and extension when rebuilding.
        val srcFullName = FileUtil.getName(pair.first)
        val srcMainName = FileUtil.mainName(pair.first)
        val srcExtName = FileUtil.extName(pair.first)
        //用生成的内容覆盖名称
        val name = when (replaceMode) {
            1 -> if (replacement.isEmpty()) {
                srcFullName
            } else {
                when (filenameMode) {
                    // Example with replacement "a" on "report.txt": mode 1 gives "a.txt", mode 2
                    // "report.a", and mode 3 just "a", which drops the extension too.
                    1 -> "${replacement}.$srcExtName"
                    2 -> "$srcMainName.${replacement}"
                    3 -> replacement
                    else -> srcFullName
                }
            }

            //替换
            2 -> if (value.isEmpty()) {
                // Replace mode keys on the search value, not the replacement; an empty search
                // keeps the name.
                srcFullName
            } else {
                when (filenameMode) {
                    // The search runs only inside the chosen part, and the other part is rejoined
                    // unchanged. Example: value " " with an empty replacement and replaceAll turns
                    // "my file.txt" into "myfile.txt".
                    1 -> "${replace(srcMainName, value, replacement, replaceAll, ignoreCase, matchRegex)}.$srcExtName"
                    2 -> "$srcMainName.${replace(srcExtName, value, replacement, replaceAll, ignoreCase, matchRegex)}"
                    3 -> replace(srcFullName, value, replacement, replaceAll, ignoreCase, matchRegex)
                    else -> srcFullName
                }
            }

            //在指定位置插入
            3 -> if (replacement.isEmpty()) {
                srcFullName
            } else {
                try {
                    // value must parse to an int. Text, a negative number or an empty chosen part
                    // makes toInt or substring throw, and the catch below keeps the original name.
                    val indexOfString = value.toInt()
                    when (filenameMode) {
                        // The position is clamped to lastIndex. On "abc.txt" with "X", index 1
                        // gives "aXbc.txt", while index 9 clamps to 2 and gives "abXc.txt",
                        // placing the text before the last character.
                        1 -> "${srcMainName.substring(0, kotlin.math.min(indexOfString, srcMainName.lastIndex))}$replacement${srcMainName.substring(kotlin.math.min(indexOfString, srcMainName.lastIndex))}.$srcExtName"
                        2 -> "$srcMainName.${srcExtName.substring(0, kotlin.math.min(indexOfString, srcExtName.lastIndex))}$replacement${srcExtName.substring(kotlin.math.min(indexOfString, srcExtName.lastIndex))}"
                        3 -> "${srcFullName.substring(0, kotlin.math.min(indexOfString, srcFullName.lastIndex))}$replacement${srcFullName.substring(kotlin.math.min(indexOfString, srcFullName.lastIndex))}"
                        else -> srcFullName
                    }
                } catch (e: Exception) {
                    srcFullName
                }
            }

            //追加到末尾
            4 -> if (replacement.isEmpty()) {
                srcFullName
            } else {
                when (filenameMode) {
                    // Appends to the main name before the extension: "a.txt" with "_1" gives
                    // "a_1.txt", and mode 2 gives "a.txt_1".
                    1 -> "${srcMainName}${replacement}.$srcExtName"
                    2 -> "$srcMainName.$srcExtName$replacement"
                    3 -> "${srcMainName}${replacement}.$srcExtName$replacement"
                    else -> srcFullName
                }
            }

            else -> srcFullName
        }
        // Each file keeps its File; only the target name changes.
        Pair(pair.first, name)
    }
    // The list is cleared and refilled with the new pairs in the same order, not edited entry by
    // entry, so the state list's observers see the whole new content.
    files.clear()
    files.addAll(pairs)
}

/**
 * Applies one search and replace to name, literal or regex, first match or all.
 */
private fun replace(name: String, value: String, replacement: String, replaceAll: Boolean, ignoreCase: Boolean, matchRegex: Boolean): String {
    return if (matchRegex) {
        try {
            // In regex mode, ignoreCase becomes the inline (?i) flag in front of the pattern.
            val regex = if (ignoreCase) "(?i)$value" else value
            if (replaceAll) {
                // The replacement follows Kotlin Regex syntax here, so "$1" means a captured
                // group, and a literal "$" or "\" must be escaped.
                Regex(regex).replace(name, replacement)
            } else {
                Regex(regex).replaceFirst(name, replacement)
            }
        } catch (e: Exception) {
            // An invalid pattern or replacement throws and leaves the name unchanged.
            name
        }
    } else {
        // Plain mode matches value literally and honors ignoreCase directly.
        if (replaceAll) {
            name.replace(value, replacement, ignoreCase)
        } else {
            name.replaceFirst(value, replacement, ignoreCase)
        }
    }
}




/**
 * Page body: calls FileRenamePage with the page's FuncPageScope as argument.
 */
private fun getContent(): @Composable FuncPageScope.() -> Unit = {
    FileRenamePage(this)
}

/**
 * Settings panel for the left 30% of the page. Every setting comes in as a parameter and goes out
 * through a callback, except renameArgs, which it edits directly. replaceMode must be 1..4 and
 * filenameMode 1..3, because both index label lists with the value minus one. Editing or removing
 * an arg calls onFilenamePreviewRequest; the other changes are only reported through their
 * callbacks.
 */
@OptIn(ExperimentalFoundationApi::class, ExperimentalComposeUiApi::class)
@Composable
internal fun FileRenamer(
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
        // SpaceBetween keeps the mode and args group at the top and the options and confirm row at
        // the bottom.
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
                // Clicking the mode title toggles the dropdown; the open flag lives only in this
                // composition.
                Box(
                    modifier = Modifier
                        .height(20.dp)
                        .onClick {
                            replaceModeContextMenu = !replaceModeContextMenu
                        },
                    contentAlignment = Alignment.TopStart,
                ){
                    // The labels are remembered once, so they keep the language active when the
                    // panel entered composition. Their order matches replaceMode codes 1..4.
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
                    if(replaceModeContextMenu){
                        MyDropdownMenu(
                            items = modeItems,
                            onDismissRequest = {
                                replaceModeContextMenu = false
                            },
                            defaultSelectedIndex = replaceMode-1,
                        ) { index, _->
                            replaceModeContextMenu = false
                            // The menu reports a zero-based index, which is turned back into the
                            // 1-based mode code.
                            onReplaceModeChange(index + 1)
                        }
                    }
                }

                // 加入描述输入框
                when(replaceMode){
                    // Only replace (search text) and insert (position) read value, so only they
                    // show its field.
                    2,3->{
                        // An empty label means FileRenameArg shows no close control, so the empty
                        // onCloseRequest is never reached. The placeholder names what the field
                        // expects.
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
                // One row per rename arg, labelled by its type code.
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
                            // Placeholders hint at the expected text: a zero-padded counter start,
                            // or a date pattern for DateUtil.
                            2->"001"
                            3->"yyyyMMddHHmmssSSS"
                            else->""
                        },
                        {
                            // Removing an arg changes every target name, so a new preview is
                            // requested at once.
                            renameArgs.removeAt(index)
                            onFilenamePreviewRequest()
                        }
                    ){
                        // An edit keeps the arg's type and replaces only its text.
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
                        // Pointer enter and exit swap between the outlined and filled add icons.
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
                    // This menu has no default selection, because adding an arg is not a choice
                    // among current values.
                    if(renameArgContextMenu){
                        MyDropdownMenu(
                            items = modeItems,
                            onDismissRequest = {
                                renameArgContextMenu = false
                            },
                        ) { index, _->
                            renameArgContextMenu = false
                            // index+1 turns the menu choice into type codes 1..3. New args start
                            // empty, and previewFilename skips empty args, so no preview is
                            // requested until one is typed into.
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
                    // Match options only affect replace mode, so they appear only there.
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
                        // Order matches filenameMode codes 1..3: main name, extension, whole name.
                        val modeItems = remember{
                            listOf(
                                AppInfo.currLanguageBundle.fileAction.onlyFilename,
                                AppInfo.currLanguageBundle.fileAction.onlyExtension,
                                AppInfo.currLanguageBundle.fileAction.filenameWithExtension,
                            )
                        }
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
                                onDismissRequest = {
                                    contextMenu = false
                                },
                                defaultSelectedIndex = filenameMode-1,
                            ) { index,_->
                                contextMenu = false
                                // Zero-based menu index to the 1-based filenameMode code.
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

/**
 * One single-line input row with an optional label. A non-empty label is wrapped in
 * ClosableContent, so hovering it shows a close icon that calls onCloseRequest; an empty label
 * shows only the field.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
private fun FileRenameArg(
    label: String,
    value: String,
    placeholder: String,
    onCloseRequest: () -> Unit,
    onValueChange: (String) -> Unit
) {
    Row(
        modifier = Modifier
            .height(28.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (label.isNotEmpty()) {
            ClosableContent(
                onCloseRequest = onCloseRequest
            ) {
                Text(
                    text = label + AppInfo.currLanguageBundle.symbol.colon + AppInfo.currLanguageBundle.wordSep,
                    color = MaterialTheme.colors.onPrimary,
                    fontSize = MaterialTheme.typography.subtitle1.fontSize
                )
            }
            Spacer(Modifier.width(2.dp))
        }
        // One interaction source is shared by the field and its indicator line, so the line
        // follows this field's focus.
        val interactionSource = remember { MutableInteractionSource() }
        val textStyle = TextStyle(
            color = MaterialTheme.colors.onPrimary,
            fontSize = MaterialTheme.typography.h6.fontSize
        )
        val colors = TextFieldDefaults.textFieldColors(
            backgroundColor = MaterialTheme.colors.background,
            cursorColor = MaterialTheme.colors.onPrimary,
            focusedIndicatorColor = MaterialTheme.colors.primaryVariant,
            unfocusedIndicatorColor = MaterialTheme.colors.primaryVariant,
        )
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = with(TextFieldDefaults) {
                Modifier
                    .fillMaxWidth()
                    .height(20.dp)
                    .indicatorLine(
                        enabled = true,
                        isError = false,
                        interactionSource = interactionSource,
                        colors = colors,
                        focusedIndicatorLineThickness = 1.dp,
                        unfocusedIndicatorLineThickness = 1.dp,
                    )
            },
            textStyle = textStyle,
            singleLine = true,
            interactionSource = interactionSource,
            cursorBrush = SolidColor(MaterialTheme.colors.onPrimary),
            decorationBox = { innerTextField: @Composable () -> Unit ->
                innerTextField()
                if (value.isEmpty() && placeholder.isNotEmpty()) {
                    // The placeholder is drawn next to the inner text field only while value is
                    // empty.
                    Text(
                        text = placeholder,
                        modifier = Modifier.padding(top = 4.dp),
                        color = MaterialTheme.colors.onSecondary.copy(alpha = 0.3f),
                        fontSize = MaterialTheme.typography.subtitle1.fontSize
                    )
                }
            }
        )
    }
}

// Previews the list of files to rename: the sort header, the file count and the list itself.
// Files dropped onto it from outside the app are added to the list.
@OptIn(ExperimentalComposeUiApi::class)
@Suppress("DEPRECATION_ERROR")
@Composable
internal fun FileListPreviewer(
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
                    // Only file-list drags are handled; any other drag data is ignored.
                    if (this is androidx.compose.ui.DragData.FilesList) {
                        // Dropped entries arrive as URI strings and become Files through
                        // uriToFile. uniqueAdd then skips names already listed and re-sorts by the
                        // current sortBy.
                        val selectedFiles = readFiles().map { str ->
                            str.uriToFile()
                        }
                        files.uniqueAdd(selectedFiles, sortBy)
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
                // The count and its phrase, looked up in fileCount by the count, appear only while
                // the list has files.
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
            // Lists files with pin.pinId, and supplies EmptyFileListViewer as the emptyViewer.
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
                    // FileNameViewer emits two Rows into this 26dp row: the index and source name,
                    // then the target name editor.
                    FileNameViewer(files, idx)
                }
            }
        }
    }
}

/*
 * Sort-by control: a clickable row with the current sort label and an icon,
 * plus a dropdown menu for choosing the sort order.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun FileSort(sortBy: Int, sortByUpdater: (Int) -> Unit) {
    Box(
        contentAlignment = Alignment.TopStart
    ) {
        var sortContentMenu by remember { mutableStateOf(false) }
        Row(
            modifier = Modifier.onClick {
                sortContentMenu = !sortContentMenu
            }
        ) {
            // sortBy / 10 selects the key: 10 and 11 mean name (text), 20 and 21 mean creation
            // time, and any other code shows only the sortBy label.
            val text = when (sortBy / 10) {
                1 -> AppInfo.currLanguageBundle.symbol.colon +
                        AppInfo.currLanguageBundle.wordSep +
                        AppInfo.currLanguageBundle.phrase.general.text

                2 -> AppInfo.currLanguageBundle.symbol.colon +
                        AppInfo.currLanguageBundle.wordSep +
                        AppInfo.currLanguageBundle.phrase.general.createdAt

                else -> ""
            }
            Text(
                text = AppInfo.currLanguageBundle.phrase.general.sortBy + text,
                color = MaterialTheme.colors.onSecondary,
                fontSize = MaterialTheme.typography.subtitle1.fontSize
            )
            Icon(
                imageVector = Icons.Outlined.UnfoldMore,
                contentDescription = "Sort",
                modifier = Modifier.height(14.dp).width(14.dp),
                tint = MaterialTheme.colors.onSecondary
            )
        }
        if (sortContentMenu) {
            val list = remember {
                listOf(
                    AppInfo.currLanguageBundle.phrase.general.text,
                    AppInfo.currLanguageBundle.phrase.general.createdAt,
                )
            }

            val onDismiss = remember {
                { sortContentMenu = false }
            }

            // Menu index of the current key, so 21 gives 1; a code below 10 gives -1.
            val index = sortBy / 10 - 1

            // Picking the current sort key again toggles its direction (+1)
            val onSelect = remember(sortBy, sortByUpdater) {
                { i: Int, _: String ->
                    sortContentMenu = false
                    // The lambda is remembered per sortBy and sortByUpdater, so it compares
                    // against the current code. Example: from 10, picking the first item gives 10
                    // again and sends 11; from 11 the same pick sends 10, since 10 ≠ 11. Picking
                    // the other key sends its ascending code.
                    val res = (i + 1) * 10
                    sortByUpdater(if (res == sortBy) res + 1 else res)
                }
            }

            MyDropdownMenu(list, onDismissRequest = onDismiss, defaultSelectedIndex = index, onSelectCallback = onSelect)
        }
    }
}

// Draws one editable row for a file name pair: its index field, a close control and a name editor.
// ClosableContent(onCloseRequest, content) is declared elsewhere in this file.
@Composable
private fun FileNameViewer(files: SnapshotStateList<Pair<File, String>>, idx: Int) {
    // The pair is read once per composition; every handler below writes back by idx.
    val file = files[idx]

    Row(
        modifier = Modifier.fillMaxHeight().fillMaxWidth(0.4f),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // The index field starts as the row's position, and typing only changes this text until
        // Enter is released.
        var indexDelegate by remember { mutableStateOf(idx.toString()) }
        BasicTextField(
            value = indexDelegate,
            modifier = Modifier.width(18.dp).height(16.dp)
                .onKeyEvent {
                    if (it.type == KeyEventType.KeyUp && it.awtEventOrNull?.keyCode == KeyEvent.VK_ENTER)      // 回车移动位置
                        try {
                            val newIdx = indexDelegate.toInt()
                            // Example: with 5 files, typing 3 in row 1 removes the pair at 1 and
                            // inserts it at 3, shifting the old rows 2 and 3 up. Out-of-range or
                            // non-numeric input moves nothing.
                            if (newIdx in files.indices) {
                                val removeFile = files.removeAt(idx)
                                files.add(newIdx, removeFile)
                            }
                        } catch (e: Exception) {

                        } finally {
                            // Whatever happened, the text is reset to this row's idx.
                            indexDelegate = idx.toString()
                        }
                    // Returning true consumes every key event on this field, not only Enter.
                    return@onKeyEvent true
                },

            onValueChange = { indexDelegate = it },
            textStyle = TextStyle(color = MaterialTheme.colors.onSecondary, fontSize = MaterialTheme.typography.h6.fontSize, textAlign = TextAlign.End),
            singleLine = true,
            cursorBrush = SolidColor( MaterialTheme.colors.onSecondary)
        )
        Spacer(modifier = Modifier.width(4.dp))
        // Hovering the source name shows a close icon that removes this file from the list.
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
        // Target name editor. Typing stores a new pair with the same File, so the value is
        // whatever previewFilename last produced or the original name.
        BasicTextField(
            modifier = with(TextFieldDefaults) { Modifier.fillMaxWidth().height(20.dp).indicatorLine(enabled = true, isError = false, interactionSource = interactionSource, colors = TextFieldDefaults.textFieldColors(backgroundColor = MaterialTheme.colors.background, cursorColor = MaterialTheme.colors.onPrimary, focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent), focusedIndicatorLineThickness = 1.dp, unfocusedIndicatorLineThickness = 1.dp) }
                .onKeyEvent {
                    if(it.type == KeyEventType.KeyUp){
                        // Keyboard removal needs an already empty name plus a double Backspace as
                        // reported by Screens.isDoublePressed, so clearing the text alone keeps
                        // the file.
                        if(file.second.isEmpty() && Screens.isDoublePressed(it, KeyEvent.VK_BACK_SPACE)){
                            files.removeAt(idx)
                        }
                    }
                    // This handler also consumes every key event.
                    return@onKeyEvent true
                }, value = file.second, singleLine = true, interactionSource = interactionSource,
            onValueChange = { files[idx] = file.first to it }, textStyle = TextStyle(color = MaterialTheme.colors.onPrimary, fontSize = MaterialTheme.typography.h6.fontSize),
            decorationBox = {
                it()
                if (file.second.isEmpty()){
                    // Hint shown while the target name is empty.
                    Text(AppInfo.currLanguageBundle.fileAction.backspaceRemoveFile, color = MaterialTheme.colors.onSecondary.copy(alpha = 0.3f), fontSize = MaterialTheme.typography.subtitle1.fontSize)
                }
            },

            cursorBrush = SolidColor(MaterialTheme.colors.onPrimary)
        )
    }
}

/**
 * Wraps content in a row that shows a close icon in front of it while the pointer is over the row;
 * clicking the icon calls onCloseRequest.
 */
@Composable
private fun ClosableContent(
    onCloseRequest: () -> Unit,
    content: @Composable () -> Unit
) {
    var showClose by remember { mutableStateOf(false) }

    // The close icon is only shown while the pointer is over the row
    val localModifier = Modifier
        .onPointerEvent(PointerEventType.Enter) { showClose = true }
        .onPointerEvent(PointerEventType.Exit) { showClose = false }

    Row(
        modifier = localModifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon comes before content, so the content shifts right while hovered.
        if (showClose) {
            MyHoverable(background = MaterialTheme.colors.secondaryVariant) {
                Icon(
                    imageVector = Icons.Outlined.Close,
                    contentDescription = "Remove",
                    modifier = Modifier
                        .height(14.dp)
                        .width(14.dp)
                        .onClick { onCloseRequest() },
                    tint = MaterialTheme.colors.onSecondary
                )
            }
        }

        content()
    }
}

/**
 * Shown for an empty list: a centered hint and upload icon. Clicking anywhere posts a
 * ShouldOpenFileChooserDialogEvent for this pin on the EventBus.
 */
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
    // Empty input returns at once, leaving the list and its order untouched.
    if (files.isEmpty()) return
    // Seeded with the names already listed; duplicates are judged by file name only, not by path.
    val names: MutableSet<String> = this.map { it.first.name }.toMutableSet()
    this.addAll(files.filter {
        // Set.add returns false for a name already present, which also drops duplicates within
        // files. Example: with "a.txt" listed, incoming "/x/a.txt", "/y/b.txt", "/z/b.txt" adds
        // only "/y/b.txt".
        names.add(it.name)
    }.map {
        // A new pair's target name starts as the file's current name.
        Pair(it, it.name)
    })
    // The whole list is re-sorted, so new files do not just land at the end.
    sort(sortBy)
}

// sortBy: 10/11 = name ascending/descending, 20/21 = creation time ascending/descending
internal fun SnapshotStateList<Pair<File, String>>.sort(sortBy: Int) {
    // Codes other than these four leave the order unchanged, and lists with fewer than two entries
    // are skipped.
    when (sortBy) {
        // Names compare lowercased, so "B.txt" sorts after "a.txt".
        10 -> if (size > 1) sortBy { it.first.name.lowercase() }
        // Creation times are read from disk through createAt while sorting, and a read failure
        // throws out of sort.
        20 -> if (size > 1) sortBy { it.first.createAt() }
        11 -> if (size > 1) sortByDescending { it.first.name.lowercase() }
        21 -> if (size > 1) sortByDescending { it.first.createAt() }
    }
}

/**
 * Creation time in epoch milliseconds from the file's basic attributes; Files.readAttributes
 * throws an IOException when they cannot be read.
 */
private fun File.createAt(): Long = Files.readAttributes(
    toPath(),
    BasicFileAttributes::class.java
).creationTime().toMillis()
