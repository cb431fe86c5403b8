/*
 * Runs two app data directories against one shared sync folder, each in a child JVM started by
 * device(). Every child run of SyncDevice prepares its own settings, database and builtin plugin.
 * It then performs one command and prints a "result=" line, which device() returns. "add" and
 * "delete" push one queued change into the folder under the device's sign. "pull" reads the other
 * device's lines back and applies them. "ticks" only counts the queued lines. The two devices
 * share only the sync folder, so a run must finish writing before the other device reads it.
 */
package top.myrest.myflow.data

import cn.hutool.core.io.FileUtil
import cn.hutool.core.io.resource.ResourceUtil
import java.io.File
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.dizitart.no2.Document
import org.dizitart.no2.Nitrite
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import top.myrest.myflow.AppInfo
import top.myrest.myflow.ExternalService
import top.myrest.myflow.config.ConfigProps
import top.myrest.myflow.db.MyDb
import top.myrest.myflow.db.NitriteLuceneService
import top.myrest.myflow.db.Page
import top.myrest.myflow.db.SyncData
import top.myrest.myflow.enumeration.DataModifyMethod
import top.myrest.myflow.enumeration.PluginState
import top.myrest.myflow.event.EventBus
import top.myrest.myflow.event.SecondScheduleEvent
import top.myrest.myflow.externalService
import top.myrest.myflow.plugin.ParsedPluginInfo
import top.myrest.myflow.plugin.PluginSpecification
import top.myrest.myflow.plugin.Plugins
import top.myrest.myflow.timing.TimingCountRepo
import top.myrest.myflow.util.Jackson
import top.myrest.myflow.util.initClass

/**
 * Two app data directories pointed at one sync folder. Each device runs in its own JVM, since the
 * database, the repos and the settings are process-wide. The sync functions are called directly,
 * without the licence gate of [DataSyncs.onEvent].
 */
class DataSyncTest {

    @TempDir
    lateinit var dir: Path

    @Test
    fun `a timer saved on one device is applied on the other, and so is its deletion`() {
        // All three directories sit under one JUnit temp dir, so a device writing to the sync
        // folder and the other reading it see the same files.
        val syncDir = dir.resolve("shared").toString()
        val deviceA = dir.resolve("a").toString()
        val deviceB = dir.resolve("b").toString()

        // Device A's sign is "aaa", so the lines it writes land in files whose names start with
        // "aaa-", which the next line collects.
        device(deviceA, syncDir, "aaa", "add", "Tea break")
        // the lines in the folder are encrypted, but still carry their plain timestamps
        val lines = File(syncDir, "myflowdata").walk().filter { it.isFile && it.name.startsWith("aaa-") }.flatMap { FileUtil.readUtf8Lines(it) }.toList()
        assertEquals(1, lines.size)
        // Each line is thirteen digits, a millisecond timestamp, then a colon and an encrypted
        // payload; the pull command splits on that first colon.
        assertTrue(lines.all { Regex("\\d{13}:.+").matches(it) })
        assertFalse(lines.any { it.contains("Tea break") || it.contains("endAt") || it.contains("TimingCountRepo") })

        // The timer was saved with an end of 1000, so device B finding it by alias prints "1000".
        assertEquals("1000", device(deviceB, syncDir, "bbb", "pull", "Tea break"))

        device(deviceA, syncDir, "aaa", "delete", "Tea break")
        // After A's DELETE line is applied, searchByAlias on B finds no timer and the run prints
        // "none".
        assertEquals("none", device(deviceB, syncDir, "bbb", "pull", "Tea break"))
    }

    @Test
    fun `a line of another device is queued once, past a blank line in its file`() {
        val syncDir = dir.resolve("shared").toString()
        device(dir.resolve("a").toString(), syncDir, "aaa", "add", "Tea break")
        val file = File(syncDir, "myflowdata").walk().first { it.isFile && it.name.startsWith("aaa-") }
        // A leading empty line is added to A's file; two ticks on B must still queue A's one real
        // line, and only once.
        file.writeText("\n" + file.readText())
        assertEquals("1", device(dir.resolve("b").toString(), syncDir, "bbb", "ticks", "Tea break"))
    }

    /**
     * Starts a child JVM with the test classpath, the SyncDevice main class and five arguments,
     * and returns the text after "result=" in its last result line.
     */
    private fun device(appDir: String, syncDir: String, sign: String, command: String, alias: String): String {
        // Uses the java binary of the JVM running the test, so the child runs the same Java
        // version.
        val java = File(System.getProperty("java.home"), "bin/java").path
        val process = ProcessBuilder(
            java, "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
            SyncDevice::class.java.name, appDir, syncDir, sign, command, alias,
        ).redirectError(ProcessBuilder.Redirect.INHERIT).start()
        // Reading stdout to the end before waiting lets the child finish writing even when its
        // output is larger than the pipe buffer.
        val out = process.inputStream.bufferedReader().readLines()
        assertTrue(process.waitFor(60, TimeUnit.SECONDS))
        // The child's output is the failure message, so a stack trace printed before exit code 1
        // shows up in the report.
        assertEquals(0, process.exitValue(), out.joinToString("\n"))
        // If the child printed no result line, last throws and the test fails.
        return out.last { it.startsWith("result=") }.substringAfter("result=")
    }
}

