package top.myrest.myflow.file.rename

import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import cn.hutool.core.date.DateUtil
import cn.hutool.core.io.FileUtil
import java.io.File
import java.util.Date
import top.myrest.myflow.action.ActionKeywordFuncPageContentResult
import top.myrest.myflow.component.FuncPageScope

internal fun getRenameFuncPageResult(): ActionKeywordFuncPageContentResult {
    val toolbar = RenameToolbar()
    val content = getContent()
    return ActionKeywordFuncPageContentResult(
        logo = "logos/rename.png",
        height = 400,
        actionKeyword = "file-action.file-rename:remove-whitespace",
        title = "FileRename",
        toolbar = toolbar,
        autoClose = true,
        content = content,
    )
}


internal fun previewFilename(
    files: SnapshotStateList<Pair<File, String>>,
    value: String, replaceAll: Boolean, ignoreCase: Boolean,
    matchRegex: Boolean, filenameMode: Int, replaceMode: Int,renameArgs: SnapshotStateList<Pair<Int, String>>,
    ) {
    val pairs = files.mapIndexed { index, pair ->
        val builder = StringBuilder()
        renameArgs.forEach {
            // Empty arguments add nothing, so a blank row never changes the generated text.
            if (it.second.isEmpty()) return@forEach
            builder.append(when (it.first) {
                1 -> it.second
                // Counter: the typed number plus the file's index, zero-padded to the typed width,
                // so "007" gives "007", "008", "009". Non-numeric input adds nothing.
                2 -> try { (it.second.toInt() + index).toString().padStart(it.second.length,'0') } catch (e: Exception) { "" }
                // An invalid date pattern adds nothing instead of stopping the preview.
                3 -> try { DateUtil.format(Date(pair.first.createAt()), it.second) } catch (e: Exception) { "" }
                else -> ""
            })
        }

        val replacement = builder.toString()
        val srcFullName = FileUtil.getName(pair.first);
        val srcMainName = FileUtil.mainName(pair.first);
        val srcExtName = FileUtil.extName(pair.first);
        //用生成的内容覆盖名称
        val name = when (replaceMode) {
            1 -> if (replacement.isEmpty()) {
                srcFullName
            } else {
                when (filenameMode) {
                    1 -> "${replacement}.$srcExtName"
                    2 -> "$srcMainName.${replacement}"
                    3 -> replacement
                    else -> srcFullName
                }
            }

            //替换
            2 -> if (value.isEmpty()) {
                srcFullName
            } else {
                when (filenameMode) {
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
                    val indexOfString = value.toInt()
                    when (filenameMode) {
                        // The insert position is capped at lastIndex, so text always goes before
                        // the final character: "report" with position 10 gives "repor" +
                        // replacement + "t". A negative or non-numeric position throws and keeps
                        // the full name.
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
                    1 -> "${srcMainName}${replacement}.$srcExtName"
                    2 -> "$srcMainName.$srcExtName$replacement"
                    3 -> "${srcMainName}${replacement}.$srcExtName$replacement"
                    else -> srcFullName
                }
            }

            else -> srcFullName
        }
        Pair(pair.first, name)
    }
    // The list is refilled with the same files in the same order, each paired with its preview
    // name.
    files.clear()
    files.addAll(pairs)
}

private fun replace(name: String, value: String, replacement: String, replaceAll: Boolean, ignoreCase: Boolean, matchRegex: Boolean): String {
    return if (matchRegex) {
        try {
            // The inline (?i) flag makes the regex case-insensitive. An invalid pattern throws and
            // leaves the name unchanged.
            val regex = if (ignoreCase) "(?i)$value" else value
            if (replaceAll) {
                Regex(regex).replace(name, replacement)
            } else {
                Regex(regex).replaceFirst(name, replacement)
            }
        } catch (e: Exception) {
            name
        }
    } else {
        // Without regex, value is matched as literal text.
        if (replaceAll) {
            name.replace(value, replacement, ignoreCase)
        } else {
            name.replaceFirst(value, replacement, ignoreCase)
        }
    }
}




private fun getContent(): @Composable FuncPageScope.() -> Unit = {
    FileRenameContent()
}
