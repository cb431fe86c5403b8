/*
 * Runs the app's real start-up (configApp) on a new temporary app directory whose config.yml sets
 * a free HTTP port. Before that it launches the companion process from stubs/NativeCompanion.java
 * and connects externalService to it, so start-up finds a live companion. It also registers a
 * plugin whose http module cannot load. The assertions then check the database file, the temp dir,
 * the builtin plugin state, the keywords, the window provider, function-page conversion and the
 * /hello reply. Spawned processes collect in companion and are destroyed after each test.
 */
package top.myrest.myflow

import cn.hutool.core.io.FileUtil
import java.io.File
import java.net.ServerSocket
import java.net.URL
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import top.myrest.myflow.action.ActionFuncPageResultImpl
import top.myrest.myflow.action.ActionKeywordFuncPageContentResult
import top.myrest.myflow.action.Actions
import top.myrest.myflow.actionwindow.MyActionWindowProvider
import top.myrest.myflow.component.Composes
import top.myrest.myflow.enumeration.PluginState
import top.myrest.myflow.plugin.ParsedPluginInfo
import top.myrest.myflow.plugin.PluginSpecification
import top.myrest.myflow.plugin.Plugins
import top.myrest.myflow.util.SocketClients

/**
 * The start-up chain as main runs it, on a temporary app directory and against the native
 * companion's stand-in.
 */
class StartupTest {

    /**
     * Child processes started by a test; stop destroys every one, so a failed test leaves no
     * listener on its port.
     */
    private val companion = mutableListOf<Process>()

    @AfterTest
    fun stop() = companion.forEach { it.destroy() }

    /**
     * Binding port 0 lets the OS pick a free port, and the socket is closed straight away; the
     * number is only known free at that moment.
     */
    private fun freePort() = ServerSocket(0).use { it.localPort }

    @Test
    fun configAppOpensDbRegistersBuiltinAndServesHello() {
        val appDir = Files.createTempDirectory("myflow-start").toFile()
        val httpPort = freePort()
        // Written before appDir is set and configApp runs, so the runtime props read this port, as
        // checked further down.
        File(appDir, "config.yml").writeText("http-port: $httpPort\n")
        AppInfo.appDir = appDir.absolutePath

        val port = freePort()
        companion += ProcessBuilder("java", "stubs/NativeCompanion.java", "$port", "t0ken").inheritIO().start()
        // A ConnectException means the child JVM has not opened its port yet; the loop retries
        // every 300 ms and rethrows the last exception once 60 s have passed.
        val deadline = System.currentTimeMillis() + 60_000
        while (true) {
            try {
                externalService = SocketClients("t0ken", port)
                break
            } catch (e: java.net.ConnectException) {
                if (System.currentTimeMillis() > deadline) throw e
                Thread.sleep(300)
            }
        }

        // a plugin whose http module cannot be loaded leaves the others served
        Plugins.putInfo(ParsedPluginInfo("", PluginSpecification().also { it.id = "test.http"; it.httpModules = listOf("test.Missing.module") }, PluginState.RUNNING))
        MyFlowApp().configApp()

        assertTrue(File(appDir, "my.db").exists())
        assertTrue(FileUtil.exist(AppInfo.tempDir))
        assertEquals(PluginState.RUNNING, Plugins.getInfo("top.myrest.myflow.builtin")?.state)
        assertTrue(Actions.keywords.isNotEmpty())
        assertIs<MyActionWindowProvider>(Composes.actionWindowProvider)
        // function pages are the app's own, which clear their caches when they leave the screen
        val page = ActionKeywordFuncPageContentResult("", 100, "page", "page") {}
        assertIs<ActionFuncPageResultImpl>(Composes.apis?.convertFuncPage("p", page))
        assertEquals(httpPort, AppInfo.runtimeProps.httpPort)
        // readText throws if nothing listens, so the HTTP server must already be serving when
        // configApp returns.
        assertEquals("Hello!", URL("http://127.0.0.1:$httpPort/hello").readText())
    }
}