/**
 * One start of the app on a device: with the builtin plugin's data sync service and encryptor,
 * saves or deletes a timer and writes the change to the sync folder, or applies the changes of
 * other devices found there and prints the timer's end, or prints how many lines two ticks queue.
 */
object SyncDevice {

    /**
     * The JVM is ended with exitProcess in both cases, so threads the app started cannot keep the
     * child alive; any throwable becomes exit code 1.
     */
    @JvmStatic
    fun main(args: Array<String>) {
        try {
            run(args)
        } catch (e: Throwable) {
            e.printStackTrace()
            exitProcess(1)
        }
        exitProcess(0)
    }

    private fun run(args: Array<String>) {
        // Destructuring takes exactly the five arguments device() passes; fewer would throw before
        // anything is set up.
        val (appDir, syncDir, sign, command, alias) = args
        AppInfo.appDir = appDir
        FileUtil.mkdir(appDir)
        ConfigProps.load()
        // The sync folder is handed to the service as a runtime parameter, and the local service
        // is enabled by the class name used to look it up below.
        AppInfo.runtimeProps.setParam("top.myrest.myflow.builtin.DataSyncDir", syncDir)
        AppInfo.runtimeProps.enabledDataSyncServices.add(LocalDataSyncService::class.java.name)
        // Every sendMessage call answers with the device's sign as clientId, whatever method is
        // asked.
        externalService = object : ExternalService {
            override fun sendMessage(method: String, params: Map<String, String>) = mapOf("clientId" to sign)
        }
        val spec = Jackson.yamlMapper.readValue(ResourceUtil.readUtf8Str("builtin/plugin-spec.yml"), PluginSpecification::class.java)
        val loader = javaClass.classLoader
        // The builtin spec's encryptors are instantiated with this class loader and registered
        // with a RUNNING plugin, since the sync lines are encrypted and decrypted through them.
        Plugins.putInfo(ParsedPluginInfo("builtin", spec, PluginState.RUNNING, classLoader = loader, dataEncryptors = spec.dataEncryptors.associateWith { initClass(it, loader) }))
        // Each device opens its own my.db with a Lucene text index inside its app dir.
        MyDb.db = Nitrite.builder().textIndexingService(NitriteLuceneService(appDir)).filePath("$appDir/my.db").openOrCreate()

        // The !! makes the run fail with exit code 1 if the service was not enabled.
        val service = DataSyncServices.getService(LocalDataSyncService::class.java.name)!!
        // every app dir of this machine has the same device sign: give each its own
        LocalDataSyncService::class.java.getDeclaredField("deviceSign").apply { isAccessible = true }.set(service, sign)

        var result = ""
        when (command) {
            "add", "delete" -> {
                // "add" saves the timer with an end of 1000; "delete" removes it by alias.
                if (command == "add") TimingCountRepo.save(alias, 1000L) else TimingCountRepo.removeByAlias(alias)
                // change events arrive on another thread
                var item: SyncData<Document>? = null
                val until = System.currentTimeMillis() + 5000
                // Polls every 20 ms for up to 5 s; the elvis branch sleeps and yields null, so the
                // loop goes on until a change arrives or time runs out.
                while (item == null && System.currentTimeMillis() < until) {
                    item = MyDb.toSyncQueue.poll() ?: null.also { Thread.sleep(20) }
                }
                // If nothing arrived, syncTo gets an empty list and no line is written, which the
                // first test then catches on the line count.
                DataSyncs.syncTo(listOfNotNull(item))
            }

            "pull" -> {
                // The service is started and one second tick is posted on this thread, so the
                // lines it reads are queued before the poll below.
                service.start()
                EventBus.post(SecondScheduleEvent())
                val list = generateSequence { MyDb.syncFromQueue.poll() }.map { line ->
                    val sep = line.indexOf(':')
                    // The decrypted payload is split into at most three parts: repo name, modify
                    // method and the document, which may itself hold colons. For example, a line
                    // "1700000000000:x" whose x decrypts to "R:ADD:{...}" gives SyncData("R",
                    // 1700000000000, ADD, "{...}").
                    val ss = DataSecurities.decrypt(line.substring(sep + 1)).split(':', limit = 3)
                    SyncData(ss[0], line.substring(0, sep).toLong(), DataModifyMethod.valueOf(ss[1]), ss[2])
                }.toList()
                DataSyncs.syncFrom(list)
                // The first match of the alias gives its endAt; no match prints "none".
                result = TimingCountRepo.searchByAlias(alias, Page(1, 10)).firstOrNull()?.endAt?.toString() ?: "none"
            }

            "ticks" -> {
                service.start()
                // Two ticks are posted, and every line either of them queued is counted.
                repeat(2) { EventBus.post(SecondScheduleEvent()) }
                result = generateSequence { MyDb.syncFromQueue.poll() }.count().toString()
            }
        }
        println("result=$result")
        // The database is closed and the runtime settings are written as the settings file, so the
        // next run on this app dir loads them.
        MyDb.db.close()
        AppInfo.configProps = AppInfo.runtimeProps
        ConfigProps.write()
    }
}
