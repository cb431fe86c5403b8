/*
 * Base of a focus-mode session. Subclasses answer queries for the pinned keyword and keep a
 * working directory; shared helpers show plain lines as a single result and offer file-name
 * completion. getSuggestFiles records the text it completed in suggestText, and mapFile builds its
 * prefix from that field. So offsets passed to mapFile must come from the most recent
 * getSuggestFiles call. Choosing a completion either changes the working directory and clears the
 * action text, or writes the completed name back into it.
 */
package top.myrest.myflow.action

import cn.hutool.core.io.FileUtil
import java.io.File
import top.myrest.myflow.AppInfo
import top.myrest.myflow.component.ActionKeywordPin
import top.myrest.myflow.component.Composes
import top.myrest.myflow.enumeration.ActionWindowBehavior

/**
 * A focus-mode session: while it is open, the whole action text of [pin] goes to [queryAction].
 * It has a working directory, which file completions are relative to.
 */
abstract class ActionFocusedSession(val pin: ActionKeywordPin) {

    /**
     * The action text the last file completion was made for.
     */
    @Volatile
    private var suggestText = ""

    abstract fun queryAction(action: String): List<ActionResult>

    abstract fun getWorkDir(): File

    abstract fun setWordDir(workDir: File)

    open fun exitFocusMode() {
    }

    /**
     * Shown as the placeholder of the action field while the session is open.
     */
    open val label: String
        get() = ""

    /**
     * Shows the lines as the only result of the pin.
     */
    fun updateLineResults(lines: List<String>) {
        // Height is 30 per line plus 20, capped at 540: 3 lines give 110, while 20 lines would
        // give 620 and are capped to 540.
        val result = customContentResult(
            actionId = "focused.lines",
            content = { FocusedSessionLinesContent(lines)(it) },
            contentHeight = minOf(lines.size * LINE_HEIGHT + 20, MAX_LINES_HEIGHT),
        )
        // Does nothing when no action window provider is set.
        Composes.actionWindowProvider?.updateActionResultList(pin, listOf(result))
    }

    /**
     * Files that complete the path being typed: [text] is read relative to the working
     * directory (or as an absolute or "~" path). Returns the offset in [text] where the file name
     * starts, and the files whose names start with what follows it.
     */
    fun getSuggestFiles(text: String): Pair<Int, List<File>> {
        suggestText = text
        // One past the last slash or backslash, 0 when there is none: for "src/ma" the offset is
        // 4, dirPart is "src/" and namePart is "ma".
        val offset = text.lastIndexOfAny(charArrayOf('/', '\\')) + 1
        val dirPart = text.substring(0, offset)
        val namePart = text.substring(offset)
        val dir = when {
            dirPart.isEmpty() -> getWorkDir()
            // The leading "~" is replaced by the user home path, so "~/docs/" lists
            // "<home>/docs/".
            dirPart.startsWith("~") -> File(FileUtil.getUserHomePath() + dirPart.substring(1))
            FileUtil.isAbsolutePath(dirPart) -> File(dirPart)
            else -> File(getWorkDir(), dirPart)
        }
        // listFiles returns null when dir is not a readable directory, which ends in an empty
        // list. Matches are sorted with directories first (false sorts before true), then by
        // lower-cased name.
        val files = dir.listFiles()?.filter {
            // The prefix match ignores case; hidden files show only when the typed name starts
            // with a dot.
            it.name.startsWith(namePart, true) && (!it.isHidden || namePart.startsWith("."))
        }?.sortedWith(compareBy<File>({ !it.isDirectory }, { it.name.lowercase() })) ?: emptyList()
        // At most DEFAULT_SIZE_LIMIT (20) files are offered.
        return offset to files.take(ActionParam.DEFAULT_SIZE_LIMIT)
    }

    /**
     * A completion result for a file found by [getSuggestFiles]. Choosing a directory makes it
     * the working directory; choosing a file puts its name into the action text at [offset].
     */
    fun mapFile(file: File, offset: Int): ActionResult {
        // Directories get a trailing separator in the title, marking that choosing them opens
        // them.
        val name = if (file.isDirectory) file.name + File.separator else file.name
        // The prefix is captured now from the last completed text, so a later getSuggestFiles call
        // does not change this result's callback.
        val prefix = suggestText.take(offset)
        return ActionResult(
            actionId = "focused.file:" + file.absolutePath,
            title = listOf(name.plain),
            subtitle = file.absolutePath,
            result = file,
            callbacks = singleCallback(
                label = AppInfo.currLanguageBundle.shared.open,
                result = file,
                actionWindowBehavior = ActionWindowBehavior.NOTHING,
                showNotify = false,
            ) {
                if (file.isDirectory) {
                    // canonicalFile resolves "." and ".." parts before the directory becomes the
                    // working directory.
                    setWordDir(file.canonicalFile)
                    Composes.actionWindowProvider?.setAction(pin, "", true)
                } else {
                    // Keeps the directory part that was typed and replaces the partial name with
                    // the full file name.
                    Composes.actionWindowProvider?.setAction(pin, prefix + file.name, true)
                }
            }
        )
    }

    private companion object {
        const val LINE_HEIGHT = 30
        const val MAX_LINES_HEIGHT = 540
    }
}
