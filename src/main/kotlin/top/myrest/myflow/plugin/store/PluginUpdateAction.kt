package top.myrest.myflow.plugin.store

import androidx.compose.runtime.MutableState
import top.myrest.myflow.plugin.store.PluginStore.PluginInfo

/**
 * 更新.
 *
 * @property store 插件仓库.
 * @property plugin 插件.
 * @property updating 更新状态.
 * @constructor 创建更新.
 */
internal class PluginUpdateAction(
    private val store: PluginStore,
    private val plugin: PluginInfo,
    private val updating: MutableState<Boolean>
) : () -> Unit {
    /**
     * Makes the same store call as the install action. Only the done callback differs.
     */
    override fun invoke() {
        store.installOrUpdate(plugin, PluginUpdateDone(updating))
    }
}
