/*
 * Drives the real launcher end to end: the built-in plugins are loaded into a temporary app
 * directory and the action window is shown on the Swing thread. Each test feeds text through a
 * fresh ActionHandlerDispatcher and runs results through a fresh ActionResultExecutor, then reads
 * the outcome back from the one shared MyActionWindowProvider. Several tests press real mouse
 * buttons and keys with java.awt.Robot and count dark pixels on screen, so a visible display is
 * needed. All tests share one window and provider, so tests that pin a page mostly unpin it again,
 * and others switch to the main pin first.
 */
package top.myrest.myflow.actionwindow

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerButtons
import androidx.compose.ui.input.pointer.PointerEventType
import java.awt.FileDialog
import java.awt.Rectangle
import java.awt.Robot
import java.awt.Window
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.nio.file.Files
import java.time.LocalDateTime
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javax.swing.SwingUtilities
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.TestInstance
import top.myrest.myflow.AppInfo
import top.myrest.myflow.action.ActionKeywordSuggestionResult
import top.myrest.myflow.action.ActionResult
import top.myrest.myflow.action.ActionResultCallback
import top.myrest.myflow.action.Actions
import top.myrest.myflow.action.RefreshableActionResult
import top.myrest.myflow.action.getPlain
import top.myrest.myflow.baseimpl.ApisImpl
import top.myrest.myflow.baseimpl.action.ActionHandlerDispatcher
import top.myrest.myflow.baseimpl.action.ActionResultExecutor
import top.myrest.myflow.baseimpl.action.FuncPageScopeImpl
import top.myrest.myflow.baseimpl.theme.LightTheme
import top.myrest.myflow.clipboard.Clipboards
import top.myrest.myflow.clipboard.getClipboardFuncPageResult
import top.myrest.myflow.component.ActionKeywordPin
import top.myrest.myflow.component.ActionWindow
import top.myrest.myflow.component.Composes
import top.myrest.myflow.enumeration.KeyCode
import top.myrest.myflow.event.ActionResultShouldExecuteEvent
import top.myrest.myflow.event.ActionTextChangedEvent
import top.myrest.myflow.event.EventBus
import top.myrest.myflow.event.EventExtraDetail
import top.myrest.myflow.event.NativeKeyPressedEvent
import top.myrest.myflow.event.NativeKeyReleasedEvent
import top.myrest.myflow.event.NativeMousePressedEvent
import top.myrest.myflow.language.LanguageBundle
import top.myrest.myflow.plugin.PluginLoader
import top.myrest.myflow.qrcode.getQrcodeFuncPageResult
import top.myrest.myflow.util.Jackson

