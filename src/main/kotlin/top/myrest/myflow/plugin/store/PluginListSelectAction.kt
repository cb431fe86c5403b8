package top.myrest.myflow.plugin.store

import top.myrest.myflow.plugin.store.PluginStore.PluginInfo

/**
 * 选择.
 *
 * @property updateSelected 更新正在选择的插件.
 * @property plugin 正在选择的插件.
 * @constructor 创建选择.
 */
internal class PluginListSelectAction(
    private val updateSelected: (PluginInfo?) -> Unit,
    private val plugin: PluginInfo
) : () -> Unit {
    /**
     * Always passes the captured plugin, never null, though the callback accepts null.
     */
    override fun invoke() {
        updateSelected(plugin)
    }
}
