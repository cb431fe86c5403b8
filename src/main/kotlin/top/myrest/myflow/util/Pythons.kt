/*
 * Finds a Python interpreter once, lazily, by probing the commands py, python and python3. On
 * Windows it falls back to unpacking an embeddable distribution under the app directory and adding
 * pip and virtualenv. execute() puts that interpreter in front of a command string or argument
 * list and hands it to Runtimes.execute. An empty interpreter value means none was found, and
 * execute() then logs an error and returns an empty string.
 */
package top.myrest.myflow.util

import cn.hutool.core.io.FileUtil
import cn.hutool.core.util.RuntimeUtil
import cn.hutool.core.util.ZipUtil
import cn.hutool.http.HttpUtil
import com.profesorfalken.jpowershell.PowerShell
import org.slf4j.LoggerFactory
import top.myrest.myflow.AppInfo
import top.myrest.myflow.enumeration.PlatformType
import java.io.File

object Pythons {

    private val log = LoggerFactory.getLogger(Pythons::class.java)

    private val defaultPyCmds = listOf("py", "python", "python3")

    // safe read for concurrent
    private val availablePython: String by lazy {
        // The first command whose --version output starts with "python", ignoring case, is chosen;
        // a command that fails to launch just moves the search on.
        defaultPyCmds.forEach { pyCmd ->
            try {
                val result = RuntimeUtil.execForStr("$pyCmd --version")
                if (result.startsWith("python", true)) {
                    return@lazy pyCmd
                }
            } catch (e: Exception) {
                // try the next command
            }
        }

        // Reached only when no probe succeeded; a returned value is cached by lazy, so later
        // execute() calls reuse it without probing again.
        installPython()
    }

    /**
     * @param any String/Collection
     * @return output or empty
     */
    fun execute(any: Any, workDir: File? = null): String {
        val py = availablePython

        if (py.isEmpty()) {
            log.error("python environment not found")
            return ""
        }

        // A collection becomes an argument list with the interpreter first; anything else is
        // joined into one command string by interpolation, so its arguments are not quoted.
        val cmd = if (any is Collection<*>) {
            mutableListOf<Any?>(py).apply {
                addAll(any)
            }
        } else {
            "$py $any"
        }

        return Runtimes.execute(cmd, workDir)
    }

    private fun installPython(): String {
        return when (Platforms.currPlatform) {
            PlatformType.WINDOWS -> install4Windows()
            else -> ""
        }
    }

    /**
     * An existing python folder is treated as a finished install; its contents are not checked.
     */
    internal fun install4Windows(): String {
        val targetDir = AppInfo.appDir + "\\python"

        if (FileUtil.exist(targetDir)) {
            return "$targetDir\\python.exe"
        }

        val name = "python-3.10.10-embed-amd64.zip"
        val root = "https://www.python.org/ftp/python/3.10.10/"
        val dest = "${FileUtil.getUserHomePath()}\\Downloads\\$name"

        // An archive already in the user's Downloads folder is reused instead of downloaded again.
        if (!FileUtil.exist(dest)) {
            HttpUtil.downloadFileFromUrl("$root$name", dest)
        }

        FileUtil.del(targetDir)

        ZipUtil.unzip(dest, targetDir)

        val pthName = "python310._pth"
        // Renaming the ._pth file takes the embedded interpreter out of its restricted path mode,
        // so site-packages and modules installed by pip become importable.
        FileUtil.rename(File("$targetDir\\$pthName"), "python310.pth", true)

        // Saves get-pip.py into the target directory, where the session below runs it.
        HttpUtil.downloadFileFromUrl("https://bootstrap.pypa.io/get-pip.py", targetDir)

        PowerShell.openSession().use { session ->
            session.executeCommand("cd -LiteralPath '${targetDir.replace("'", "''")}'")
            session.executeCommand(".\\python.exe .\\get-pip.py")
            session.executeCommand(".\\python.exe -m pip install virtualenv")
        }

        return "$targetDir\\python.exe"
    }
}
