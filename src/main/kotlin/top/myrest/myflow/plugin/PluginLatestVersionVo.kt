/*
 * Holds the latest published version of a plugin and its would-be local folder,
 * pluginDir/<pluginId>.<latestVersion>.
 */
package top.myrest.myflow.plugin

import java.io.File
import top.myrest.myflow.account.UserInfos

/**
 * 插件最新版本信息
 */
data class PluginLatestVersionVo(val id: Long, val pluginId: String, val latestVersion: String, val zipKey: String) {
    val target = File(PluginLoader.pluginDir, "${pluginId}.${latestVersion}")

    /**
     * True only when the user is activated, latestVersion and zipKey are non-blank, compareVersion
     * ranks latestVersion above version, and target does not exist yet.
     */
    fun canUpdate(version: String): Boolean {
        return UserInfos.isActivated() && latestVersion.isNotBlank() && zipKey.isNotBlank()
                && compareVersion(latestVersion, version) > 0 && !target.exists()
    }
}
