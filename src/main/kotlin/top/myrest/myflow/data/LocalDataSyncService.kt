/*
 * Appends sync records to per-device daily text files under a chosen folder and, on each
 * one-second tick, reads other devices' files to feed their new records into MyDb.syncFromQueue.
 * Files live at syncDir/myflowdata/yyyyMM/sign-yyyyMMdd.txt. The reader expects each line to begin
 * with a 13-digit millisecond timestamp. lastAt holds the newest timestamp taken so far, so later
 * ticks skip older lines. Reading runs only between start and stop, while writeData works at any
 * time.
 */
package top.myrest.myflow.data

import androidx.compose.runtime.Composable
import cn.hutool.core.date.DatePattern
import cn.hutool.core.date.DateUtil
import cn.hutool.core.io.FileUtil
import top.myrest.myflow.AppInfo
import top.myrest.myflow.component.FileField
import top.myrest.myflow.component.FuncPageScope
import top.myrest.myflow.component.SettingsContent
import top.myrest.myflow.db.MyDb
import top.myrest.myflow.event.BaseEventListener
import top.myrest.myflow.event.EventExtraDetail
import top.myrest.myflow.event.SecondScheduleEvent
import top.myrest.myflow.language.LanguageBundle
import top.myrest.myflow.util.Devices
import java.io.File
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

class LocalDataSyncService : DataSyncService {
    /**
     * The reader takes exactly three name characters as the sign, so the sign must keep this
     * length.
     */
    private val deviceSign = Devices.deviceInfo.id.substring(0, 3).lowercase()
    private val syncDirKey = "top.myrest.myflow.builtin.DataSyncDir"
    private val parentDir = "/myflowdata"

    /**
     * Assigning also stores the value in the runtime params map under syncDirKey, the key read
     * here. A blank value turns writing off.
     */
    private var syncDir = AppInfo.runtimeProps.getParam(syncDirKey, AppInfo.appDir)
        set(value) {
            field = value
            AppInfo.runtimeProps.paramMap[syncDirKey] = value
        }

    private val lastAt = AtomicLong(AppInfo.runtimeProps.lastSyncFromAt)

    // Every second, queues lines written by other devices after lastAt, oldest first
    private val listener = object :BaseEventListener<SecondScheduleEvent>(SecondScheduleEvent::class.java){
        private val working = AtomicBoolean(false)
        override fun priority(): Int {
            return Int.MAX_VALUE
        }

        override fun onEvent(detail: EventExtraDetail, event: SecondScheduleEvent) {
            // Skips a tick while an earlier scan is still running.
            if (working.get()) return
            working.set(true)
            try {
                val thisAt = lastAt.get()
                val date = Date(thisAt)
                val day=pureDay(date)
                // yyyyMMdd cut to yyyyMM. Folder names are compared as strings, so that month's
                // folder and every later one are scanned.
                val month = day.substring(0,6)
                File("$syncDir$parentDir").listFiles { file->file.isDirectory && file.name>=month }?.sortedBy { it.name }?.forEach{
                    val files = it.listFiles()
                    // Index 3 (the dash) is skipped, so day keeps the ".txt" suffix.
                    // "yyyyMMdd.txt" still sorts after "yyyyMMdd", so the day filter holds.
                    files?.map {file-> FileSignDay(file, file.name.substring(0,3),file.name.substring(4)) }?.filter {
                        // Own files, files not touched since thisAt, and days before lastAt's day
                        // are all dropped.
                        it.file.isFile&&it.file.lastModified()>=thisAt&&it.sign!=deviceSign&&it.day>=day
                    }?.sortedBy { fileData -> fileData.day }?.forEach { fileData->
                        val lines = FileUtil.readUtf8Lines(fileData.file)
                        // Every line is checked against the thisAt snapshot, not the rising
                        // lastAt, so all files read in one tick share one cutoff.
                        lines.filter { line-> line.length>13 }.map { line-> Pair(line,line.substring(0,13).toLong()) }.filter { it.second>thisAt }.sortedBy { it.second }.forEach {pair->
                            MyDb.syncFromQueue.offer(pair.first)
                            // Moves lastAt only forward, to the largest timestamp offered.
                            if(pair.second>lastAt.get()){
                                lastAt.set(pair.second)
                            }
                        }
                    }

                }
            } finally {
                // Clearing in finally keeps a failed scan from blocking every later tick.
                working.set(false)
            }
        }
    }

    override fun start() {
        listener.listen()
    }

    override fun stop() {
        listener.unlisten()
    }

    override fun writeData(data: String) {
        if(syncDir.isBlank()) return
        // Records always go to today's file of this device.
        val path = getPath(pureDay(Date()))
        FileUtil.appendUtf8Lines(listOf(data), path)
    }

    /**
     * Choosing nothing clears the folder and stops writing. Choosing an existing file uses its
     * parent folder; anything else is taken as the folder itself.
     */
    override fun getSettingsContent(): SettingsContent = object: SettingsContent {
         override val settingsContent: @Composable FuncPageScope.(String) -> Unit get() = {
             FileField(syncDir, LanguageBundle.getBy("top.myrest.myflow.builtin","data-sync-dir"),
                 isDir = false,
                 mkdirsWhenInput = false,
                 onChanged = {
                     syncDir = if (it==null) ""
                     else if(it.exists()&&!it.isDirectory) it.parent
                     else it.absolutePath
                 })
         }
     }

    /**
     * syncDir is joined to "/myflowdata" with no separator check, so the folder is expected
     * without a trailing slash.
     */
    private fun getPath(day:String):String{
        val month = day.substring(0,6)
        return "$syncDir${parentDir}/$month/$deviceSign-$day.txt"
    }
    private fun pureDay(date: Date):String{
        return DateUtil.format(date,DatePattern.PURE_DATE_FORMAT)
    }

    private data class FileSignDay(val file: File, val sign:String, val day:String) {}
}
