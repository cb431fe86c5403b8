package top.myrest.myflow.util

import cn.hutool.core.io.FileUtil
import cn.hutool.core.swing.DesktopUtil
import top.myrest.myflow.AppInfo
import java.awt.Desktop
import java.io.File

/**
 * 文件操作工具类
 */
object FileUtils {
    /**
     * 桌面对象
     */
    private val desktop = DesktopUtil.getDsktop()

    /**
     * 支持移动文件到回收站
     */
    private val supportMoveToTrash by lazy {
        desktop.isSupported(Desktop.Action.MOVE_TO_TRASH)
    }

    /**
     * 判断文件是否存在
     *
     * @param any 当前文件对象
     * @return 只有当前对象是文件对象并且文件存在时，返回 true
     */
    fun existsFile(any: Any?): Boolean {
        return any is File && any.exists()
    }

    /**
     * 删除文件
     *
     * @param file 需要删除的文件
     */
    fun moveToTrash(file: File) {
        // Unsupported desktop trash, or a false result from it, falls through to the JNA path.
        val isTrash = supportMoveToTrash && desktop.moveToTrash(file)

        if (isTrash) {
            return
        }

        // 桌面方式不可用时, 使用 jna 移动到回收站
        com.sun.jna.platform.FileUtils.getInstance().moveToTrash(*arrayOf(file))
    }

    /**
     * Copies a classpath resource out to the same path under the app temp dir, so a program
     * outside the JVM can read it even when the resource sits inside the app archive.
     *
     * @param path resource path, without a leading slash
     * @return the copied file, or null when the resource is not found
     */
    fun copyResourceToTemp(path: String): File? =
        FileUtils::class.java.getResourceAsStream("/$path")?.let { FileUtil.writeFromStream(it, FileUtil.file(AppInfo.tempDir, path)) }

    /**
     * 清除应用程序临时文件
     *
     * @param ignoreFilter 忽略过滤器
     */
    fun clearAppTempFile(ignoreFilter: ((File) -> Boolean)? = null) {
        removeFile(AppInfo.tempDir.toFile(), ignoreFilter)
        // Recreates the temp directory after clearing, unless the filter kept it.
        FileUtil.mkdir(AppInfo.tempDir)
    }

    /**
     * 递归删除文件或者文件夹
     *
     * @param file 需要删除的文件对象
     * @param ignoreFilter 忽略过滤器, 如果返回为 true, 则忽略当前文件或者文件夹
     */
    fun removeFile(file: File, ignoreFilter: ((File) -> Boolean)? = null) {
        if (!file.exists()) {
            return
        }
        
        // An ignored entry keeps its parents non-empty, so their later delete quietly fails.
        if (ignoreFilter != null && ignoreFilter(file)) {
            return
        }
        
        // Children go first because File.delete fails on a non-empty directory.
        if (file.isDirectory) {
            file.listFiles()?.let { 
                for (f in it) {
                    removeFile(f, ignoreFilter)
                }
            }
        }

        try {
            // A false result is ignored, like any exception.
            file.delete()
        } catch (e: Exception) {
            // 删除失败时忽略
        }
    }
}
