/*
 * Settings page of checkboxes that pick which plugin toolbars appear in the main window.
 * listToolbarPairs merges the persisted list of enabled service names with the toolbars of loaded
 * plugins, putting enabled entries first in saved order and then the rest. Each checkbox change
 * updates its pair and calls saveMainToolbars with the whole list. That call writes the enabled
 * service names back to the runtime properties and replaces the live main toolbars with the
 * handlers that are loaded.
 */
package top.myrest.myflow.baseimpl.setting

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import top.myrest.myflow.AppInfo
import top.myrest.myflow.component.FuncPageScope
import top.myrest.myflow.component.SettingCheckBox
import top.myrest.myflow.component.SettingScrollable
import top.myrest.myflow.component.SettingsContent
import top.myrest.myflow.language.LanguageBundle
import top.myrest.myflow.plugin.Plugins

/**
 * Chooses the plugin toolbars shown in the main window: the enabled ones first, in their configured
 * order, then every other loaded toolbar that supports the main scene.
 */
internal class MainToolbarSettings : SettingsContent {

    /**
     * pairs is computed once per composition of this page, so toolbars from plugins loaded later
     * appear only when the page is rebuilt.
     */
    override val settingsContent: @Composable FuncPageScope.(String) -> Unit = {
        val pairs = remember { listToolbarPairs() }
        SettingScrollable(Modifier.fillMaxSize().padding(horizontal = 20.dp, vertical = 10.dp)) {
            // Each row keeps its own Compose state for redraws, and the shared ToolbarPair carries
            // the value that gets saved.
            pairs.forEach { pair ->
                var enabled by remember { mutableStateOf(pair.enabled) }
                SettingCheckBox(pair.name, enabled) {
                    enabled = it
                    pair.enabled = it
                    // The whole list is saved on every toggle, so the stored order is the display
                    // order filtered to enabled pairs.
                    saveMainToolbars(pairs)
                }
            }
        }
    }

    internal fun listToolbarPairs(): List<ToolbarPair> {
        val enabledServices = AppInfo.runtimeProps.enabledMainToolbar
        // Only toolbars whose isSupportMainScene is true are offered.
        val available = Plugins.listPluginInfo(true).flatMap { info ->
            info.toolbarMap.filter { it.value.isSupportMainScene() }.map { (service, toolbar) ->
                // the toolbar's own name when the plugin declares one, else the plugin's name
                val name = info.specification.toolbars.firstOrNull { it.service == service }?.nameBundleId?.ifBlank { null }
                    ?.let { LanguageBundle.getById(info.languageBundle, it) } ?: info.specification.pluginName
                ToolbarPair(info.specification.id, name, service, toolbar, enabledServices.contains(service))
            }
        }
        // Keyed by the service name, which ToolbarPair holds in its toolbar field; if two plugins
        // declare the same service, the later one wins.
        val byService = available.associateBy { it.toolbar }
        // an enabled toolbar whose plugin is not loaded stays listed (and enabled) by its service name
        return enabledServices.distinct().map { byService[it] ?: ToolbarPair("", it, it, null, true) } + available.filter { !it.enabled }
    }

    /**
     * Service names of unloaded plugins stay persisted, but only non-null handlers reach
     * AppInfo.mainToolbars.
     */
    internal fun saveMainToolbars(pairs: List<ToolbarPair>) {
        val enabled = pairs.filter { it.enabled }
        AppInfo.runtimeProps.enabledMainToolbar = enabled.map { it.toolbar }
        AppInfo.mainToolbars.set(enabled.mapNotNull { it.handler })
    }
}
