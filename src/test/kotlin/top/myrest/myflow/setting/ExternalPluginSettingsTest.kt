package top.myrest.myflow.setting

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import java.awt.Button
import java.awt.Container
import java.awt.EventQueue
import java.awt.FileDialog
import java.awt.Window
import java.awt.event.ActionEvent
import java.io.File
import java.lang.reflect.Proxy
import java.nio.file.Files
import javax.swing.SwingUtilities
import kotlin.concurrent.thread
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test
import top.myrest.myflow.AppInfo
import top.myrest.myflow.MyFlowApp
import top.myrest.myflow.baseimpl.ApisImpl
import top.myrest.myflow.baseimpl.Replacement
import top.myrest.myflow.baseimpl.action.ActionHandlerDispatcher
import top.myrest.myflow.baseimpl.action.ActionResultExecutor
import top.myrest.myflow.baseimpl.action.FuncPageScopeImpl
import top.myrest.myflow.baseimpl.event.AppEventConfigure
import top.myrest.myflow.baseimpl.event.NativeConfigure
import top.myrest.myflow.baseimpl.replacement
import top.myrest.myflow.baseimpl.setting.ExternalPluginChooser
import top.myrest.myflow.baseimpl.setting.SettingKeys
import top.myrest.myflow.component.ActionWindow
import top.myrest.myflow.component.Composes
import top.myrest.myflow.enumeration.PluginState
import top.myrest.myflow.plugin.ParsedPluginInfo
import top.myrest.myflow.plugin.PluginSpecification
import top.myrest.myflow.plugin.Plugins

class ExternalPluginSettingsTest {

    /** Picks [spec] in the next file dialog, as a user would: select it in the file list, press OK. */
    private fun chooseInDialog(spec: File) = thread(isDaemon = true) {
        var picked = false
        while (!picked) {
            Thread.sleep(300)
            EventQueue.invokeAndWait {
                val dialog = Window.getWindows().filterIsInstance<FileDialog>().firstOrNull { it.isVisible } ?: return@invokeAndWait
                val parts = components(dialog)
                if (dialog.directory != spec.parent + File.separator) dialog.directory = spec.parent
                val list = parts.filterIsInstance<java.awt.List>().firstOrNull { it.items.contains(spec.name) } ?: return@invokeAndWait
                list.select(list.items.indexOf(spec.name))
                val ok = parts.filterIsInstance<Button>().first()
                ok.actionListeners.forEach { it.actionPerformed(ActionEvent(ok, ActionEvent.ACTION_PERFORMED, ok.actionCommand)) }
                picked = true
            }
        }
    }

    private fun components(c: Container): List<java.awt.Component> = c.components.flatMap { listOf(it) + if (it is Container) components(it) else emptyList() }

    @Test
    fun `a chosen plugin folder is recorded and its plugin loaded, a registered one is refused`() {
        System.setProperty("sun.awt.disableGtkFileDialogs", "true")
        AppInfo.appDir = Files.createTempDirectory("app").toString()
        // the built-in plugin counts as loaded, so only the external one is loaded here
        Plugins.putInfo(ParsedPluginInfo("builtin", PluginSpecification().also { it.id = "top.myrest.myflow.builtin" }, PluginState.RUNNING))
        replacement = Replacement(
            ActionHandlerDispatcher(), ActionResultExecutor(), AppEventConfigure(), NativeConfigure(), SettingKeys(), MyFlowApp(), ApisImpl()
        )
        SwingUtilities.invokeAndWait { AppInfo.actionWindow = ActionWindow(800, 0) }
        val pluginDir = Files.createTempDirectory("external").toFile()
        val spec = File(pluginDir, "plugin-spec.yml").apply { writeText("id: test.external\nname: External\ncustomize-loader: commandline\n") }

        val slots = mutableListOf("")
        val scope = FuncPageScopeImpl(Composes.mainPin, null)
        val pointer = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(AwaitPointerEventScope::class.java)) { _, _, _ -> null } as AwaitPointerEventScope
        val press = PointerEvent(emptyList())

        chooseInDialog(spec)
        // pointer events come on the UI thread
        SwingUtilities.invokeAndWait { ExternalPluginChooser(slots, 0, scope).invoke(pointer, press) }
        assertEquals(listOf(pluginDir.path), slots)
        assertEquals(listOf(pluginDir.path), AppInfo.runtimeProps.externalPluginPaths)
        val info = Plugins.getInfo("test.external")
        assertEquals(PluginState.RUNNING to pluginDir.absolutePath, info?.state to info?.path)

        // the same folder chosen for the empty slot is refused
        slots.add("")
        chooseInDialog(spec)
        SwingUtilities.invokeAndWait { ExternalPluginChooser(slots, 1, scope).invoke(pointer, press) }
        assertEquals(listOf(pluginDir.path, ""), slots)
        assertEquals(listOf(pluginDir.path), AppInfo.runtimeProps.externalPluginPaths)
    }
}
