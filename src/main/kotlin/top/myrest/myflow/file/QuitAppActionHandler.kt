/*
 * Lists running or sleeping processes whose names match the typed text and offers to kill each
 * one. queryArgAction reads the OS process list once, takes prefix matches, tops them up with
 * substring matches, then turns each process into a result. Each result has a title that starts
 * with the localized quit word, an icon taken from the executable or its mac app bundle, and a
 * kill command that runs through PowerShell on Windows and the command line elsewhere.
 */
package top.myrest.myflow.file

import cn.hutool.system.oshi.OshiUtil
import java.io.File
import java.util.stream.Collectors
import oshi.software.os.OSProcess
import top.myrest.myflow.AppInfo
import top.myrest.myflow.action.ActionParam
import top.myrest.myflow.action.ActionRequireArgHandler
import top.myrest.myflow.action.ActionResult
import top.myrest.myflow.action.getHighlight
import top.myrest.myflow.action.getSeparateByBundledLanguage
import top.myrest.myflow.action.singleCallback
import top.myrest.myflow.enumeration.ActionArgMode
import top.myrest.myflow.enumeration.ActionArgType
import top.myrest.myflow.enumeration.ActionMethod
import top.myrest.myflow.util.Platforms
import top.myrest.myflow.util.SearchingSyntax
import top.myrest.myflow.util.singleList

class QuitAppActionHandler : ActionRequireArgHandler() {
    override val argRequireMode: Pair<ActionArgMode, List<ActionArgType>> =
        ActionArgMode.NOTHING to ActionArgType.STRING.singleList()

    override fun queryArgAction(param: ActionParam): List<ActionResult> {
        val sizeLimit = param.sizeLimit
        // Arguments are joined with single spaces, so with no arguments this is empty.
        val arg = param.argsToString(" ")
        val processes = OshiUtil.getOs().processes.filter {
            // Processes in any other state are never offered.
            it.state == OSProcess.State.RUNNING || it.state == OSProcess.State.SLEEPING
        }
        // prefix matches first, then fill up to sizeLimit with substring matches
        val results = processes.filter {
            // An empty arg matches every running process, so the prefix pass alone can fill
            // sizeLimit.
            arg.isEmpty() || it.name.startsWith(arg, ignoreCase = true)
        }.distinctBy { it.name }.sortedBy { it.name.length }.stream().limit(sizeLimit.toLong()).collect(Collectors.toList())
        if (results.size < sizeLimit) {
            // Prefix matches also pass this substring test, so names may repeat here until the
            // final distinctBy removes them.
            val fuzzyList = processes.filter {
                it.name.contains(arg, ignoreCase = true)
            }.distinctBy { it.name }.sortedBy { it.name.length }.stream().limit((sizeLimit - results.size).toLong()).collect(Collectors.toList())
            results.addAll(fuzzyList)
        }
        // distinctBy keeps one process per name, and re-sorting by length mixes substring matches
        // in among prefix matches.
        return results.distinctBy { it.name }.sortedBy { it.name.length }.map {
            val highlightTitle = SearchingSyntax.highlightTitle(arg, it.name).titles
            // Both inserts go at index 0, so the final order is quit word, separator, then the
            // highlighted name.
            highlightTitle.add(0, getSeparateByBundledLanguage())
            highlightTitle.add(
                0, getHighlight(
                    AppInfo.currLanguageBundle.shared.quit
                )
            )
            // A process with an empty path skips icon lookup and gets the default logo.
            val logo = if(it.path.isNotEmpty()) {
                if(Platforms.currPlatform.isMac()) {
                    // Walk up to the enclosing app bundle. If none is found, currFile ends null
                    // and the default logo is used.
                    var currFile: File? = File(it.path)
                    while(currFile != null) {
                        if(isMacApp(currFile.name)) { break }
                        currFile = currFile.parentFile
                    }
                    currFile?.let { f -> parseMacAppIcon(f) }
                }else {
                    parseAppIcon(File(it.path))
                }
            } else { null }
            // A shorter name scores higher; for arg "fire" and name "firefox" the score is 99 + (4
            // - 7) = 96, while an exact name scores 99.
            ActionResult(
                actionId = "process:"+it.name,
                score = 99 + (arg.length - it.name.length)
                ,
                logo = logo ?: "logos/system_process.png",
                title = highlightTitle,
                subtitle = it.path,
                callbacks = singleCallback(
                    result = "kill ${it.processID}",
                    actionMethod = if(Platforms.currPlatform.isWin()) ActionMethod.POWERSHELL_SINGLE_COMMAND else ActionMethod.COMMANDLINE
                )
            )
        }
    }

}
