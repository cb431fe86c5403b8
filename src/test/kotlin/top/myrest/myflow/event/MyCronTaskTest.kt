/*
 * Tests cron triggers. The first test runs one MyCronTask directly and checks that the handler
 * runs under its plugin's class loader and MDC tags, and that the tags are removed afterwards. The
 * second test drives the global CronUtil scheduler through Crons.scheduleFromConfig. It checks
 * that invalid entries are skipped, that a tick fires, and that a reload removes earlier tasks. It
 * then stops the scheduler and turns second matching back off.
 */
package top.myrest.myflow.event

import cn.hutool.cron.CronUtil
import java.util.concurrent.TimeUnit
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.slf4j.MDC
import top.myrest.myflow.AppInfo
import top.myrest.myflow.baseimpl.plugin.PluginConfigInitializer
import top.myrest.myflow.compiler.MyClassLoader
import top.myrest.myflow.enumeration.HotEventType
import top.myrest.myflow.plugin.Plugins
import top.myrest.myflow.util.Crons
import top.myrest.myflow.util.MyCronTask

class MyCronTaskTest {

    @Test
    fun `a cron tick fires the handler under its plugin's class loader`() {
        val handler = HotEventTestHandler()
        // The loader's name appears below as the loaderName log tag.
        val loader = MyClassLoader("isolate.test.cron.tick")
        HotEventTestHandler.register("test.cron.tick", "test.CronTickHandler", handler, loader)

        // execute() is called directly, so the handler runs on this thread and no scheduler is
        // involved.
        MyCronTask("0 0 * * * *", Plugins.getActionHandler("test.CronTickHandler")!!).execute()

        assertEquals(listOf(HotEventType.CRON), handler.events.toList())
        assertSame(loader, handler.loaders.single())
        // the handler logs under its plugin's tags, which are taken off again afterwards
        assertEquals(mapOf("pluginId" to "test.cron.tick", "loaderName" to "isolate.test.cron.tick"), handler.logTags.single())
        assertNull(MDC.getCopyOfContextMap()?.get("pluginId"))
    }

    @Test
    fun `the configured triggers are scheduled, replaced on reload, and tick`() {
        val handler = HotEventTestHandler()
        HotEventTestHandler.register("test.cron", "test.CronHandler", handler)
        val scheduler = CronUtil.getScheduler()
        // Other tasks may already be in the global scheduler, so counts are taken relative to this
        // size.
        val before = scheduler.taskTable.size()

        // an invalid expression and an unknown handler are left out
        AppInfo.runtimeProps.cronTriggers = linkedMapOf(
            "* * * * * *" to "test.CronHandler",
            "not a cron" to "test.CronHandler",
            "0 0 * * *" to "unknown.Handler",
        )
        Crons.scheduleFromConfig()
        assertEquals(before + 1, scheduler.taskTable.size())
        // The one added task is appended at index before and is a MyCronTask.
        assertIs<MyCronTask>(scheduler.taskTable.getTask(before))

        // started as the app starts it, so the every-second expression ticks within the test
        PluginConfigInitializer.initPluginConfigure()
        try {
            // Waits up to 5 s, checking every 50 ms, for the first tick.
            val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5)
            while (handler.events.isEmpty() && System.nanoTime() < deadline) {
                Thread.sleep(50)
            }
            assertEquals(HotEventType.CRON, handler.events.firstOrNull())

            // a reload removes what the previous one scheduled
            AppInfo.runtimeProps.cronTriggers = linkedMapOf()
            Crons.scheduleFromConfig()
            assertEquals(before, scheduler.taskTable.size())
            // After a 100 ms pause, a count taken and then 2.1 s with an every-second expression
            // must show no new events.
            Thread.sleep(100)
            val count = handler.events.size
            Thread.sleep(2100)
            assertEquals(count, handler.events.size)
            assertTrue(handler.events.all { it == HotEventType.CRON })
        } finally {
            // Stopping the scheduler and turning second matching off again leaves the global
            // scheduler as later tests expect.
            CronUtil.stop()
            CronUtil.setMatchSecond(false)
        }
    }
}
