/*
 * Plugin state setting whose invoke does nothing; it is a no-op callback.
 */
package top.myrest.myflow.plugin

/**
 * 插件状态设置-空
 */
object PluginStateSettingEmpty : () -> Unit
{
    override fun invoke()
    {

    }
}
