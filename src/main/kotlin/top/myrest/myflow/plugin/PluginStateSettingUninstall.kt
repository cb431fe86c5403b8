/*
 * Uninstalls the plugin found at its path, passing true as the second argument.
 */
package top.myrest.myflow.plugin

/**
 * 插件状态设置-卸载
 */
class PluginStateSettingUninstall(
    private val info: ParsedPluginInfo
) : () -> Unit
{
    override fun invoke()
    {
        PluginLoader.uninstallPlugin(info.path, true)
    }
}
