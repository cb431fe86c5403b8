/*
 * Action state setting whose invoke does nothing; it is a no-op callback.
 */
package top.myrest.myflow.plugin

/**
 * 插件动作状态设置-空
 */
object PluginActionStateSettingEmpty : () -> Unit
{
    override fun invoke()
    {

    }
}
