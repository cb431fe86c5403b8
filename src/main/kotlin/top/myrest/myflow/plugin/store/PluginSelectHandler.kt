/*
 * Holds a Compose state and, when invoked as a function with a store plugin entry, sets that
 * state's value to the entry.
 */
package top.myrest.myflow.plugin.store

import androidx.compose.runtime.MutableState

class PluginSelectHandler(val selectedPlugin: MutableState<PluginStore.PluginInfo>) :
    (PluginStore.PluginInfo) -> Unit {
    override fun invoke(it: PluginStore.PluginInfo) {
        selectedPlugin.value = it
    }
}
