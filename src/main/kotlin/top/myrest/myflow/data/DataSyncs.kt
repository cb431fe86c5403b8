/*
 * Moves records between local repos and the enabled data sync services, once per
 * SecondScheduleEvent after the user is activated. Outgoing changes are drained from
 * MyDb.toSyncQueue and written to each enabled service as a plaintext timestamp followed by an
 * encrypted repo:method:json string. Incoming lines from MyDb.syncFromQueue are parsed back from
 * that format, applied oldest first, and their echoes dropped from the outgoing queue. Each batch
 * runs on an AsyncTasks thread, and three atomic flags keep new batches from starting while one
 * runs.
 */
package top.myrest.myflow.data

import java.util.concurrent.atomic.AtomicBoolean
import org.dizitart.no2.Document
import org.slf4j.LoggerFactory
import top.myrest.myflow.AppInfo
import top.myrest.myflow.account.UserInfos
import top.myrest.myflow.db.BaseRepo
import top.myrest.myflow.db.MyDb
import top.myrest.myflow.db.SyncData
import top.myrest.myflow.enumeration.DataModifyMethod
import top.myrest.myflow.event.BaseEventListener
import top.myrest.myflow.event.EventExtraDetail
import top.myrest.myflow.event.SecondScheduleEvent
import top.myrest.myflow.plugin.Plugins
import top.myrest.myflow.util.AsyncTasks
import top.myrest.myflow.util.Jackson
import top.myrest.myflow.util.initClass

object DataSyncs : BaseEventListener<SecondScheduleEvent>(SecondScheduleEvent::class.java) {

    private val log = LoggerFactory.getLogger(javaClass)

    /**
     * Stays true while a batch runs; a batch's finally block sets it to the other direction's
     * flag, so it clears only when neither is running.
     */
    private val working = AtomicBoolean()

    private val onSyncTo = AtomicBoolean()

    private val onSyncFrom = AtomicBoolean()

    override fun priority(): Int {
        return Int.MAX_VALUE
    }

    override fun onEvent(detail: EventExtraDetail, event: SecondScheduleEvent) {
        if (!UserInfos.isActivated()) return
        // Returning here leaves working untouched, so later events are kept out.
        if (working.get()) return
        working.set(true)
        // These returns leave working true; the running batch's finally block clears it.
        if (onSyncTo.get()) return
        if (onSyncFrom.get()) return
        // sync to other
        var item = MyDb.toSyncQueue.poll()
        if (item != null) {
            onSyncTo.set(true)
            AsyncTasks.execute {
                val list = mutableListOf<SyncData<Document>>()
                while (item != null) {
                    // Items of unknown repos or repos with sync disabled are dropped, not
                    // requeued.
                    if (MyDb.repos[item!!.repoName]?.enableDataSync == true) {
                        list.add(item!!)
                    }
                    item = MyDb.toSyncQueue.poll()
                }
                try {
                    syncTo(list)
                } finally {
                    onSyncTo.set(false)
                    working.set(onSyncFrom.get())
                }
            }
        }
        // other to sync
        if (onSyncTo.get()) return
        if (onSyncFrom.get()) return
        // Only reached when no outgoing batch is still running.
        var source = MyDb.syncFromQueue.poll()
        if (source != null) {
            onSyncFrom.set(true)
            AsyncTasks.execute {
                val list = mutableListOf<SyncData<String>>()
                while (source != null) {
                    try {
                        // The timestamp is the plaintext before the first colon, as syncTo writes
                        // it; an entry with no colon or a bad number throws here and is logged and
                        // skipped.
                        val sep = source!!.indexOf(':')
                        val timestamp = source!!.substring(0, sep).toLong()
                        val decrypted = DataSecurities.decrypt(source!!.substring(sep + 1))
                        // The limit of 3 keeps colons inside the JSON in parts[2], so
                        // "R:INSERT:{"a":1}" splits into exactly three parts.
                        val parts = decrypted.split(':', limit = 3)
                        val data = SyncData(parts[0], timestamp, DataModifyMethod.valueOf(parts[1]), parts[2])
                        list.add(data)
                    } catch (e: Exception) {
                        log.error("data format error", e)
                    }
                    source = MyDb.syncFromQueue.poll()
                }
                try {
                    syncFrom(list)
                    // The echoes of the applied entries are dropped from the outgoing queue; local
                    // changes made while this batch was applied stay queued.
                    val echoes = list.mapNotNull { applied -> normalized(applied.repoName, applied.doc)?.let { applied.repoName to it } }.toSet()
                    MyDb.toSyncQueue.removeIf { queued -> queued.repoName to normalized(queued.repoName, Jackson.toJsonString(queued.doc)) in echoes }
                } finally {
                    onSyncFrom.set(false)
                    working.set(onSyncTo.get())
                }
            }
        }
        // Also reached while a sync-from batch runs; the onSyncFrom check then keeps the next
        // event out.
        working.set(false)
    }

    @Suppress("UNCHECKED_CAST")
    internal fun syncFrom(list: List<SyncData<String>>) {
        // Sorting applies changes oldest first and leaves lastSyncFromAt at the newest stamp, e.g.
        // stamps 5, 9, 7 apply as 5, 7, 9 and leave 9.
        list.sortedBy { it.timestamp }.forEach { dt ->
            AppInfo.runtimeProps.lastSyncFromAt = dt.timestamp
            var repo = MyDb.repos[dt.repoName]
            if (repo == null) {
                // repoName is loaded as a class name from each plugin's class loader; the first
                // success is cached in MyDb.repos, and failures are ignored so the next loader is
                // tried.
                loop@ for (pluginInfo in Plugins.listPluginInfo(true)) {
                    if (pluginInfo.classLoader != null) {
                        try {
                            repo = initClass(dt.repoName, pluginInfo.classLoader!!) as BaseRepo<*, *>
                            MyDb.repos[dt.repoName] = repo
                            break@loop
                        } catch (_: Exception) {
                        }
                    }
                }
            }
            // Unresolved or sync-disabled repos are skipped, though lastSyncFromAt already moved
            // past them.
            if (repo?.enableDataSync == true) {
                repo.onSyncFrom(dt)
            }
        }
    }

    // A doc is read into its repo's doc class and written again, so an applied doc and its echo
    // compare as JSON. Null when the repo is not known.
    private fun normalized(repoName: String, doc: String): String? =
        MyDb.repos[repoName]?.docClass?.let { Jackson.toJsonString(Jackson.jsonMapper.readValue(doc, it)) }

    internal fun syncTo(list: List<SyncData<Document>>) {
        list.sortedBy { it.timestamp }.forEach { dt ->
            for (enabledDataSyncService in AppInfo.runtimeProps.enabledDataSyncServices) {
                // A service that is not found is logged and skipped without stopping the others.
                val dataSyncService = DataSyncServices.getService(enabledDataSyncService)
                if (dataSyncService == null) {
                    log.error("data sync service not found: {}", enabledDataSyncService)
                    continue
                }
                val content = DataSecurities.encrypt(
                    "${dt.repoName}:${dt.method}:${Jackson.toJsonString(dt.doc)}"
                )
                // The timestamp stays outside the encryption so onEvent can split it off before
                // decrypting, e.g. 42 and content X give "42:X".
                dataSyncService.writeData("${dt.timestamp}:$content")
            }
        }
    }
}
