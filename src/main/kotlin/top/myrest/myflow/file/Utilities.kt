/*
 * Provides platform-aware helpers that decide whether a file is an app and resolve its display
 * name and icon. Windows .exe or .lnk icons come from WinExeIconExtractor. On macOS, .app bundles
 * are read from Contents/Info.plist, and the parsed dictionaries are cached by canonical path. Any
 * other file falls back to FileLogos.
 */
package top.myrest.myflow.file

import cn.hutool.cache.CacheUtil
import cn.hutool.cache.impl.FIFOCache
import cn.hutool.core.io.FileUtil
import cn.hutool.core.util.StrUtil

import com.dd.plist.NSDictionary
import com.dd.plist.PropertyListParser

import java.io.File

import org.apache.lucene.store.FSDirectory

import top.myrest.myflow.enumeration.PlatformType
import top.myrest.myflow.util.FileLogos
import top.myrest.myflow.util.Images
import top.myrest.myflow.util.Platforms

/**
 * Holds up to 32 parsed dictionaries keyed by canonical bundle path; when full, the oldest entry
 * is evicted first.
 */
private val plistCache: FIFOCache<String, NSDictionary> = CacheUtil.newFIFOCache(32)

/**
 * use closes the directory when block returns or throws, so the FSDirectory must not be kept after
 * block ends.
 */
inline fun <R> useIndexPath(block: (FSDirectory) -> R): R = FSDirectory.open(Configs.indexPath).use(block)

/**
 * 路径开头是否由磁盘分区字符/目录分隔符/\组成
 */
val String.hasRoot: Boolean
    get() = if (Platforms.currPlatform.isWin()) {
        // For example, "C:\\x" passes, while "C:" alone fails because the length must exceed 2.
        this.length > 2 && this[0].isLetter() && this[1] == ':' && this[2].isFileSep()
    } else {
        this.isNotEmpty() && this[0].isFileSep()
    }

/**
 * 是否为目录分隔符
 */
fun Char.isFileSep(): Boolean = this == '/' || this == '\\'

fun isWinApp(appName: String): Boolean = Platforms.currPlatform.isWin() && (appName.endsWith(".exe") || appName.endsWith(".lnk"))

fun isMacApp(appName: String): Boolean = Platforms.currPlatform.isMac() && appName.endsWith(".app")

fun parseAppName(app: File): String {
    return when (Platforms.currPlatform) {
        // "tool.exe" becomes "tool"; on Windows, a name without either suffix is returned
        // unchanged.
        PlatformType.WINDOWS -> if (isWinApp(app.name)) app.name.removeSuffix(".exe").removeSuffix(".lnk") else app.name
        PlatformType.MACOS -> parseMacAppName(app)
        else -> app.name
    }
}

fun parseAppIcon(app: File): Any? {
    return if (isMacApp(app.name)) {
        parseMacAppIcon(app)
    } else if (isWinApp(app.name)) {
        WinExeIconExtractor.getOrExtract(app.canonicalPath, 128, 128)
    } else {
        FileLogos.getLogo(app)
    }
}

fun parseMacAppIcon(app: File): Any? {
    val plist = parseMacPlist(app)
    // A missing CFBundleIconFile key gives an empty name, and then no icon is returned.
    var iconName = plist?.objectForKey("CFBundleIconFile")?.toString() ?: ""
    if (iconName.isEmpty()) {
        return null
    }
    // "AppIcon" becomes "AppIcon.icns"; a name already ending in .icns is kept.
    iconName = StrUtil.addSuffixIfNot(iconName, ".icns")
    val icon = File(app.absolutePath + "/Contents/Resources/" + iconName)
    return Images.readIcnsMaxImage(icon)
}

// 从plist中获取应用名字
fun parseMacAppName(app: File): String {
    val plist = parseMacPlist(app)
    return plist?.objectForKey("CFBundleName")?.toString() ?: app.name
}

private fun parseMacPlist(app: File): NSDictionary? {
    if (Platforms.currPlatform.isMac() && app.name.endsWith(".app")) {
        val appPath = app.canonicalPath
        if (plistCache.containsKey(appPath)) {
            return plistCache[appPath]
        }
        val plist = FileUtil.file(app.absolutePath, "Contents", "Info.plist")
        // The file is located by absolute path but cached under the canonical path, so every
        // spelling of one bundle shares an entry.
        val dict = (if (plist.exists()) PropertyListParser.parse(plist) as NSDictionary else null)
        plistCache.put(appPath, dict)
        return dict
    }
    return null
}
