/*
 * Runs AppAboutActionHandler.checkUpdate against the server process from stubs/VendorServer.java.
 * That server reads a temp data dir holding a release list, an empty catalogue and one package
 * file. The tests run in @Order because they share the server, the database and the handler's
 * updateCheckState and latestApp: builds no newer than the app, then a newer build that downloads,
 * then a download the test cuts off with a listener of its own on the same port. Setup points the
 * host at the port, opens Nitrite and answers companion messages with a fixed clientId; teardown
 * undoes each step.
 */
package top.myrest.myflow.action.my

import cn.hutool.core.io.FileUtil
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.dizitart.no2.Nitrite
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.TestMethodOrder
import top.myrest.myflow.AppInfo
import top.myrest.myflow.ExternalService
import top.myrest.myflow.StandIns
import top.myrest.myflow.db.MyDb
import top.myrest.myflow.externalService
import top.myrest.myflow.util.HttpRequests
import top.myrest.myflow.util.Platforms

/**
 * The update check against the vendor server stand-in, started on a free loopback port.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class AppUpdateCheckTest {

    private val dir: Path = Files.createTempDirectory("update-check")

    private lateinit var server: Process

    private lateinit var dataDir: Path

    /**
     * Captured at construction, before pointHostAt swaps the loader, and restored in stop.
     */
    private val previousLoader = Thread.currentThread().contextClassLoader

    private val standIns = StandIns(dir.toFile())

    /**
     * The nanoTime suffix keeps the downloaded file's name apart from files of earlier runs in the
     * shared temp dir.
     */
    private val packageName = "package-${System.nanoTime()}.bin"

    /**
     * Chosen once per instance; the third test binds this same port after stopping the server,
     * because the host still points here.
     */
    private val port = standIns.freePort()

    @BeforeAll
    fun start() {
        // The build facts are read through the context class loader: hand them this server's address.
        val (host, _) = standIns.pointHostAt(port)
        // Skips the class instead of failing when HttpRequests.host was fixed by an earlier read.
        assumeTrue(HttpRequests.host == host, "the build facts were read before this test")

        AppInfo.appDir = dir.resolve("app").toString()
        MyDb.db = Nitrite.builder().filePath(dir.resolve("my.db").toString()).openOrCreate()
        externalService = object : ExternalService {
            override fun sendMessage(method: String, params: Map<String, String>) = mapOf("clientId" to "test-client")
        }

        dataDir = dir.resolve("server")
        Files.createDirectories(dataDir.resolve("store"))
        Files.createDirectories(dataDir.resolve("releases"))
        Files.writeString(dataDir.resolve("store/catalogue.txt"), "")
        Files.writeString(dataDir.resolve("releases").resolve(packageName), "new app package")
        server = standIns.java("stubs/VendorServer.java", port.toString(), dataDir.toString())
        standIns.awaitPort(server, port)
    }

    @AfterAll
    fun stop() {
        // The guard is needed because assumeTrue can end start before the server is assigned.
        if (::server.isInitialized) {
            server.destroy()
            server.waitFor(10, TimeUnit.SECONDS)
        }
        // The downloaded package sits in the system temp dir, outside dir, so it is deleted by
        // name here.
        AppAboutActionHandler.latestApp.get()?.let { FileUtil.del(FileUtil.file(FileUtil.getTmpDir(), it.name)) }
        MyDb.idb?.close()
        Thread.currentThread().contextClassLoader = previousLoader
        FileUtil.del(dir)
    }

    /**
     * The stand-in reads its release list on every request.
     */
    private fun release(build: Int) {
        // Writes one pipe-separated line per architecture, AMD and ARM, for the current platform,
        // with version 1.0.1, the given build and the package's path relative to the data dir.
        val lines = listOf("AMD", "ARM").joinToString("\n") { "${Platforms.currPlatform.name} | $it | 1.0.1 | $build | releases/$packageName" }
        Files.writeString(dataDir.resolve("releases.txt"), lines + "\n")
    }

    @Test
    @Order(1)
    fun `a build no newer than the app's gives no update`() {
        // The build below the app's and the equal build both give NO_UPDATE; the states are read
        // right after checkUpdate returns, with no wait.
        for (build in listOf(AppInfo.versionProps.buildNumber - 1, AppInfo.versionProps.buildNumber)) {
            release(build)
            val states = mutableListOf<AppCheckUpdateState>()
            AppAboutActionHandler.checkUpdate(AppCheckUpdateState.UNCHECKED) { states.add(it) }
            assertEquals(listOf(AppCheckUpdateState.NO_UPDATE), states)
            assertEquals(AppCheckUpdateState.NO_UPDATE, AppAboutActionHandler.updateCheckState.get())
        }
    }

    @Test
    @Order(2)
    fun `a newer build is downloaded to the temp dir and then awaits the update`() {
        release(AppInfo.versionProps.buildNumber + 1)
        assertEquals(listOf(AppCheckUpdateState.DOWNLOADING, AppCheckUpdateState.AWAIT_UPDATE), checkUntilSettled())
        assertEquals(AppCheckUpdateState.AWAIT_UPDATE, AppAboutActionHandler.updateCheckState.get())
        val file = AppAboutActionHandler.latestApp.get()!!
        // canonicalPath resolves symlinks on both sides, so a temp dir reached through a link
        // still compares equal.
        assertEquals(File(AppInfo.tempDir).canonicalPath, file.parentFile.canonicalPath)
        assertEquals("new app package", file.readText())
    }

    @Test
    @Order(3)
    fun `a download cut off partway leaves no file to install`() {
        // a server of this test's own takes the port: it offers a package and resets the download after a few bytes
        server.destroy()
        server.waitFor(10, TimeUnit.SECONDS)
        val key = "cut-$packageName"
        // Listens on the loopback address with a backlog of 5.
        val listener = ServerSocket(port, 5, standIns.loopback)
        thread {
            listener.use {
                // Serves exactly two connections in order: the first gets a JSON reply whose
                // data.value holds a query string with the key; the second, where reply is null,
                // is the download.
                for (reply in listOf("{\"data\":{\"value\":\"?key=$key\"}}", null)) it.accept().use { c ->
                    val reader = c.getInputStream().bufferedReader()
                    // Reads header lines up to the blank line, then reads Content-Length bytes of
                    // body, so the request is consumed before the reply.
                    val headers = generateSequence { reader.readLine()?.takeIf(String::isNotEmpty) }.toList()
                    repeat(headers.firstOrNull { h -> h.startsWith("Content-Length:", true) }?.substringAfter(':')?.trim()?.toInt() ?: 0) { reader.read() }
                    // For the download, Content-Length promises 1000 bytes, but only the 7 bytes
                    // of "partial" are sent.
                    val head = "HTTP/1.1 200 OK\r\nConnection: close\r\nContent-Length: ${reply?.length ?: 1000}\r\n\r\n"
                    c.getOutputStream().apply { write((head + (reply ?: "partial")).toByteArray()); flush() }
                    // After a 300 ms pause, SO_LINGER with 0 makes the close send a TCP reset
                    // instead of a normal end of stream.
                    if (reply == null) { Thread.sleep(300); c.setSoLinger(true, 0) }
                }
            }
        }
        // The state moves to DOWNLOADING and then falls back to UNCHECKED.
        assertEquals(listOf(AppCheckUpdateState.DOWNLOADING, AppCheckUpdateState.UNCHECKED), checkUntilSettled())
        assertFalse(FileUtil.file(AppInfo.tempDir, key).exists())
    }

    /**
     * Checks for an update and returns the states it went through once it settles.
     */
    private fun checkUntilSettled(): List<AppCheckUpdateState> {
        // A thread-safe list, because the callback may run on another thread; the latch opens at
        // the first state other than DOWNLOADING, and the wait fails after 30 s.
        val states = CopyOnWriteArrayList<AppCheckUpdateState>()
        val done = CountDownLatch(1)
        AppAboutActionHandler.checkUpdate(AppCheckUpdateState.UNCHECKED) {
            states.add(it)
            if (it != AppCheckUpdateState.DOWNLOADING) done.countDown()
        }
        assertTrue(done.await(30, TimeUnit.SECONDS))
        return states
    }
}
