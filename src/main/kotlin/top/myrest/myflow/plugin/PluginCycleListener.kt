/*
 * Lifecycle hooks a plugin may implement. Every method has a default body, so an implementation
 * overrides only what it needs, and a plugin without beforeLoad ends up RUNNING.
 */
package top.myrest.myflow.plugin

import top.myrest.myflow.enumeration.PluginState

/**
 * 插件生命周期监听器，由插件实现，类名配置在 plugin-spec.yml 的 cycle-listener
 */
interface PluginCycleListener {

    /**
     * 加载前调用，返回插件加载后的状态
     */
    fun beforeLoad(path: String): PluginState = PluginState.RUNNING

    fun afterLoaded(path: String) {}

    fun onPluginRun() {}

    fun onPluginStop() {}

    fun onPluginDisable() {}

    fun onPluginUninstall(shouldDeleteSavedData: Boolean) {}

    fun beforeAppExit() {}
}
