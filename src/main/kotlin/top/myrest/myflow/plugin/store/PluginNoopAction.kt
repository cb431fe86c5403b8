/*
 * Click action that does nothing, used for plugins shown as installed.
 */
package top.myrest.myflow.plugin.store

/**
 * 空操作.
 */
internal object PluginNoopAction : () -> Unit {
    override fun invoke() {
    }
}
