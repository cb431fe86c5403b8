/*
 * Shows the real launcher window with plugins loaded and MyActionWindowProvider, then drives two
 * tools. Screenshot capture runs through ScreenshotJvmImpl with java.awt.Robot input and a native
 * key event, and the about result runs through the dispatcher and the executor. Outcomes are read
 * from the open windows, the accessibility tree, pinned keywords and funcPageCache. Setup runs
 * once per class, and waitFor polls conditions because composing and capture finish on other
 * threads; a display is required.
 */
package top.myrest.myflow.action.my

import androidx.compose.ui.awt.ComposeDialog
import java.awt.Image
import java.awt.Robot
import java.awt.Toolkit
import java.awt.Window
import java.awt.event.InputEvent
import java.nio.file.Files
import java.time.LocalDateTime
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javax.accessibility.AccessibleContext
import javax.swing.SwingUtilities
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertSame
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import top.myrest.myflow.AppInfo
import top.myrest.myflow.ExternalService
import top.myrest.myflow.actionwindow.MyActionWindowProvider
import top.myrest.myflow.actionwindow.funcPageCache
import top.myrest.myflow.actionwindow.pinKeyword
import top.myrest.myflow.api.screen.ScreenshotJvmImpl
import top.myrest.myflow.baseimpl.ApisImpl
import top.myrest.myflow.baseimpl.action.ActionHandlerDispatcher
import top.myrest.myflow.baseimpl.action.ActionResultExecutor
import top.myrest.myflow.component.ActionWindow
import top.myrest.myflow.component.Composes
import top.myrest.myflow.config.ConfigProps
import top.myrest.myflow.enumeration.ActionKeywordScene
import top.myrest.myflow.enumeration.KeyCode
import top.myrest.myflow.event.ActionResultShouldExecuteEvent
import top.myrest.myflow.event.ActionTextChangedEvent
import top.myrest.myflow.event.EventBus
import top.myrest.myflow.event.EventExtraDetail
import top.myrest.myflow.event.NativeKeyReleasedEvent
import top.myrest.myflow.event.ShouldCaptureScreenShotEvent
import top.myrest.myflow.externalService
import top.myrest.myflow.plugin.PluginLoader

