/*
 * Calls ActionResultExecutor.onEvent directly with a result for the main pin and watches the
 * effects: files a command creates, values callbacks record, the system clipboard and calls made
 * on the action window. The window provider is a dynamic proxy installed before each test and
 * cleared after, which logs every call as text. Clipboard tests are skipped on headless machines.
 */
package top.myrest.myflow.action

import java.awt.GraphicsEnvironment
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.lang.reflect.Proxy
import java.nio.file.Path
import java.time.LocalDateTime
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assumptions.assumeFalse
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import top.myrest.myflow.baseimpl.action.ActionResultExecutor
import top.myrest.myflow.component.ActionWindowProvider
import top.myrest.myflow.component.Composes
import top.myrest.myflow.enumeration.ActionArgType
import top.myrest.myflow.enumeration.ActionMethod
import top.myrest.myflow.enumeration.ActionWindowBehavior
import top.myrest.myflow.event.ActionResultShouldExecuteEvent
import top.myrest.myflow.event.EventExtraDetail
import top.myrest.myflow.timing.DateCalculatorActionHandler

class ActionResultExecutorTest {

    @TempDir
    lateinit var dir: Path

    /**
     * Calls made on the action window, as "method(args)".
     */
    private val windowCalls = mutableListOf<String>()

    @BeforeEach
    fun recordWindow() {
        // Each call is logged as the method name with its arguments comma-joined in parentheses.
        // The return value follows the method's return type: false for a primitive boolean, where
        // a null return would throw on unboxing, an empty list for List, and null otherwise.
        Composes.actionWindowProvider = Proxy.newProxyInstance(
            javaClass.classLoader, arrayOf(ActionWindowProvider::class.java)
        ) { _, method, args ->
            windowCalls.add(method.name + (args?.joinToString(",", "(", ")") ?: "()"))
            when (method.returnType) {
                java.lang.Boolean.TYPE -> false
                List::class.java -> emptyList<Any>()
                else -> null
            }
        } as ActionWindowProvider
    }

    @AfterEach
    fun clearWindow() {
        // Cleared so no later test sees this test's proxy.
        Composes.actionWindowProvider = null
    }

    /**
     * index picks which of the result's callbacks runs; 0 is the first.
     */
    private fun execute(result: ActionResult, index: Int = 0) {
        ActionResultExecutor().onEvent(EventExtraDetail(LocalDateTime.now(), 0), ActionResultShouldExecuteEvent(Composes.mainPin, result, index))
    }

    @Test
    fun `commandline runs the command and then the executed callback`() {
        val target = dir.resolve("touched").toFile()
        var executedWith: Any? = null
        // Relies on a touch command on the PATH; the file's existence shows the command ran.
        val cmd = listOf("touch", target.absolutePath)
        execute(
            ActionResult(
                "cmd",
                callbacks = singleCallback(
                    actionMethod = ActionMethod.COMMANDLINE,
                    actionWindowBehavior = ActionWindowBehavior.NOTHING,
                    showNotify = false,
                ),
                result = cmd,
                executedCallback = { executedWith = it },
            )
        )
        // Checked right after execute returns, with no waiting.
        assertTrue(target.exists())
        assertEquals(cmd, executedWith)
        // The NOTHING window behaviour leads to no window call at all.
        assertTrue(windowCalls.isEmpty())
    }

    @Test
    fun `set to action text uses the suggestion of the result and keeps the list`() {
        execute(
            ActionResult(
                "suggestion:calc",
                result = "calc".asSuggestionResult("calc "),
                callbacks = singleCallback(
                    result = 1,
                    actionMethod = ActionMethod.SET_TO_ACTION_TEXT,
                    actionWindowBehavior = ActionWindowBehavior.NOTHING,
                    showNotify = false,
                ),
            )
        )
        // Only the first setAction call is compared; its arguments are the pin, the text and true.
        assertEquals(listOf("setAction(${Composes.mainPin},calc ,true)"), windowCalls.filter { it.startsWith("setAction(") }.take(1))
    }

    @Test
    fun `the chosen callback runs and an empty list behaviour clears the results`() {
        val ran = mutableListOf<Any?>()
        val callbacks = listOf(
            ActionResultCallback(label = "first", actionCallback = { ran.add("first") }, showNotify = false),
            ActionResultCallback(
                label = "second", result = "value", actionCallback = { ran.add(it) },
                actionWindowBehavior = ActionWindowBehavior.EMPTY_LIST, showNotify = false,
            ),
        )
        // Index 1 selects "second": only its callback runs, receiving its result "value", and
        // EMPTY_LIST makes exactly one window call, with an empty list.
        execute(ActionResult("two", callbacks = callbacks), 1)
        assertEquals(listOf<Any?>("value"), ran)
        assertEquals(listOf("updateActionResultList(${Composes.mainPin},[])"), windowCalls)
    }

    @Test
    fun `copy result puts the text on the clipboard`() {
        assumeFalse(GraphicsEnvironment.isHeadless())
        execute(
            ActionResult(
                "copy",
                result = "copied text",
                callbacks = singleCallback(
                    actionMethod = ActionMethod.COPY_RESULT,
                    actionWindowBehavior = ActionWindowBehavior.NOTHING,
                    showNotify = false,
                ),
            )
        )
        assertEquals("copied text", Toolkit.getDefaultToolkit().systemClipboard.getData(DataFlavor.stringFlavor))
    }

    @Test
    fun `enter on a date result without callbacks copies the date`() {
        assumeFalse(GraphicsEnvironment.isHeadless())
        val formula = "20240131+1m"
        // One month after 2024-01-31 gives 2024-02-29, since February 2024 has 29 days; the result
        // has no callbacks, and executing it copies that date.
        val date = DateCalculatorActionHandler().queryAction(ActionParam("date", listOf(ActionParam.Arg(formula, ActionArgType.STRING)), formula)).single()
        execute(date)
        assertEquals("2024-02-29 00:00:00", Toolkit.getDefaultToolkit().systemClipboard.getData(DataFlavor.stringFlavor))
    }
}
