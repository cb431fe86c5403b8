package top.myrest.myflow.account

import top.myrest.myflow.StandIns
import cn.hutool.core.date.DateUtil
import cn.hutool.core.io.FileUtil
import cn.hutool.core.io.resource.ResourceUtil
import java.io.File
import java.net.URL
import java.nio.file.Files
import java.util.Date
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.dizitart.no2.Nitrite
import org.junit.jupiter.api.Test
import top.myrest.myflow.AppInfo
import top.myrest.myflow.db.MyDb
import top.myrest.myflow.externalService
import top.myrest.myflow.util.HttpRequests
import top.myrest.myflow.util.SocketClients

/**
 * The account page's refresh with the licence server refusing, and the tip its licence row shows
 * with no user info.
 */
class AccountSettingsTest {

    private val dir = Files.createTempDirectory("account").toFile()

    private val standIns = StandIns(dir)

    private val loopback = standIns.loopback

    private fun freePort() = standIns.freePort()

    private fun java(vararg args: String) = standIns.java(*args)

    private fun awaitPort(process: Process, port: Int) = standIns.awaitPort(process, port)

    @Test
    fun `a refused refresh leaves the page signed out with an expired licence`() {
        val port = freePort()
        val versionFile = File(dir, "version.yml")
        versionFile.writeText(ResourceUtil.readUtf8Str("version.yml").replace(Regex("(?m)^host:.*$"), "host: http://${loopback.hostAddress}:$port"))
        val previousLoader = Thread.currentThread().contextClassLoader
        Thread.currentThread().contextClassLoader = object : ClassLoader(previousLoader) {
            override fun getResource(name: String): URL? = if (name == "version.yml") versionFile.toURI().toURL() else super.getResource(name)
        }
        assertEquals("http://${loopback.hostAddress}:$port", HttpRequests.host)
        AppInfo.appDir = File(dir, "app").path
        // the request headers carry the stored token
        MyDb.db = Nitrite.builder().filePath(File(dir, "my.db").path).openOrCreate()
        val companionPort = freePort()
        val companion = java("stubs/NativeCompanion.java", "$companionPort", "t0ken")
        // the client ends the JVM when its companion goes away, so the companion goes last
        Runtime.getRuntime().addShutdownHook(Thread { companion.destroy(); FileUtil.del(dir) })
        awaitPort(companion, companionPort)
        externalService = SocketClients("t0ken", companionPort)
        val server = java("stubs/VendorServer.java", "$port")
        try {
            awaitPort(server, port)
            // what the page runs on refresh: the server answers 401
            val reply = CompletableFuture<UserInfos.UserInfo?>()
            UserInfos.requestInfo { reply.complete(it) }
            assertNull(reply.get(20, TimeUnit.SECONDS))
            // no user info: the account row starts signed out and the licence row reads both expiries as 0
            assertNull(UserInfos.userInfoRef.get())
            assertFalse(UserInfos.hasActivatedLicense())
        } finally {
            server.destroy()
            server.waitFor(10, TimeUnit.SECONDS)
            Thread.currentThread().contextClassLoader = previousLoader
            MyDb.db.close()
        }
        val tip = AccountSettings::class.java.getDeclaredMethod("resolveExpireTip", Long::class.java, Long::class.java)
            .apply { isAccessible = true }.invoke(AccountSettings(), 0L, System.currentTimeMillis())
        assertEquals("expired at " + DateUtil.formatDateTime(Date(0L)), tip)
    }
}
