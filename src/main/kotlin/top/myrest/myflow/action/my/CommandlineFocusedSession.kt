/*
 * Runs a focused command-line session: typed text is parsed into commands, the last token is
 * completed against files, and each suggestion becomes a shell invocation. The working directory
 * is read from the runtime property map when the session is created. It is changed through
 * setWordDir and written back when focus mode exits. A chosen result hands its argument list to
 * execCmd on a background task, which runs it in the current directory and passes the output lines
 * to updateLineResults.
 */
package top.myrest.myflow.action.my

import cn.hutool.core.exceptions.ExceptionUtil
import cn.hutool.core.io.FileUtil
import cn.hutool.core.io.IoUtil
import cn.hutool.core.util.CharsetUtil
import cn.hutool.core.util.RuntimeUtil

import java.io.File

import top.myrest.myflow.AppInfo
import top.myrest.myflow.action.ActionFocusedSession
import top.myrest.myflow.action.ActionResult
import top.myrest.myflow.action.getPlain
import top.myrest.myflow.action.singleCallback
import top.myrest.myflow.component.ActionKeywordPin
import top.myrest.myflow.component.Composes
import top.myrest.myflow.enumeration.ActionWindowBehavior
import top.myrest.myflow.util.AsyncTasks
import top.myrest.myflow.util.Commands
import top.myrest.myflow.util.Platforms

internal class CommandlineFocusedSession(pin: ActionKeywordPin) : ActionFocusedSession(pin) {
    private val workDirStoreKey = "top.myrest.myflow.builtin.CommandWorkDir"

    private var currDir: File = FileUtil.getUserHomeDir()

    init {
        val storeValue = AppInfo.runtimeProps.paramMap[workDirStoreKey]
        val storedDir = FileUtil.file(storeValue?.toString())

        // The home directory stays in effect when nothing is stored or the stored path no longer
        // exists.
        if (storedDir != null && storedDir.exists()) {

            currDir = storedDir
        }
    }

    override fun queryAction(action: String): List<ActionResult> {

        if (action.isBlank()) {
            // 把当前目录下的所有目录和文件列出来, 以供用户补全选择
            val (offset, files) = getSuggestFiles(action)
            return files.map { mapFile(it, offset) }

        } else {
            // 分析出命令
            val cmds = Commands.parse(action)
            // 取最后一个作为查询关键词, 因为它代表的是编辑中的文本
            val lastCmd = cmds.removeLast()

            // 组合出一个Any列表, 以支持各种数据的映射
            val mapTargets = mutableListOf<Any>()

            // The typed token goes first, so the text as entered is the first result and file
            // completions follow it.
            mapTargets += lastCmd

            // 获取最后一个命令像个文件的参数的补全
            val (offset, files) = getSuggestFiles(lastCmd)

            mapTargets.addAll(files)

            // 得到所有的结果
            return mapTargets.map {
                // For "ls /tm", cmds is ["ls"] and lastCmd is "/tm", so the results are "ls /tm"
                // followed by, for example, "ls /tmp". With only "/tm" typed, cmds is empty: files
                // are shown as files, but "/tm" itself still goes through mapCmd.
                when {

                    // 如果没有其他命令, 那么就把最后一个也作为文件显示
                    cmds.isEmpty() && it is File -> mapFile(it, offset)

                    // 看到是文件, 那么就以其路径作为这条命令的最后一个参数来构造命令
                    it is File -> mapCmd(it.canonicalPath, cmds)

                    // 否则就是一个单纯的命令补全
                    else -> mapCmd(it.toString(), cmds)
                }
            }
        }
    }

    override fun getWorkDir(): File {
        return currDir
    }

    override fun setWordDir(workDir: File) {
        currDir = workDir
    }

    override fun exitFocusMode() {
        // The canonical path is saved so the init block of the next session starts in the same
        // directory.
        AppInfo.runtimeProps.paramMap[workDirStoreKey] = currDir.canonicalPath
    }

    override val label: String get() {
        return currDir.canonicalPath
    }

    private fun mapCmd(target: String, cmds: List<String>): ActionResult {

        val shellCommand = mutableListOf<String>()

        // On Windows, each command token and the target stay separate arguments after "-command".
        // Elsewhere they are joined into one "-c" string, which starts with a space when cmds is
        // empty.
        if (Platforms.currPlatform.isWin()) {
            shellCommand += CommandlineActionHandler.getCurrShellPath()
            shellCommand += "-command"
            shellCommand += cmds
            shellCommand += target
        } else {
            shellCommand += CommandlineActionHandler.getCurrShellPath()
            shellCommand += "-c"
            shellCommand += cmds.joinToString(" ") + " " + target
        }

        // This drops the shell path and its flag so the title shows only the command, e.g. [shell,
        // "-c", "ls /tmp"] gives "ls /tmp".
        val cmd = shellCommand.drop(2).joinToString(" ")

        return ActionResult(
            actionId = "",
            logo = "logos/shell.png",
            title = listOf(getPlain(cmd)),
            subtitle = AppInfo.currLanguageBundle.shared.execute + AppInfo.currLanguageBundle.wordSep + AppInfo.currLanguageBundle.shared.command,
            result = shellCommand,
            callbacks = singleCallback(
                actionWindowBehavior = ActionWindowBehavior.NOTHING,
            ) {
                // This sets this pin's action text to empty before the command is started in the
                // background.
                Composes.actionWindowProvider?.setAction(pin, "", false)
                // 回调参数即为该结果的命令列表
                AsyncTasks.execute { execCmd(it as List<String>) }
            },
        )
    }

    private fun execCmd(shellCommand: List<String>) {

        val lines = try {
            // The null environment argument is passed straight to RuntimeUtil.exec, and the
            // command runs in currDir, the session's current directory.
            val process = RuntimeUtil.exec(null, currDir, *shellCommand.toTypedArray())

            // Both outputs are read while the command runs, stderr on another thread, so neither
            // pipe fills up and blocks it.
            val errorLines = AsyncTasks.submit { IoUtil.readLines(process.errorStream, CharsetUtil.systemCharset(), mutableListOf<String>()) }
            val results = IoUtil.readLines(process.inputStream, CharsetUtil.systemCharset(), mutableListOf())
            val errors = errorLines.get()

            // Waiting only after both streams have been read to the end means the process has
            // already finished writing.
            process.waitFor()

            process.inputStream.close()
            process.errorStream.close()

            process.destroy()

            // Stderr is shown only when stdout is empty, so errors printed alongside normal output
            // are not displayed.
            if (results.isEmpty()) {
                errors
            } else {
                results
            }

        } catch (e: Exception) {
            // A failure to start or read the process is shown as its full stack trace, one line
            // per result.
            val errorText = ExceptionUtil.stacktraceToString(e, Int.MAX_VALUE)
            errorText.split(System.lineSeparator())
        }

        // 将命令执行完毕后的结果更新到commandLineWindow中
        updateLineResults(lines)
    }
}
