/*
 * Handles a pointer event by letting the user pick a plugin-spec.yml file and swapping the plugin
 * at slot idx of the shared externalPlugins list for that file's directory. It then saves the
 * non-blank paths, reloads plugins, drops the pin's cached state and emits a settings re-render
 * event.
 */
package top.myrest.myflow.baseimpl.setting

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import top.myrest.myflow.AppInfo
import top.myrest.myflow.baseimpl.replacement
import top.myrest.myflow.component.Composes
import top.myrest.myflow.component.FuncPageScope
import top.myrest.myflow.event.EventBus

internal class ExternalPluginChooser(
    private val externalPlugins: MutableList<String>,
    private val idx: Int,
    private val funcPageScope: FuncPageScope
) :
    (AwaitPointerEventScope, PointerEvent) -> Unit {
    override fun invoke(scope: AwaitPointerEventScope, event: PointerEvent) {
        val pluginSpecFile = AppInfo.actionWindow.showFileChooser(filter = { _, name -> name == "plugin-spec.yml" }).firstOrNull()
        // Cancelling, choosing a file with another name or choosing an already registered
        // directory leaves everything unchanged.
        if (pluginSpecFile != null && pluginSpecFile.name == "plugin-spec.yml" && !AppInfo.runtimeProps.externalPluginPaths.contains(pluginSpecFile.parent)) {
            // This must run before the slot is overwritten, because the old path is needed to
            // uninstall that plugin.
            replacement.flowApp.uninstallPlugin(externalPlugins[idx], false)
            externalPlugins[idx] = pluginSpecFile.parent
            // Blank slots stay in the in-memory list but are not saved.
            AppInfo.runtimeProps.externalPluginPaths = externalPlugins.filter { it.isNotBlank() }.toMutableList()
            replacement.flowApp.loadPlugins()
            Composes.removeStateCache(funcPageScope.pin.pinId)
            EventBus.emit(ShouldReRenderSettingMenuEvent())
        }
    }
}