/**
 * The launcher as the app joins it: the built-in plugin's handlers, the base dispatcher and
 * executor, and the default action window shown under the virtual display.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class LauncherTest {

    /**
     * Shared by every test. It is installed as Composes.actionWindowProvider and holds the
     * results, pins and field text that the assertions read.
     */
    private val provider = MyActionWindowProvider()

    @BeforeAll
    fun showLauncher() {
        // A new temporary directory on each run, so nothing from an earlier run is read from the
        // app directory.
        AppInfo.appDir = Files.createTempDirectory("launcher").toString()
        PluginLoader.loadPlugins()
        Composes.actionWindowProvider = provider
        Composes.apis = ApisImpl()
        AppInfo.themeColors = LightTheme().provideTheme()
        // The window is built and shown on the event dispatch thread. invokeAndWait returns only
        // after it is shown, and then the wait for composition begins.
        SwingUtilities.invokeAndWait {
            AppInfo.actionWindow = ActionWindow(800, 0)
            AppInfo.actionWindow.height = provider.windowInitHeight
            AppInfo.actionWindow.showWindow()
        }
        // the tab bar hooks itself in once composed
        waitFor { pinKeyword != null }
    }

    /**
     * Polls the condition every 100 ms and throws IllegalStateException once 20 seconds have
     * passed. A condition that turns true late still passes if it holds on any check before the
     * deadline.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(100)
        }
    }

    /**
     * Hands the text change straight to a new dispatcher's onEvent, bypassing the event bus, then
     * returns whatever the provider holds for that pin. Nothing waits here, so the handlers must
     * have updated the provider by the time onEvent returns.
     */
    private fun type(text: String, pin: ActionKeywordPin = Composes.mainPin): List<ActionResult> {
        ActionHandlerDispatcher().onEvent(EventExtraDetail(LocalDateTime.now(), 0), ActionTextChangedEvent(pin, text))
        return provider.getActionResults(pin)
    }

    /**
     * Index picks which of the result's callbacks runs; 0 is the first, and the separate-window
     * test passes the last one.
     */
    private fun execute(result: ActionResult, pin: ActionKeywordPin = Composes.mainPin, index: Int = 0) =
        ActionResultExecutor().onEvent(EventExtraDetail(LocalDateTime.now(), 0), ActionResultShouldExecuteEvent(pin, result, index))

    @Test
    fun `typed text reaches the keyword and any-keyword handlers and the results come ranked`() {
        // A keyword with arguments puts its handler's result first: calc on 10/4 gives the title
        // 2.5.
        assertEquals("calculator.math" to "2.5", type("calc 10/4").first().let { it.actionId to it.getTitleString() })
        // "*" handlers: the file search (registered first) and the keyword suggestions
        val results = type("lo")
        // The results arrive already sorted by descending score, so sorting them again must not
        // change their order.
        assertEquals(results.sortedByDescending { it.getScore() }, results)
        assertEquals(listOf("suggestion:lock", "suggestion:logout"), results.take(2).map { it.actionId })
    }

    @Test
    fun `pinning a keyword adds a tab and unpinning removes it`() {
        // The pin result carries, as its result value, the ActionKeywordPin that executing it
        // adds.
        val pinResult = type("pin calc").single { it.actionId == "pin:calc" }
        execute(pinResult)
        val pin = pinResult.result as ActionKeywordPin
        assertTrue(pin in provider.getPinnedKeywords(true))
        // the new tab is the selected one
        assertEquals(pin, provider.getActiveKeywordPin(true))

        // Unpin results have ids that start with keyword.unpin:, so the match is by prefix.
        execute(type("unpin calc").single { it.actionId.startsWith("keyword.unpin:") })
        assertTrue(provider.getPinnedKeywords(true).none { it.keyword == "calc" })
    }

    @Test
    fun `a partial keyword is completed`() {
        switchKeyword(Composes.mainPin)
        val suggestion = type("cal").first()
        assertEquals("suggestion:calc", suggestion.actionId)
        // This dispatcher listens on the event bus, so the text set by executing the suggestion is
        // queried without a direct onEvent call. It is unlistened once the new results are in.
        val dispatcher = ActionHandlerDispatcher().apply { listen() }
        execute(suggestion)
        // Executing a suggestion fills in the keyword followed by one space.
        assertEquals("calc ", provider.action)
        // the completed text is queried at once
        waitFor { provider.getActionResults(Composes.mainPin).none { it.actionId == suggestion.actionId } }
        dispatcher.unlisten()
        // a keyword whose own result is a page opens it
        execute(type("q").single { it.getTitleString().startsWith("qr") })
        waitFor { provider.getActiveKeywordPin(true).pinName == "Qrcode" }
        unpinKeyword(provider.getActiveKeywordPin(true))
        // with arguments the keyword's own result is offered, and Tab fills the whole command
        val withArgs = type("cal 10/4").first()
        // The suggestion payload is the full keyword followed by the arguments as typed, so cal
        // 10/4 becomes calc 10/4.
        assertEquals("calc 10/4", assertIs<ActionKeywordSuggestionResult<*>>(withArgs.result).suggestion)
    }

    @Test
    fun `text set for the main tab from another tab lands in the main tab, brought forward`() {
        execute(type("pin calc").single { it.actionId == "pin:calc" })
        val calc = provider.getPinnedKeywords(true).single { it.keyword == "calc" }
        SwingUtilities.invokeAndWait { switchKeyword(calc) }
        // as a double click on an action of a plugin's settings page does
        SwingUtilities.invokeAndWait { provider.setAction(Composes.mainPin, "calc 6*7", true) }
        // An empty invokeAndWait lets any work that setAction queued on the event thread run
        // before the assertions.
        SwingUtilities.invokeAndWait { }
        assertEquals(Composes.mainPin, actionKeywordPin)
        // Both the live field text and the text cached under the main pin's id hold the new text.
        assertEquals("calc 6*7" to "calc 6*7", provider.action to actionTextCache[Composes.mainPin.pinId])
        execute(type("unpin calc").single { it.actionId.startsWith("keyword.unpin:") })
    }

    @Test
    fun `the commandline focus mode runs a command and lists its output`() {
        execute(type("pin cmd").single { it.actionId == "pin:cmd" })
        val pin = provider.getPinnedKeywords(true).single { it.keyword == "cmd" }
        // Pinning cmd leaves focused data stored under the new pin's id.
        assertNotNull(Actions.getFocusedData(pin.pinId))

        // Text typed on the cmd pin gives the command itself as the first result.
        val command = type("echo hi", pin).first()
        assertEquals("echo hi", command.getTitleString())
        execute(command, pin)
        // The command runs asynchronously, and its output replaces the pin's results with a single
        // focused.lines row.
        waitFor { provider.getActionResults(pin).firstOrNull()?.actionId == "focused.lines" }
        // one line of output, drawn by the row's own content as dark text on the light list
        assertEquals(50, provider.getActionResults(pin).single().contentHeight)
        switchKeyword(pin)
        // The 50-pixel band just below the initial window height is where that row is drawn once
        // the cmd tab is shown.
        waitFor { darkPixels(Rectangle(0, provider.windowInitHeight, 800, 50)) > 0 }
        // more output than a pipe holds is read while the command runs, so the command ends
        execute(type("seq 100000", pin).first(), pin)
        // A height above 50 means more than one line of output was listed.
        waitFor { (provider.getActionResults(pin).single().contentHeight ?: 0) > 50 }
    }

    /**
     * Counts the dark pixels in [area] of the launcher window.
     */
    private fun darkPixels(area: Rectangle): Int {
        val location = AppInfo.actionWindow.location
        // translate shifts the caller's Rectangle in place into screen coordinates.
        area.translate(location.x, location.y)
        val image = Robot().createScreenCapture(area)
        // A pixel counts as dark when its red, green and blue parts sum below 200. For example,
        // 60,60,60 sums to 180 and counts.
        return (0 until image.width).sumOf { x ->
            (0 until image.height).count { y -> image.getRGB(x, y).let { (it shr 16 and 255) + (it shr 8 and 255) + (it and 255) } < 200 }
        }
    }

    @Test
    fun `a double click on the action field pastes the clipboard text`() {
        switchKeyword(Composes.mainPin)
        // The field is emptied first, so the condition below can be met only by the paste.
        provider.setAction(Composes.mainPin, "")
        Clipboards.setText("pasted")
        val location = AppInfo.actionWindow.location
        val robot = Robot()
        // The point halfway across and 60 pixels below the window top is on the action field. Two
        // quick press and release pairs make the double click.
        robot.mouseMove(location.x + 400, location.y + 60)
        repeat(2) {
            robot.mousePress(InputEvent.BUTTON1_DOWN_MASK)
            robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK)
        }
        waitFor { provider.action == "pasted" }
    }

    @Test
    fun `a second line of input keeps its height in the window, and gives it back when removed`() {
        switchKeyword(Composes.mainPin)
        // The trailing newline gives the field a second, empty line.
        provider.setAction(Composes.mainPin, "calc 1+1\n")
        waitFor { provider.actionTextFieldHeight == 90 }
        // The summed heights of the calc results make up the list part of the expected window
        // height.
        val listHeight = type("calc 1+1").iterator().sumHeight()
        // The window height is asserted as field height plus 30 plus list height. With one line
        // the field is 60, as the check after Backspace shows.
        assertEquals(90 + 30 + listHeight, AppInfo.actionWindow.height)
        // the first line shows whole: the field's text starts 16 below its top, under the tab bar
        waitFor { darkPixels(Rectangle(0, 31, 700, 60)) > 0 }
        // The first 18 rows of that band hold no dark pixel, so the text sits below them.
        assertEquals(0, darkPixels(Rectangle(0, 31, 700, 18)))
        // Backspace typed on the empty second line
        val location = AppInfo.actionWindow.location
        Robot().run {
            // A click 100 pixels below the window top lands on the second line. The 300 ms pause
            // comes before the key is sent.
            mouseMove(location.x + 400, location.y + 100)
            mousePress(InputEvent.BUTTON1_DOWN_MASK)
            mouseRelease(InputEvent.BUTTON1_DOWN_MASK)
            delay(300)
            keyPress(KeyEvent.VK_BACK_SPACE)
            keyRelease(KeyEvent.VK_BACK_SPACE)
        }
        waitFor { provider.action == "calc 1+1" }
        waitFor { AppInfo.actionWindow.height == 60 + 30 + listHeight }
        // The field is cleared so later tests start from empty text.
        provider.setAction(Composes.mainPin, "")
    }

    @Test
    fun `a press outside the launcher leaves it shown while the file chooser is open`() {
        // Set before the chooser opens, so that AWT does not use GTK file dialogs.
        System.setProperty("sun.awt.disableGtkFileDialogs", "true")
        fun pressOutside() {
            // Waits up to 5 seconds for the bus to deliver the press at 5,5. It then flushes the
            // event thread, so any hiding has happened before visibility is checked.
            EventBus.emit(NativeMousePressedEvent(5, 5, 1)).get(5, TimeUnit.SECONDS)
            SwingUtilities.invokeAndWait { }
        }
        // showFileChooser blocks until the dialog closes, so it runs off the test thread.
        val chosen = CompletableFuture.supplyAsync { AppInfo.actionWindow.showFileChooser() }
        try {
            waitFor { Window.getWindows().any { it is FileDialog && it.isVisible } }
            pressOutside()
            assertTrue(AppInfo.actionWindow.isVisible)
        } finally {
            // a chooser hidden with the launcher would come back with it and hold its showing
            SwingUtilities.invokeAndWait { Window.getWindows().filterIsInstance<FileDialog>().forEach { it.dispose() } }
        }
        // Disposing the dialog ends the chooser with an empty list of chosen files.
        assertEquals(emptyList(), chosen.get(5, TimeUnit.SECONDS))
        // with the chooser closed a press outside hides the launcher again
        pressOutside()
        assertFalse(AppInfo.actionWindow.isVisible)
        // The launcher is shown again for the tests that follow.
        SwingUtilities.invokeAndWait { AppInfo.actionWindow.showWindow() }
    }

    @Test
    fun `the action box stays shown and leaves the keys to its own filter`() {
        switchKeyword(Composes.mainPin)
        // The box opens as the ActionBox page pin.
        execute(type("box").single { it.actionId == "action.box" })
        waitFor { provider.getActiveKeywordPin(true).pinName == "ActionBox" }
        assertTrue(AppInfo.actionWindow.isVisible)
        // the launcher's field leaves the page, so the page's own field is the one focused
        waitFor { provider.actionTextFieldHeight == 0 }
        unpinKeyword(provider.getActiveKeywordPin(true))
        // Unpinning the page brings back the launcher's own field at its one-line height of 60.
        waitFor { provider.actionTextFieldHeight == 60 }
        // so does a page whose result keeps the default behaviour
        execute(type("rename").single { it.actionId == "rename.file" })
        assertEquals("FileRename", provider.getActiveKeywordPin(true).pinName)
        assertTrue(AppInfo.actionWindow.isVisible)
        unpinKeyword(provider.getActiveKeywordPin(true))
    }

    @Test
    fun `a pin result offers to run in a separate window`() {
        val pinResult = type("pin qr").single { it.actionId == "pin:qr" }
        // The last callback of a pin result is the separate-window one, labelled from the built-in
        // bundle.
        assertEquals(LanguageBundle.getBy("top.myrest.myflow.builtin", "run-in-separate-window"), pinResult.callbacks.last().label)
        execute(pinResult, index = pinResult.callbacks.lastIndex)
        // A pin running in its own window has #Separate# in its id and is found with
        // getPinnedKeywords(false).
        waitFor { provider.getPinnedKeywords(false).any { it.keyword == "qr" && it.pinId.contains("#Separate#") } }
        // closing it also works where windows can't be translucent
        val separate = provider.getPinnedKeywords(false).single { it.pinId.contains("#Separate#") }
        (provider.getWindow(separate.pinId) as SeparateWindow).closeWindow()
        // closeWindow takes the separate pin off that list again.
        waitFor { provider.getPinnedKeywords(false).none { it.pinId.contains("#Separate#") } }
    }

    @Test
    fun `always running separately is ticked on the settings page and kept in the settings`() {
        val content = SeparateWindowSettingContent().settingsContent
        // on the UI thread, as the launcher window composes there too
        SwingUtilities.invokeAndWait {
            // The press and release at 29,25 on the rendered main-pin page tick the
            // always-run-separately box. Both the handler flag and the saved param then reflect
            // it.
            ImageComposeScene(800, 400) { FuncPageScopeImpl(Composes.mainPin, null).content("") }.run {
                render()
                sendPointerEvent(PointerEventType.Press, Offset(29f, 25f), buttons = PointerButtons(isPrimaryPressed = true), button = PointerButton.Primary)
                sendPointerEvent(PointerEventType.Release, Offset(29f, 25f), button = PointerButton.Primary)
                close()
            }
        }
        assertTrue(RunSeparateActionHandler.alwaysRunSeparate)
        assertEquals(true, AppInfo.runtimeProps.paramMap["top.myrest.myflow.builtin.AlwaysRunSeparate"])
        // The flag is reset so later pins open as before.
        RunSeparateActionHandler.alwaysRunSeparate = false
    }

    @Test
    fun `the callback menu opens for a selected row scrolled out above the list`() {
        switchKeyword(Composes.mainPin)
        val callbacks = listOf(ActionResultCallback(label = "a"), ActionResultCallback(label = "b"))
        var api: ResultListApi? = null
        var failure: Throwable? = null
        // on the UI thread, as the launcher window composes there too
        SwingUtilities.invokeAndWait {
            // Unconfined dispatch runs the list's coroutines inline with render, and the exception
            // handler stores any failure so it can be asserted null. The list api arrives through
            // the callback during composition, which is why it is read only after the first
            // render.
            ImageComposeScene(800, 300, coroutineContext = Dispatchers.Unconfined + CoroutineExceptionHandler { _, e -> failure = e }) { Box { GeneralResultViewer(Composes.mainPin, ColorPainter(Color.Gray), { api = it }, {}, { true }) } }.run {
                render()
                api!!.updateList(Composes.mainPin, List(20) { ActionResult("row$it", "test", callbacks = callbacks) })
                render()
                // the first row stays selected while the wheel scrolls it away
                sendPointerEvent(PointerEventType.Scroll, Offset(400f, 100f), scrollDelta = Offset(0f, 10f))
                (1..20L).forEach { render(it * 100_000_000) }
                // Pressing and releasing Alt asks for the callback menu of the selected row, which
                // has scrolled out of view.
                EventBus.post(NativeKeyPressedEvent(KeyCode.VC_ALT.keyCode, 0, true))
                EventBus.post(NativeKeyReleasedEvent(KeyCode.VC_ALT.keyCode, 0, true))
                // A frame 3 seconds on lets the menu's work run. Any exception it throws ends up
                // in failure.
                render(3_000_000_000)
                close()
            }
        }
        assertNull(failure)
    }

    @Test
    fun `a refreshable result drawn where another was paged forward starts at its first page`() {
        // A page's title is the value followed by the page index passed in, so a result still on
        // its first page reads b0.
        fun pages(name: String) = RefreshableActionResult("pages.$name", value = name, refreshResult = { v, i -> ActionResult("page", title = listOf(getPlain("$v$i"))) })
        val (first, second) = pages("a") to pages("b")
        val shown = mutableStateOf<ActionResult>(first)
        SwingUtilities.invokeAndWait {
            ImageComposeScene(800, 60) { shown.value.content!!(true) }.run {
                render()
                repeat(2) { page ->
                    first.callbacks[1].actionCallback!!(null)
                    waitFor { render(); first.getTitleString() == "a${page + 1}" }
                }
                // second is swapped in at the same spot and must not take over first's page index.
                shown.value = second
                render()
                close()
            }
        }
        assertEquals("b0", second.getTitleString())
    }

    @Test
    fun `page names and placeholders have English and Chinese texts`() {
        val qrcode = getQrcodeFuncPageResult()
        val ids = listOf(qrcode.nameBundleId, qrcode.placeholderBundleId, getClipboardFuncPageResult().placeholderBundleId, getActionBoxFuncPageResult().nameBundleId)
        for (language in listOf("en_us", "zh_cn")) {
            // The bundle is read straight from the test classpath resource for each language.
            val bundle = Jackson.yamlMapper.readValue(javaClass.getResource("/builtin/language_$language.yml"), Map::class.java)
            // An id that comes back unchanged counts as untranslated, so every comparison must be
            // false.
            assertEquals(ids.map { false }, ids.map { LanguageBundle.getById(bundle, it) == it })
        }
    }
}
