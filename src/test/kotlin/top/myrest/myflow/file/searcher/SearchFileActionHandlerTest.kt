/*
 * Drives the file-search keyword handler against a real index built in temporary folders. AppInfo
 * points at a temp app folder, and every top-level root except the one holding the data folder is
 * listed as disabled, so index builds cover only the test data. One test turns watching on and
 * keeps creating files until the handler reports one. The other runs the reindex result through
 * the executor and polls until a file written after the first build shows up. The PER_CLASS
 * lifecycle lets the setup and teardown be instance methods that share the folders and the
 * handler.
 */
package top.myrest.myflow.file.searcher

import cn.hutool.core.io.FileUtil
import java.io.File
import java.nio.file.Files
import java.time.LocalDateTime
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import top.myrest.myflow.AppInfo
import top.myrest.myflow.action.ActionParam
import top.myrest.myflow.baseimpl.action.ActionResultExecutor
import top.myrest.myflow.component.Composes
import top.myrest.myflow.enumeration.ActionArgType
import top.myrest.myflow.event.ActionResultShouldExecuteEvent
import top.myrest.myflow.event.EventExtraDetail

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SearchFileActionHandlerTest {

    private val appDir = Files.createTempDirectory("flow-app").toFile()
    /**
     * canonicalFile gives the real path of the temp folder, so the parent walk in setup and the
     * path prefixes compared against result subtitles use that form.
     */
    private val dataDir = Files.createTempDirectory("flow-data").toFile().canonicalFile

    private lateinit var handler: SearchFileActionHandler

    private fun query(keyword: String) =
        handler.queryAction(ActionParam("f", listOf(ActionParam.Arg(keyword, ActionArgType.STRING))))

    /**
     * Only results whose id starts with "file:" count, and their subtitle holds the file path.
     */
    private fun found(keyword: String) = query(keyword).filter { it.actionId.startsWith("file:") }.map { it.subtitle }.toSet()

    /** Polls [keyword] for up to [seconds], doing [between] before each try. */
    private fun waitFound(keyword: String, seconds: Int, between: (Int) -> Unit = {}): Set<String> {
        // seconds * 2 tries, with a 500 ms sleep after each empty one, gives roughly the requested
        // seconds plus query time. between receives the try index, starting at 0.
        repeat(seconds * 2) {
            between(it)
            val hits = found(keyword)
            // Returns on the first non-empty set, so a fast build ends the wait early.
            if (hits.isNotEmpty()) return hits
            Thread.sleep(500)
        }
        return emptySet()
    }

    @BeforeAll
    fun useTempDirs() {
        AppInfo.appDir = appDir.canonicalPath
        // a rebuild covers every root: keep it to the data folder
        val top = generateSequence(dataDir) { it.parentFile }.first { it.parentFile?.parentFile == null }
        // Every entry of / except that top folder goes into the disabled list.
        AppInfo.runtimeProps.setParam(Indexes.DISABLE_DIR_KEY, File("/").listFiles()!!.filter { it != top }.map { it.absolutePath })
        // Built once for the whole class, so both tests share one index.
        Indexes.createIndex(listOf(dataDir))
        handler = SearchFileActionHandler()
    }

    @AfterEach
    fun stopWatching() {
        // Each test starts with watching off, and any watchers a test started are closed after it.
        AppInfo.runtimeProps.setParam(Watches.ENABLE_WATCH_KEY, false)
        Watches.closeWatches()
    }

    @AfterAll
    fun cleanUp() {
        // The searcher is closed before the folders holding the index and data are deleted.
        Searches.closeSearcher()
        FileUtil.del(appDir)
        FileUtil.del(dataDir)
    }

    @Test
    fun aFileCreatedWhileWatchingBecomesFindable() {
        AppInfo.runtimeProps.setParam(Watches.ENABLE_WATCH_KEY, true)
        // the handler starts the watchers when it is made
        handler = SearchFileActionHandler()
        // the searcher is open before the file exists, as after the warm-up at start
        assertEquals(emptySet(), found("flowwatched"))
        // the watchers register the whole tree in the background (a minute or more): create files until one is seen
        val hits = waitFound("flowwatched", 240) { if (it % 4 == 0) File(dataDir, "flowwatched${it / 4}.txt").writeText("x") }
        // Every hit must be one of the created files in the data folder, and the failure message
        // prints the set.
        assertTrue(hits.isNotEmpty() && hits.all { it.startsWith(File(dataDir, "flowwatched").path) }, "$hits")
    }

    @Test
    fun reindexRebuildsTheIndex() {
        File(dataDir, "flowreindexed.txt").writeText("x")
        // The index was built before this file was written and watching is off, so it is not found
        // yet.
        assertEquals(emptySet(), found("flowreindexed"))

        // single fails unless the reindex keyword yields exactly one result.
        val result = query("reindex").single()
        ActionResultExecutor().onEvent(EventExtraDetail(LocalDateTime.now(), 0), ActionResultShouldExecuteEvent(Composes.mainPin, result, 0))
        assertEquals(setOf(File(dataDir, "flowreindexed.txt").path), waitFound("flowreindexed", 60))
    }
}
