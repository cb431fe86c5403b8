package top.myrest.myflow.setting

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerButtons
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.unit.dp
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import top.myrest.myflow.AppInfo
import top.myrest.myflow.action.my.ScreenshotToolbar
import top.myrest.myflow.actionwindow.ActionTabHoverable
import top.myrest.myflow.actionwindow.ActionTabTooltipHoverable
import top.myrest.myflow.baseimpl.FlowApp
import top.myrest.myflow.baseimpl.plugin.PluginRegistry
import top.myrest.myflow.baseimpl.setting.MainToolbarSettings
import top.myrest.myflow.component.ActionToolbar
import top.myrest.myflow.component.Composes
import top.myrest.myflow.config.ConfigProps
import top.myrest.myflow.event.EventBus
import top.myrest.myflow.event.ShouldCaptureScreenShotEvent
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

    @Test
    fun `the screenshot toolbar draws its button, and a click on it asks for a capture`() {
        val asked = CountDownLatch(1)
        val listener = EventBus.addListener(ShouldCaptureScreenShotEvent::class.java) { _, _ -> asked.countDown() }
        val actionToolbar = ActionToolbar(18.dp, ActionTabHoverable.hoverable, ActionTabTooltipHoverable.hoverableWithTooltip)
        ImageComposeScene(40, 40) { ScreenshotToolbar().toolbar(Composes.mainPin, actionToolbar) }.run {
            render()
            sendPointerEvent(PointerEventType.Press, Offset(9f, 9f), buttons = PointerButtons(isPrimaryPressed = true), button = PointerButton.Primary)
            sendPointerEvent(PointerEventType.Release, Offset(9f, 9f), button = PointerButton.Primary)
            render()
            close()
        }
        assertTrue(asked.await(5, TimeUnit.SECONDS))
        EventBus.removeListener(listener)
    }
}
