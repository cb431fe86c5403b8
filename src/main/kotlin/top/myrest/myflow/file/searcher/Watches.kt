/*
 * Watches every filesystem root for changes and keeps the file index in step with them when the
 * runtime parameter named by ENABLE_WATCH_KEY is set. Create events update the index and delete
 * events remove entries before the matching file event is published. Modify events are only
 * published. Each watcher is kept in a synchronized list so that closeWatches, run on the app exit
 * event, can close them all.
 */
package top.myrest.myflow.file.searcher

import io.methvin.watcher.DirectoryChangeEvent
import io.methvin.watcher.DirectoryWatcher
import java.io.File
import java.util.Collections
import org.slf4j.LoggerFactory
import top.myrest.myflow.event.AppBeforeExitEvent
import top.myrest.myflow.event.CreateFileEvent
import top.myrest.myflow.event.DeleteFileEvent
import top.myrest.myflow.event.EventBus
import top.myrest.myflow.event.ModifyFileEvent
import top.myrest.myflow.AppInfo
import top.myrest.myflow.util.AsyncTasks

object Watches {

    /** 日志器 */
    private val log = LoggerFactory.getLogger(Watches::class.java)

    /** 文件监控器列表 */
    private val watchers = Collections.synchronizedList(mutableListOf<DirectoryWatcher>())

    /** 文件监控启动参数key */
    const val ENABLE_WATCH_KEY = "top.myrest.myflow.builtin.FileWatchingEnabled"

    /**
     * Watchers start only through startWatchIfEnabled, but this exit listener is registered as
     * soon as the object is first used.
     */
    init {
        // 监听应用即将退出事件
        EventBus.addSimpleListener<AppBeforeExitEvent> { closeWatches() }
    }

    /**
     * 初始化并启动文件监控
     */
    internal fun startWatchIfEnabled() {
        val enabled = AppInfo.runtimeProps.getParam(ENABLE_WATCH_KEY, false)
        if (!enabled) return

        // Watchers are created on a background task, so this method returns before any root is
        // being watched.
        AsyncTasks.execute {
            File.listRoots().forEach {
                log.info("start watching dir: {}", it.absolutePath)
                // Content hashing is turned off, so events are reported without hashing file
                // contents first.
                val watcher = DirectoryWatcher.builder().fileHashing(false).path(it.toPath()).listener { event ->
                    val type = event.eventType()
                    if (type == DirectoryChangeEvent.EventType.CREATE) {
                        Indexes.updateIndex(event.path(), false)
                        EventBus.emit(CreateFileEvent(event.path(), event.isDirectory))
                    } else if (type == DirectoryChangeEvent.EventType.DELETE) {
                        Indexes.deleteIndex(event.path(), event.isDirectory)
                        EventBus.emit(DeleteFileEvent(event.path(), event.isDirectory))
                    } else if (type == DirectoryChangeEvent.EventType.MODIFY) {
                        EventBus.emit(ModifyFileEvent(event.path(), event.isDirectory))
                    }
                }.build()
                watchers += watcher
                watcher.watchAsync()
            }
        }
    }

    /**
     * 关闭文件监控
     */
    internal fun closeWatches() {
        // The list is locked by hand because iterating a synchronized list is not atomic; this
        // keeps a watcher from being added while the others are closed.
        synchronized(watchers) {
            watchers.forEach {
                if (!it.isClosed) {
                    it.close()
                }
            }
            watchers.clear()
        }
        log.info("close file watchers")
    }
}
