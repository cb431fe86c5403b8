package top.myrest.myflow.plugin.store

import androidx.compose.runtime.MutableState
import top.myrest.myflow.plugin.store.PluginStore.PluginInfo

/**
 * 安装 action.
 *
 * @property store 插件仓库.
 * @property plugin 正在操作的插件.
 * @property updating 是否正在更新.
 * @constructor 创建安装 action.
 */
internal class PluginInstallAction(
    private val store: PluginStore,
    private val plugin: PluginInfo,
    private val updating: MutableState<Boolean>
) : () -> Unit {
    /**
     * Makes the same store call as the update action. Only the done callback differs.
     */
    override fun invoke() {
        store.installOrUpdate(plugin, PluginInstallDone(updating))
    }
}
