package top.myrest.myflow.plugin.store

import top.myrest.myflow.StandIns
import androidx.compose.runtime.mutableStateOf
import cn.hutool.core.io.FileUtil
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.dizitart.no2.Nitrite
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import top.myrest.myflow.AppInfo
import top.myrest.myflow.action.Actions
import top.myrest.myflow.db.MyDb
import top.myrest.myflow.enumeration.PluginState
import top.myrest.myflow.plugin.PluginLatestVersionVo
import top.myrest.myflow.plugin.PluginLoader
import top.myrest.myflow.plugin.PluginStateSettingDownload
import top.myrest.myflow.plugin.PluginStateSettingFetch
import top.myrest.myflow.plugin.Plugins
import top.myrest.myflow.plugin.downloadLatest
import top.myrest.myflow.util.HttpRequests
import top.myrest.myflow.util.Platforms

/**
 * The store against the vendor server stand-in and its catalogue (stubs/store). The store page
 * itself is behind the licence, so the calls under it are made here directly.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class PluginStoreTest {

    private val dir = Files.createTempDirectory("store").toFile()

    private val previousLoader = Thread.currentThread().contextClassLoader

    private lateinit var server: Process

    private val standIns = StandIns(dir)

    @BeforeAll
    fun start() {
        // the build facts (and with them the store host) are read through the context class loader
        val port = standIns.freePort()
        val (host, _) = standIns.pointHostAt(port)
        assertEquals(host, HttpRequests.host)

        AppInfo.appDir = File(dir, "app").path
        MyDb.db = Nitrite.builder().filePath(File(dir, "my.db").path).openOrCreate()
        standIns.connectCompanion("t0ken")

        server = standIns.java("stubs/VendorServer.java", "$port")
        standIns.awaitPort(server, port)

        // an older version of a catalogue plugin is installed already
        val installed = File(PluginLoader.pluginDir, "example.store.diskspace.1.0.0")
        FileUtil.copyContent(File("stubs/store/disk-space"), installed, false)
        File(installed, "plugin-spec.yml").apply { writeText(readText().replace("version: 1.1.0", "version: 1.0.0")) }
        PluginLoader.loadPlugins()
    }

    @AfterAll
    fun stop() {
        server.destroy()
        server.waitFor(10, TimeUnit.SECONDS)
        Thread.currentThread().contextClassLoader = previousLoader
        MyDb.idb?.close()
        FileUtil.del(dir)
    }

    @Test
    fun `a plugin found in the store installs under the plugin dir and loads`() {
        val page = HttpRequests.get<HttpRequests.Page<PluginStore.PluginInfo>>(
            "/plugin/search", mapOf("keyword" to "uptime", "platform" to Platforms.currPlatform, "page" to 0, "size" to 10)
        )!!
        val info = page.content.single()
        assertEquals("example.store.uptime", info.pluginId)
        assertTrue(page.isFirst && page.isLast)

        // what installOrUpdate does once past the licence
        val target = File(PluginLoader.pluginDir, info.pluginId + '.' + info.latestVersion)
        downloadLatest(info.id, info.zipKey, target)
        assertTrue(File(target, "main.sh").isFile)
        PluginLoader.loadPlugins()
        assertEquals(PluginState.RUNNING, Plugins.getInfo("example.store.uptime")?.state)
        assertEquals("example.store.uptime", Actions.getHandlers("uptime").single().pluginId)
    }

    @Test
    fun `the plugin page fetches a newer version and downloads it beside the running one`() {
        val installed = Plugins.getInfo("example.store.diskspace")!!
        val latest = mutableStateOf<PluginLatestVersionVo?>(null)
        runBlocking { PluginStateSettingFetch(installed, latest).invoke() }
        val deadline = System.currentTimeMillis() + 20_000
        while (latest.value == null && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertEquals("1.1.0", latest.value?.latestVersion)

        PluginStateSettingDownload(latest).invoke()
        val update = File(PluginLoader.pluginDir, "example.store.diskspace.1.1.0")
        assertTrue(File(update, "plugin-spec.yml").readText().contains("version: 1.1.0"))
        assertTrue(File(installed.path).exists())
        // a later load (the store installing another plugin) keeps the pending update
        PluginLoader.loadPlugins()
        assertTrue(update.exists())
    }
}