/**
 * The screenshot and about tools on the launcher shown under the virtual display.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class BuiltinToolsTest {

    private val provider = MyActionWindowProvider()

    @BeforeAll
    fun showLauncher() {
        AppInfo.appDir = Files.createTempDirectory("tools").toString()
        ConfigProps.load()
        Composes.apis = ApisImpl()
        // the about page shows the device sequence, which holds the companion's client id
        externalService = object : ExternalService {
            override fun sendMessage(method: String, params: Map<String, String>) = mapOf("clientId" to "test-client")
        }
        PluginLoader.loadPlugins()
        Composes.actionWindowProvider = provider
        SwingUtilities.invokeAndWait {
            // Built and shown on the Swing event thread through invokeAndWait, so the window is
            // showing before setup goes on.
            AppInfo.actionWindow = ActionWindow(800, 0)
            AppInfo.actionWindow.height = provider.windowInitHeight
            AppInfo.actionWindow.showWindow()
        }
        // the tab bar hooks itself in once composed
        waitFor { pinKeyword != null }
    }

    /**
     * The texts the launcher window shows, read from its accessibility tree.
     */
    private fun shownTexts(): List<String> {
        // Depth-first, each name before its children's, so the list follows tree order, which the
        // about test indexes into.
        val texts = mutableListOf<String>()
        fun walk(context: AccessibleContext) {
            context.accessibleName?.let(texts::add)
            for (i in 0 until context.accessibleChildrenCount) context.getAccessibleChild(i)?.accessibleContext?.let(::walk)
        }
        // Read on the event thread, as Swing components expect.
        SwingUtilities.invokeAndWait { walk(AppInfo.actionWindow.dialog.accessibleContext) }
        return texts
    }

    /**
     * The capture panel spans the whole screen.
     */
    private fun panelShown() = Window.getWindows().any { it is ComposeDialog && it.isVisible && it.size == Toolkit.getDefaultToolkit().screenSize }

    /**
     * Polls every 100 ms and throws an IllegalStateException reading "timed out" after 20 s.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(100)
        }
    }

    /**
     * The capture the dispatcher starts on Linux (the dispatcher itself sits behind the licence),
     * with its selection panel shown.
     */
    private fun startCapture(): CompletableFuture<Image?> {
        val shot = CompletableFuture<Image?>()
        // The callback completes the future with the captured image, or with null.
        ScreenshotJvmImpl().startCapture(ShouldCaptureScreenShotEvent { shot.complete(it) })
        waitFor { panelShown() }
        // Gives the panel half a second after it becomes visible before any input arrives.
        Thread.sleep(500)
        return shot
    }

    @Test
    fun `a drag over the capture panel gives the selected screen area`() {
        val shot = startCapture()
        // autoDelay adds 30 ms after every robot event.
        val robot = Robot().apply { autoDelay = 30 }
        robot.mouseMove(100, 100)
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK)
        // the press takes the pointer's place when it is handled, so the pointer rests there first
        robot.delay(500)
        // Ten steps of (10, 5) take the pointer from (100, 100) to (200, 150).
        for (step in 1..10) robot.mouseMove(100 + step * 10, 100 + step * 5)
        // the pointer rests at the end before the button is let go
        robot.delay(500)
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK)
        val image = shot.get(20, TimeUnit.SECONDS)!!
        // press at (100,100), release at (200,150); the end is extended by 2
        assertEquals(102 to 52, image.getWidth(null) to image.getHeight(null))
    }

    @Test
    fun `escape closes the capture panel with no image`() {
        val shot = startCapture()
        // Escape arrives as a native key-release event on the EventBus.
        EventBus.emit(NativeKeyReleasedEvent(KeyCode.VC_ESCAPE.keyCode, 0, false))
        assertNull(shot.get(20, TimeUnit.SECONDS))
        waitFor { !panelShown() }
        // the panel is released, not only hidden
        waitFor { Window.getWindows().none { it is ComposeDialog && it.isDisplayable && it.size == Toolkit.getDefaultToolkit().screenSize } }
    }

    @Test
    fun `the about result opens its function page showing the running version`() {
        // Dispatching the text "about" fills the provider's result list for the main pin.
        ActionHandlerDispatcher().onEvent(EventExtraDetail(LocalDateTime.now(), 0), ActionTextChangedEvent(Composes.mainPin, "about"))
        val about = provider.getActionResults(Composes.mainPin).first { it.actionId == "app.about" }
        ActionResultExecutor().onEvent(EventExtraDetail(LocalDateTime.now(), 0), ActionResultShouldExecuteEvent(Composes.mainPin, about, 0))
        val pinId = "top.myrest.myflow.builtin.About"
        // getPinnedKeywords(true) must hold exactly one pin with the about page's id.
        val pin = provider.getPinnedKeywords(true).single { it.pinId == pinId }
        assertEquals(ActionKeywordScene.FUNC_PAGE, pin.scene)
        // the tab shows the about page
        assertSame(pin, funcPageCache.getValue(pinId).pin)
        assertEquals("shared.about", pin.nameBundleId)
        // the page draws the version the settings load gives it
        assertEquals(AppInfo.versionProps.version, AppInfo.runtimeProps.appVersion)
        // with the build, platform and copyright details above the licence link
        val build = "Build Number: ${AppInfo.versionProps.buildNumber}, ${AppInfo.versionProps.datetime.substringBefore(' ')}"
        waitFor { build in shownTexts() }
        val texts = shownTexts()
        val at = texts.indexOf(build)
        // The two texts just before the build line are the app version and the name line with the
        // version.
        assertEquals(listOf(AppInfo.runtimeProps.appVersion, "Acme RunFlow ${AppInfo.versionProps.version}", build), texts.subList(at - 2, at + 1))
        // The licence link is the fifth text after the build line.
        assertEquals("Open source licenses", texts[at + 5])
    }
}
