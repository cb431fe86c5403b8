/*
 * Flattens a directory chosen as the argument, so every file anywhere beneath it is moved into the
 * directory's own parent. queryArgAction offers one result only when the first argument is an
 * existing directory. That result's callback hands the directory and its parent to the recursive
 * unwrapFolder.
 */
package top.myrest.myflow.file

import cn.hutool.core.io.FileUtil
import java.io.File
import top.myrest.myflow.AppInfo
import top.myrest.myflow.action.ActionParam
import top.myrest.myflow.action.ActionRequireArgHandler
import top.myrest.myflow.action.ActionResult
import top.myrest.myflow.action.getPlain
import top.myrest.myflow.action.singleCallback
import top.myrest.myflow.enumeration.ActionArgMode
import top.myrest.myflow.enumeration.ActionArgType
import top.myrest.myflow.util.singleList

class FolderUnwrapActionHandler : ActionRequireArgHandler() {
    override val argRequireMode: Pair<ActionArgMode, List<ActionArgType>> =
        ActionArgMode.REQUIRE_NOT_EMPTY to ActionArgType.FILE.singleList()
    private val actionId: String = "folder.unwrap"
    override fun queryArgAction(param: ActionParam): List<ActionResult> {
        // Only the first argument is inspected; any further arguments are ignored.
        val nonNullArg = param.args.first()
        val value = nonNullArg.value
        if(nonNullArg.type.isFile() && value is File && value.isDirectory) {
            return listOf(
                ActionResult(
                    actionId,
                    score = 100,
                    logo = "logos/file/folder/open_folder.png",
                    title = listOf(getPlain(nonNullArg.strValue)),
                    subtitle = AppInfo.currLanguageBundle.fileAction.unwrapFolder,
                    callbacks = singleCallback(result = nonNullArg.value) {
                        // The callback receives the value passed as result, so this repeats the
                        // File check before use.
                        if (it is File) {
                            unwrapFolder(it.parentFile, it)
                        }
                    }
                )
            )
        }
        return emptyList()
    }

    // Moves every file inside folder (recursively) directly into parent.
    private fun unwrapFolder(parent: File?, folder: File?) {
        // A filesystem root has no parent file, so unwrapping it does nothing.
        if(parent == null || folder == null) { return }
        if(!parent.isDirectory || !folder.isDirectory) { return }
        folder.listFiles()?.forEach {
            if(it.isDirectory) {
                // Subfolders keep the same target parent, so nested files end up at the top level,
                // and the emptied folders are left in place.
                unwrapFolder(parent, it)
            }else {
                // A file already in parent with the same name is not replaced; this one stays
                // where it is.
                if (!File(parent, it.name).exists()) FileUtil.move(it, parent, false)
            }
        }
    }
}
