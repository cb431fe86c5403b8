/*
 * Starts the app. main connects to the companion process, configures the app through MyFlowApp,
 * registers the native hook, builds and shows the action window on the Swing event thread, then
 * emits AppStartedEvent. MyFlowApp hands FlowApp a Replacement holding the app's own dispatcher,
 * executor, event configurers, setting keys and APIs. It also sends plugin loading and
 * uninstalling to PluginLoader. externalService is assigned before configApp runs, and
 * AppInfo.actionWindow is set before the started event is emitted.
 */
package top.myrest.myflow

import javax.swing.SwingUtilities
import top.myrest.myflow.action.ActionFuncPageResultImpl
import top.myrest.myflow.action.ActionHandlerDispatcher
import top.myrest.myflow.action.ActionKeywordFuncPageContentResult
import top.myrest.myflow.action.ActionResultExecutor
import top.myrest.myflow.baseimpl.ApisImpl
import top.myrest.myflow.baseimpl.FlowApp
import top.myrest.myflow.baseimpl.Replacement
import top.myrest.myflow.component.ActionFuncPageResult
import top.myrest.myflow.component.ActionWindow
import top.myrest.myflow.component.Composes
import top.myrest.myflow.event.AppEventConfigure
import top.myrest.myflow.event.AppStartedEvent
import top.myrest.myflow.event.EventBus
import top.myrest.myflow.event.NativeConfigure
import top.myrest.myflow.hook.registerNativeHook
import top.myrest.myflow.plugin.PluginLoader
import top.myrest.myflow.util.SocketClients
import top.myrest.myflow.util.Threads

/**
 * The app as it runs: the app-level dispatcher, executor, event configurers and settings pages,
 * the full shutdown hook, and plugins loaded by [PluginLoader].
 */
internal class MyFlowApp : FlowApp() {

    override fun getReplacement() = Replacement(
        ActionHandlerDispatcher(),
        ActionResultExecutor(),
        AppEventConfigure(),
        NativeConfigure(),
        SettingKeysImpl(),
        this,
        object : ApisImpl() {
            // Wraps a handler's function page for the UI, tagged with the id of the plugin that
            // offers it.
            override fun convertFuncPage(pluginId: String, result: ActionKeywordFuncPageContentResult): ActionFuncPageResult {
                return ActionFuncPageResultImpl(pluginId, result)
            }
        }
    )

    override fun registerShutdownHook() {
        // ShutdownHook runs on a thread named "shutdown-hook" when the JVM shuts down.
        Runtime.getRuntime().addShutdownHook(Threads.newThread("shutdown-hook", ShutdownHook()))
    }

    override fun loadPlugins() {
        // the plugin under development in the working directory, then built-in and installed ones
        super.loadPlugins()
        PluginLoader.loadPlugins()
    }

    override fun uninstallPlugin(path: String, shouldDeleteSavedData: Boolean) {
        PluginLoader.uninstallPlugin(path, shouldDeleteSavedData)
    }
}

/**
 * Arguments: the port and the token of the native companion process.
 */
fun main(args: Array<String>) {
    // args[0] is the port and args[1] the token; SocketClients takes them token first.
    require(args.size >= 2) { "usage: <companion port> <companion token>" }
    // A port that is not a number throws NumberFormatException here, before anything is
    // configured.
    externalService = SocketClients(args[1], args[0].toInt())
    MyFlowApp().configApp()
    registerNativeHook()
    // invokeAndWait blocks until the window is shown, so AppStartedEvent is emitted only after
    // that.
    SwingUtilities.invokeAndWait {
        // no extra height below the tab bar and the action field until results come
        AppInfo.actionWindow = ActionWindow(800, 0)
        // The !! throws if no action window provider is set by this point.
        AppInfo.actionWindow.height = Composes.actionWindowProvider!!.windowInitHeight
        AppInfo.actionWindow.showWindow()
    }
    EventBus.emit(AppStartedEvent())
}
