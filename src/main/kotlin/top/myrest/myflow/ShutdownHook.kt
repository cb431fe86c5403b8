package top.myrest.myflow

import java.io.File
import java.util.concurrent.TimeUnit
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import top.myrest.myflow.action.my.AppAboutActionHandler
import top.myrest.myflow.config.ConfigProps
import top.myrest.myflow.event.AppBeforeExitEvent
import top.myrest.myflow.event.EventBus
import top.myrest.myflow.plugin.Plugins
import top.myrest.myflow.util.FileUtils

internal class ShutdownHook : Runnable {
    private val log: Logger = LoggerFactory.getLogger(ShutdownHook::class.java)

    override fun run() {
        log.info("prepare to exit app")
        // The exit event is emitted first so its listeners run alongside the cleanup below; its
        // result is awaited at the end.
        val future = EventBus.emit(AppBeforeExitEvent())
        val latestApp: File? = AppAboutActionHandler.latestApp.get()
        val app: String = latestApp?.canonicalPath ?: ""

        if (app.isBlank()) {
            FileUtils.clearAppTempFile()
        } else {
            // The filter compares the canonical path of the latest app with each file's absolute
            // path.
            FileUtils.clearAppTempFile {
                app == it.absolutePath
            }
        }

        // Runtime props replace config props so that write() saves the runtime state.
        AppInfo.configProps = AppInfo.runtimeProps
        ConfigProps.write()

        for (plugin in Plugins.listPluginInfo(true)) {
            // A failing plugin does not stop the others from being notified.
            try {
                plugin.cycleListener?.beforeAppExit()
            } catch (e: Exception) {
            }
        }
        // Waits at most 3 seconds; a timeout throws and skips the final log line.
        future.get(3, TimeUnit.SECONDS)
        log.info("resource closed, exit app")
    }
}
