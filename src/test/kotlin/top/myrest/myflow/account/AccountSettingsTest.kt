/*
 * Checks the account refresh when the server from stubs/VendorServer.java answers the user-info
 * request with 401. StandIns points HttpRequests.host at a free loopback port, and a Nitrite
 * database in the temp dir supplies the stored token. A companion is connected before
 * UserInfos.requestInfo runs. The callback's value is caught in a CompletableFuture, so the wait
 * is bounded at 20 s. The finally block stops the server, restores the context class loader and
 * closes the database on every path, and then the private resolveExpireTip is called reflectively.
 */
package top.myrest.myflow.account

import top.myrest.myflow.StandIns
import cn.hutool.core.date.DateUtil
import cn.hutool.core.io.FileUtil
import java.io.File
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
import top.myrest.myflow.util.HttpRequests

/**
 * The account page's refresh with the licence server refusing, and the tip its licence row shows
 * with no user info.
 */
class AccountSettingsTest {

    private val dir = Files.createTempDirectory("account").toFile()

    private val standIns = StandIns(dir)

    @Test
    fun `a refused refresh leaves the page signed out with an expired licence`() {
        val port = standIns.freePort()
        val (host, previousLoader) = standIns.pointHostAt(port)
        // pointHostAt only takes effect if the host was not read earlier, so this fails fast when
        // another test fixed it first.
        assertEquals(host, HttpRequests.host)
        AppInfo.appDir = File(dir, "app").path
        // the request headers carry the stored token
        MyDb.db = Nitrite.builder().filePath(File(dir, "my.db").path).openOrCreate()
        // The directory holds the open database file, so its deletion is left to JVM shutdown.
        Runtime.getRuntime().addShutdownHook(Thread { FileUtil.del(dir) })
        standIns.connectCompanion("t0ken")
        val server = standIns.java("stubs/VendorServer.java", "$port")
        try {
            // Waits for the listener, so the request fails by a 401 answer and not by a refused
            // connection.
            standIns.awaitPort(server, port)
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
        // The method is private, so it is looked up by its (Long, Long) signature and made
        // accessible; an expiry of 0 against the current time is in the past, giving "expired at"
        // plus epoch 0 formatted in local time.
        val tip = AccountSettings::class.java.getDeclaredMethod("resolveExpireTip", Long::class.java, Long::class.java)
            .apply { isAccessible = true }.invoke(AccountSettings(), 0L, System.currentTimeMillis())
        assertEquals("expired at " + DateUtil.formatDateTime(Date(0L)), tip)
    }
}
