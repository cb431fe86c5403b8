/*
 * Manages a plugin's lifecycle: running, stopping, disabling and uninstalling it, plus downloading
 * and unpacking its latest package and comparing dotted version strings. Stopping is the shared
 * core: disable and uninstall both call stopPlugin, which notifies the plugin's listener, closes
 * focused sessions, unregisters its action handlers and callback extensions, and marks it STOPPED.
 * runPlugin reverses that for a stopped plugin that is already loaded, and otherwise hands the
 * plugin's path and specification to PluginLoader. Listener callbacks are wrapped so that an
 * exception thrown by plugin code never interrupts the teardown or start-up steps that follow.
 */
package top.myrest.myflow.plugin

import cn.hutool.core.util.ZipUtil
import cn.hutool.http.HttpUtil
import java.io.File
import kotlin.math.max
import top.myrest.myflow.AppInfo
import top.myrest.myflow.action.ActionCallbackExtensions
import top.myrest.myflow.action.Actions
import top.myrest.myflow.enumeration.PluginState
import top.myrest.myflow.util.HttpRequests
import top.myrest.myflow.util.isNumber

/**
 * Compares segment by segment, numerically when both segments are numbers and by string order
 * otherwise, and a missing or blank segment ranks lower. For example, "1.10" vs "1.9" gives
 * 10-9=1, while "1.2" vs "1.2.1" returns -1 at the third segment.
 */
internal fun compareVersion(version1: String, version2: String): Int {
    val tokens1 = version1.split('.')
    val tokens2 = version2.split('.')
    for (i in 0..max(tokens1.lastIndex, tokens2.lastIndex)) {
        val token1 = tokens1.getOrNull(i)
        val token2 = tokens2.getOrNull(i)
        if (token1 == null || token1.isBlank()) {
            return -1
        } else if (token2 == null || token2.isBlank()) {
            return 1
        }
        val result = if (token1.isNumber() && token2.isNumber()) {
            token1.toInt() - token2.toInt()
        } else {
            token1.compareTo(token2)
        }
        if (result != 0) return result
    }
    return 0
}

internal fun downloadLatest(id: Long, key: String, target: File) {
    val vo = HttpRequests.get<HttpRequests.ValueVo>("/plugin/download", mapOf("id" to id, "key" to key))
    val downloadUrl = vo?.value ?: ""
    // A missing or blank URL from the server means there is nothing to install, so the target is
    // left untouched.
    if (downloadUrl.isBlank()) return
    val pluginZip = HttpUtil.downloadFileFromUrl(downloadUrl, AppInfo.tempDir)
    if (pluginZip != null && pluginZip.exists()) {
        ZipUtil.unzip(pluginZip, target)
    }
}

internal fun uninstallPlugin(info: ParsedPluginInfo, shouldDeleteSavedData: Boolean) {
    // Stopping runs first, so handlers are unregistered before the listener cleans up and the info
    // is removed from Plugins.
    stopPlugin(info)
    try {
        info.cycleListener?.onPluginUninstall(shouldDeleteSavedData)
    } catch (ignored: Exception) {
    }
    Plugins.removeInfo(info.specification.id)
}

internal fun disablePlugin(info: ParsedPluginInfo) {
    try {
        // Unlike uninstall, the listener hears of the disable before the plugin is stopped.
        info.cycleListener?.onPluginDisable()
    } catch (ignored: Exception) {
    }
    stopPlugin(info)
    AppInfo.runtimeProps.disabledPluginIds.add(info.specification.id)
    Plugins.updateState(info.specification.id, PluginState.DISABLED)
}

internal fun stopPlugin(info: ParsedPluginInfo) {
    try {
        info.cycleListener?.onPluginStop()
    } catch (ignored: Exception) {
    }
    for (action in info.specification.actions) {
        Actions.closeFocusedSession(action.handler)
    }
    for ((_, handler) in info.actionHandlerMap) {
        // Explicit iterators allow matching registrations and emptied keyword entries to be
        // removed while the map is being walked.
        val keywordIterator = Actions.actionHandlers.entries.iterator()
        while (keywordIterator.hasNext()) {
            val keywordEntry = keywordIterator.next()
            val registeredIterator = keywordEntry.value.iterator()
            while (registeredIterator.hasNext()) {
                val registered = registeredIterator.next()
                if (registered.handler == handler) {
                    registeredIterator.remove()
                }
            }
            // drop keywords that no longer have any handler
            if (keywordEntry.value.isEmpty()) {
                keywordIterator.remove()
            }
        }
    }
    for ((_, extension) in info.callbackExtensionMap) {
        ActionCallbackExtensions.remove(extension)
    }
    Plugins.updateState(info.specification.id, PluginState.STOPPED)
}

internal fun runPlugin(info: ParsedPluginInfo) {
    when (info.state) {
        // Plugins that are already running or inactivated need nothing done.
        PluginState.RUNNING, PluginState.INACTIVATED -> {}
        PluginState.STOPPED -> {
            // a plugin disabled at start-up was never loaded, so it has no handlers to register yet
            if (info.classLoader == null) {
                PluginLoader.loadPlugin(File(info.path), info.specification)
                return
            }
            try {
                info.cycleListener?.onPluginRun()
            } catch (ignored: Exception) {
            }
            // actions the user switched off stay off
            for (a in info.specification.actions) {
                Plugins.enableActionHandler(a.handler, false)
            }
            for (extension in info.callbackExtensionMap.values) {
                ActionCallbackExtensions.register(info.specification.id, extension)
            }
            Plugins.updateState(info.specification.id, PluginState.RUNNING)
        }
        else -> {
            // Any other state is started by a full load from the plugin's path.
            PluginLoader.loadPlugin(File(info.path), info.specification)
        }
    }
}
