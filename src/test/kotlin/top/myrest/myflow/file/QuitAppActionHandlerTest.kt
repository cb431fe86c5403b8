/*
 * Starts a throwaway child process under an executable name no other process has, asks the quit
 * handler for processes matching a prefix of that name, and runs the single result through the
 * action executor to check that the process ends. The process is created as a field, so each test
 * instance gets its own. cleanUp force-ends it and deletes the temp folder even when the quit step
 * fails.
 */
package top.myrest.myflow.file

import java.io.File
import java.nio.file.Files
import java.time.LocalDateTime
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import top.myrest.myflow.action.ActionParam
import top.myrest.myflow.baseimpl.action.ActionResultExecutor
import top.myrest.myflow.component.Composes
import top.myrest.myflow.enumeration.ActionArgType
import top.myrest.myflow.event.ActionResultShouldExecuteEvent
import top.myrest.myflow.event.EventExtraDetail

class QuitAppActionHandlerTest {

    private val dir: File = Files.createTempDirectory("flow-quit").toFile()

    // a copy of sleep under a name no other process has
    private val process: Process = File(dir, "flowquitprobe").let {
        // copyTo throws if the target already exists, which the fresh temp folder rules out. The
        // copy is marked executable so ProcessBuilder can start it by its path.
        File("/bin/sleep").copyTo(it).setExecutable(true)
        ProcessBuilder(it.absolutePath, "30").start()
    }

    @AfterTest
    fun cleanUp() {
        process.destroyForcibly()
        dir.deleteRecursively()
    }

    @Test
    fun aStartedProcessIsListedAndQuitThroughItsResult() {
        // Gives the new process time to show up in the process list before the query runs.
        Thread.sleep(300)
        val results = QuitAppActionHandler().queryAction(ActionParam("quit", listOf(ActionParam.Arg("flowquitp", ActionArgType.STRING))))
        // "flowquitp" is only a prefix of the name, and exactly one result comes back.
        assertEquals(listOf("process:flowquitprobe"), results.map { it.actionId })

        ActionResultExecutor().onEvent(EventExtraDetail(LocalDateTime.now(), 0), ActionResultShouldExecuteEvent(Composes.mainPin, results[0], 0))
        // waitFor returns false if the process is still alive after five seconds, which fails the
        // test.
        assertTrue(process.waitFor(5, TimeUnit.SECONDS), "the process was not ended")
    }
}
