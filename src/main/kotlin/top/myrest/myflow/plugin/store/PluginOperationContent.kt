/*
 * Renders a clickable label that offers install, update or installed for a store plugin. It
 * chooses by checking the plugin directory on disk and the currently loaded plugin. Install and
 * update both call store.installOrUpdate with a callback that writes into the shared updating
 * state.
 */
package top.myrest.myflow.plugin.store

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.onClick
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import cn.hutool.core.io.FileUtil
import top.myrest.myflow.AppInfo
import top.myrest.myflow.plugin.PluginLoader
import top.myrest.myflow.plugin.Plugins
import top.myrest.myflow.plugin.compareVersion
import top.myrest.myflow.plugin.store.PluginStore.PluginInfo

/**
 * 插件操作按钮: 安装, 更新或已安装.
 */
internal class PluginOperationContent(
    private val plugin: PluginInfo,
    private val store: PluginStore,
    private val updating: MutableState<Boolean>
) {
    @Composable
    fun BoxScope.Content(hovered: Boolean) {
        val loadedPlugin = Plugins.getInfo(plugin.pluginId)
        // True when an entry named id.latestVersion exists in the plugin dir, e.g. demo.1.2.0.
        val installed = FileUtil.exist(PluginLoader.pluginDir, "${plugin.pluginId}.${plugin.latestVersion}")
        // Not on disk and not loaded gives install. Not on disk but loaded at an older version
        // gives update. Any other case, including an equal or newer loaded version, shows
        // installed with no action.
        val operation: Pair<String, () -> Unit> =
            if (!installed && loadedPlugin == null)
                AppInfo.currLanguageBundle.shared.install to PluginInstallAction(store, plugin, updating)
            else if (!installed && loadedPlugin != null && compareVersion(
                    plugin.latestVersion, loadedPlugin.specification.version
                ) > 0
            )
                AppInfo.currLanguageBundle.shared.update to PluginUpdateAction(store, plugin, updating)
            else AppInfo.currLanguageBundle.shared.installed to PluginNoopAction
        Text(
            text = operation.first, modifier = Modifier.onClick(
                onClick = operation.second
            ), color = MaterialTheme.colors.onSecondary, fontSize = MaterialTheme.typography.h6.fontSize
        )
    }
}
