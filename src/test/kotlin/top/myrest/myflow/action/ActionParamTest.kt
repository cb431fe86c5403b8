/*
 * Exercises ActionUtilities.parseArgs, the ActionParam helpers, and how ActionRequireArgHandler
 * checks and converts arguments against its argRequireMode before calling queryArgAction. @TempDir
 * gives each test a real directory, because only paths that exist on disk become FILE arguments.
 */
package top.myrest.myflow.action

import java.io.File
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import top.myrest.myflow.baseimpl.util.ActionUtilities
import top.myrest.myflow.enumeration.ActionArgMode
import top.myrest.myflow.enumeration.ActionArgType

class ActionParamTest {

    @TempDir
    lateinit var dir: Path

    @Test
    fun `words are split at whitespace and quotes group words`() {
        // Leading, trailing and repeated spaces are dropped, "my file" keeps its inner space as
        // one argument, and the empty quotes give one empty-string argument rather than none.
        val args = ActionUtilities.parseArgs("  calc 1 +   2 \"my file\" \"\" ")
        assertEquals(listOf("calc", "1", "+", "2", "my file", ""), args.map { it.strValue })
        assertTrue(args.all { it.type == ActionArgType.STRING })
        // Input of whitespace alone yields no arguments at all.
        assertTrue(ActionUtilities.parseArgs("   ").isEmpty())
    }

    @Test
    fun `an existing absolute path becomes a file argument`() {
        val file = dir.resolve("a b.txt").toFile().apply { writeText("x") }
        // The quoted existing path, which contains a space, becomes one FILE argument; the missing
        // path stays STRING even though it is absolute.
        val args = ActionUtilities.parseArgs("open \"${file.absolutePath}\" ${dir.resolve("missing").toFile().absolutePath}")
        assertEquals(listOf(ActionArgType.STRING, ActionArgType.FILE, ActionArgType.STRING), args.map { it.type })
        assertEquals(file, args[1].value as File)
        assertEquals(file.absolutePath, args[1].strValue)
    }

    @Test
    fun `param helpers`() {
        // With args 1, + and 2, argsToString() joins with no separator to give "1+2", and
        // argsToString(" ") rebuilds "1 + 2".
        val param = ActionParam("*", ActionUtilities.parseArgs("1 + 2"), "1 + 2")
        assertTrue(param.isAnyKeyword)
        assertEquals("1+2", param.argsToString())
        assertEquals("1 + 2", param.argsToString(" "))
        assertEquals(ActionParam.DEFAULT_SIZE_LIMIT, param.sizeLimit)
        // a nested query (made by another handler) needs a single result
        assertEquals(1, param.copy(keyword = "calc", depth = 1).sizeLimit)
        assertFalse(param.copy(keyword = "calc").isAnyKeyword)
        assertTrue(ActionParam.emptyParam.args.isEmpty())
    }

    /**
     * Keeps the param that queryArgAction receives, so tests can see what queryAction passed on
     * after its checks; the single result makes a non-empty list show that the handler ran.
     */
    private class Handler(override val argRequireMode: Pair<ActionArgMode, List<ActionArgType>>) : ActionRequireArgHandler() {
        var received: ActionParam? = null
        override fun queryArgAction(param: ActionParam): List<ActionResult> {
            received = param
            return listOf(ActionResult("r"))
        }
    }

    @Test
    fun `arguments are checked against the handler's argument mode`() {
        val file = dir.toFile()
        val noArgs = ActionParam("k", emptyList())
        val fileArg = ActionParam("k", listOf(ActionParam.Arg(file, ActionArgType.FILE)))

        // REQUIRE_NOT_EMPTY with no arguments returns an empty list without running the handler,
        // while NOTHING lets it run.
        assertTrue(Handler(ActionArgMode.REQUIRE_NOT_EMPTY to listOf(ActionArgType.STRING)).queryAction(noArgs).isEmpty())
        assertEquals(1, Handler(ActionArgMode.NOTHING to listOf(ActionArgType.STRING)).queryAction(noArgs).size)
        // a handler that takes no argument stays silent when there are some
        assertTrue(Handler(ActionArgMode.emptyArgMode).queryAction(fileArg).isEmpty())
        assertEquals(1, Handler(ActionArgMode.emptyArgMode).queryAction(noArgs).size)

        // a file is passed as its path to a handler that takes only text
        val textOnly = Handler(ActionArgMode.REQUIRE_NOT_EMPTY to listOf(ActionArgType.STRING))
        textOnly.queryAction(fileArg)
        // The FILE argument reaches the handler rewritten as a STRING argument holding the file's
        // absolute path.
        assertEquals(ActionParam.Arg(file.absolutePath, ActionArgType.STRING), textOnly.received?.args?.single())

        val withFiles = Handler(ActionArgMode.REQUIRE_NOT_EMPTY to ActionArgType.allTypes)
        withFiles.queryAction(fileArg)
        // When FILE is among the accepted types, the param passes through equal to the one given.
        assertEquals(fileArg, withFiles.received)
    }
}
