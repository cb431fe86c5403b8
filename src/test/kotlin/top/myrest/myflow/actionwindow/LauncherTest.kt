package top.myrest.myflow.actionwindow

import java.nio.file.Files
import java.time.LocalDateTime
import javax.swing.SwingUtilities
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.TestInstance
import top.myrest.myflow.AppInfo
import top.myrest.myflow.action.ActionKeywordSuggestionResult
import top.myrest.myflow.action.ActionResult
import top.myrest.myflow.action.Actions
import top.myrest.myflow.baseimpl.action.ActionHandlerDispatcher
import top.myrest.myflow.baseimpl.action.ActionResultExecutor
import top.myrest.myflow.component.ActionKeywordPin
import top.myrest.myflow.component.ActionWindow
import top.myrest.myflow.component.Composes
import top.myrest.myflow.event.ActionResultShouldExecuteEvent
import top.myrest.myflow.event.ActionTextChangedEvent
import top.myrest.myflow.event.EventExtraDetail
import top.myrest.myflow.language.LanguageBundle
import top.myrest.myflow.plugin.PluginLoader

/**
 * The launcher as the app joins it: the built-in plugin's handlers, the base dispatcher and
 * executor, and the default action window shown under the virtual display.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class LauncherTest {

    private val provider = MyActionWindowProvider()

    @BeforeAll
    fun showLauncher() {
        AppInfo.appDir = Files.createTempDirectory("launcher").toString()
        PluginLoader.loadPlugins()
        Composes.actionWindowProvider = provider
        SwingUtilities.invokeAndWait {
            AppInfo.actionWindow = ActionWindow(800, 0)
            AppInfo.actionWindow.height = provider.windowInitHeight
            AppInfo.actionWindow.showWindow()
        }
        // the tab bar hooks itself in once composed
        waitFor { pinKeyword != null }
    }

    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(100)
        }
    }

    private fun type(text: String, pin: ActionKeywordPin = Composes.mainPin): List<ActionResult> {
        ActionHandlerDispatcher().onEvent(EventExtraDetail(LocalDateTime.now(), 0), ActionTextChangedEvent(pin, text))
        return provider.getActionResults(pin)
    }

    private fun execute(result: ActionResult, pin: ActionKeywordPin = Composes.mainPin, index: Int = 0) =
        ActionResultExecutor().onEvent(EventExtraDetail(LocalDateTime.now(), 0), ActionResultShouldExecuteEvent(pin, result, index))

    @Test
    fun `typed text reaches the keyword and any-keyword handlers and the results come ranked`() {
        assertEquals("calculator.math" to "2.5", type("calc 10/4").first().let { it.actionId to it.getTitleString() })
        // "*" handlers: the file search (registered first) and the keyword suggestions
        val results = type("lo")
        assertEquals(results.sortedByDescending { it.getScore() }, results)
        assertEquals(listOf("suggestion:lock", "suggestion:logout"), results.take(2).map { it.actionId })
    }

    @Test
    fun `pinning a keyword adds a tab and unpinning removes it`() {
        val pinResult = type("pin calc").single { it.actionId == "pin:calc" }
        execute(pinResult)
        val pin = pinResult.result as ActionKeywordPin
        assertTrue(pin in provider.getPinnedKeywords(true))

        execute(type("unpin calc").single { it.actionId.startsWith("keyword.unpin:") })
        assertTrue(provider.getPinnedKeywords(true).none { it.keyword == "calc" })
    }

    @Test
    fun `a partial keyword is completed`() {
        val suggestion = type("cal").first()
        assertEquals("suggestion:calc", suggestion.actionId)
        execute(suggestion)
        assertEquals("calc ", provider.action)
        // with arguments the keyword's own result is offered, and Tab fills the whole command
        val withArgs = type("cal 10/4").first()
        assertEquals("calc 10/4", assertIs<ActionKeywordSuggestionResult<*>>(withArgs.result).suggestion)
    }

    @Test
    fun `text set for the main tab from another tab lands in the main tab, brought forward`() {
        execute(type("pin calc").single { it.actionId == "pin:calc" })
        val calc = provider.getPinnedKeywords(true).single { it.keyword == "calc" }
        SwingUtilities.invokeAndWait { switchKeyword(calc) }
        // as a double click on an action of a plugin's settings page does
        SwingUtilities.invokeAndWait { provider.setAction(Composes.mainPin, "calc 6*7", true) }
        SwingUtilities.invokeAndWait { }
        assertEquals(Composes.mainPin, actionKeywordPin)
        assertEquals("calc 6*7" to "calc 6*7", provider.action to actionTextCache[Composes.mainPin.pinId])
        execute(type("unpin calc").single { it.actionId.startsWith("keyword.unpin:") })
    }

    @Test
    fun `the commandline focus mode runs a command and lists its output`() {
        execute(type("pin cmd").single { it.actionId == "pin:cmd" })
        val pin = provider.getPinnedKeywords(true).single { it.keyword == "cmd" }
        assertNotNull(Actions.getFocusedData(pin.pinId))

        val command = type("echo hi", pin).first()
        assertEquals("echo hi", command.getTitleString())
        execute(command, pin)
        waitFor { provider.getActionResults(pin).firstOrNull()?.actionId == "focused.lines" }
        // one line of output
        assertEquals(50, provider.getActionResults(pin).single().contentHeight)
    }

    @Test
    fun `a pin result offers to run in a separate window`() {
        val pinResult = type("pin qr").single { it.actionId == "pin:qr" }
        assertEquals(LanguageBundle.getBy("top.myrest.myflow.builtin", "run-in-separate-window"), pinResult.callbacks.last().label)
        execute(pinResult, index = pinResult.callbacks.lastIndex)
        waitFor { provider.getPinnedKeywords(false).any { it.keyword == "qr" && it.pinId.contains("#Separate#") } }
    }
}
