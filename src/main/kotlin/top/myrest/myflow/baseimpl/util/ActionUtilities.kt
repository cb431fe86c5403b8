/*
 * Helpers for action handling: a key for recording how a result is used, and a splitter that turns
 * typed text into arguments.
 */
package top.myrest.myflow.baseimpl.util

import cn.hutool.core.io.FileUtil
import java.io.File
import top.myrest.myflow.action.ActionParam
import top.myrest.myflow.action.ActionResult
import top.myrest.myflow.enumeration.ActionArgType

object ActionUtilities {

    /**
     * The key under which the usage of a result is recorded: "pluginId.actionId".
     */
    fun uniqueKey(result: ActionResult): String {
        // For example, plugin "top.myrest.myflow.builtin" and action "app.settings" give
        // "top.myrest.myflow.builtin.app.settings".
        return result.pluginId + "." + result.actionId
    }

    /**
     * Splits action text into words at whitespace. Double quotes group words with spaces
     * ("my file.txt") and are dropped. A word that names an existing file by an absolute or "~"
     * path becomes a FILE argument holding the File; the rest are STRING arguments.
     */
    fun parseArgs(text: String): List<ActionParam.Arg> {
        val words = mutableListOf<String>()
        val sb = StringBuilder()
        // Toggled by every double quote, so an unclosed quote keeps the rest of the text, spaces
        // included, in one word.
        var quoted = false
        // Lets a pair of quotes with nothing inside still produce an empty word, while plain runs
        // of spaces produce none.
        var hadQuote = false
        for (c in text) {
            when {
                c == '"' -> {
                    // For example, `open "my file.txt" x` yields open, my file.txt and x.
                    quoted = !quoted
                    hadQuote = true
                }
                c.isWhitespace() && !quoted -> {
                    if (sb.isNotEmpty() || hadQuote) words.add(sb.toString())
                    sb.clear()
                    hadQuote = false
                }
                else -> sb.append(c)
            }
        }
        // Flushes the last word, since the text need not end in whitespace.
        if (sb.isNotEmpty() || hadQuote) words.add(sb.toString())
        return words.map { toArg(it) }
    }

    private fun toArg(word: String): ActionParam.Arg {
        // "~/notes" becomes the user home path followed by "/notes".
        val path = if (word.startsWith("~")) FileUtil.getUserHomePath() + word.substring(1) else word
        // The emptiness check covers the empty word that an empty quoted pair produces.
        if (path.isNotEmpty() && FileUtil.isAbsolutePath(path)) {
            val file = File(path)
            if (file.exists()) {
                return ActionParam.Arg(file, ActionArgType.FILE)
            }
        }
        // A path that is relative or does not exist stays a string, and keeps its original "~"
        // form.
        return ActionParam.Arg(word, ActionArgType.STRING)
    }
}
