package top.myrest.myflow.setting

import java.nio.file.Files
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test
import top.myrest.myflow.AppInfo
import top.myrest.myflow.baseimpl.FlowApp
import top.myrest.myflow.baseimpl.plugin.PluginRegistry
import top.myrest.myflow.baseimpl.setting.MainToolbarSettings
import top.myrest.myflow.config.ConfigProps
import top.myrest.myflow.plugin.PluginSpecification

class MainToolbarSettingsTest {

    private val qrcode = "top.myrest.myflow.qrcode.QrcodeDecodeScannerToolbar"
    private val screenshot = "top.myrest.myflow.action.my.ScreenshotToolbar"

    @Test
    fun `a toolbar ticked on the page is saved, kept over a restart and put in the main window`() {
        AppInfo.appDir = Files.createTempDirectory("app").toString()
        val spec = PluginSpecification().apply {
            id = "test.toolbars"
            name = "Toolbars"
            toolbars = listOf(qrcode, screenshot).map { s -> PluginSpecification.ServiceProps().also { it.service = s } }
        }
        PluginRegistry.register("plugins/test.toolbars", spec, null, javaClass.classLoader)

        val page = MainToolbarSettings()
        val pairs = page.listToolbarPairs()
        assertEquals(listOf(qrcode to false, screenshot to false), pairs.map { it.toolbar to it.enabled })
        // what ticking the check box does
        pairs[1].enabled = true
        page.saveMainToolbars(pairs)
        assertEquals(listOf(screenshot), AppInfo.runtimeProps.enabledMainToolbar)

        // exit and start again
        AppInfo.configProps = AppInfo.runtimeProps
        ConfigProps.write()
        AppInfo.runtimeProps = ConfigProps()
        AppInfo.mainToolbars.set(emptyList())
        ConfigProps.load()
        FlowApp().configMainToolbar()

        assertEquals(listOf(screenshot), AppInfo.mainToolbars.get().map { it.javaClass.name })
        // the enabled toolbar now leads the page
        assertEquals(listOf(screenshot to true, qrcode to false), page.listToolbarPairs().map { it.toolbar to it.enabled })
    }
}
