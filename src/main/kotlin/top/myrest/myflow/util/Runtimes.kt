/*
 * Runs external commands synchronously and returns their text output.
 */
package top.myrest.myflow.util

import cn.hutool.core.io.IoUtil
import cn.hutool.core.util.CharsetUtil
import cn.hutool.core.util.RuntimeUtil
import java.io.File

object Runtimes {

    /**
     * Runs a command and waits for it; returns its standard output, or its error output when the
     * standard output is empty. A collection is one argument per element; anything else is one
     * command line.
     */
    fun execute(cmd: Any, dir: File? = null): String {
        // Example: listOf("ls", "-l") passes two separate arguments; null elements become empty
        // arguments.
        val cmds = if (cmd is Collection<*>) {
            cmd.map { it?.toString() ?: "" }.toTypedArray()
        } else {
            arrayOf(cmd.toString())
        }
        val process = RuntimeUtil.exec(null, dir, *cmds)
        try {
            val charset = CharsetUtil.systemCharset()
            // Reading standard output to its end blocks until the process closes it; the error
            // stream is read only after that, and only when the output was empty.
            val result = IoUtil.read(process.inputStream, charset)
            return result.ifEmpty { IoUtil.read(process.errorStream, charset) }
        } finally {
            // The process is destroyed even when reading fails.
            RuntimeUtil.destroy(process)
        }
    }
}
