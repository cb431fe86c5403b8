/*
 * Builds and maintains a Lucene index of files on disk, with every write done on one background
 * thread. initIndexAsync rebuilds the whole index from all filesystem roots in CREATE mode, while
 * updateIndex and deleteIndex apply single-path changes in APPEND mode. All three queue their work
 * through executeWithLock, so writers run one at a time while holding luceneLock. The indexing
 * flag marks a full rebuild, and incremental requests made during one are dropped rather than
 * queued. updateToDocuments decides whether a path belongs in the index and builds its document,
 * including a numeric sort key.
 */
package top.myrest.myflow.file.searcher

import cn.hutool.core.io.FileUtil
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.withLock
import org.apache.lucene.document.Document
import org.apache.lucene.document.Field
import org.apache.lucene.document.LongPoint
import org.apache.lucene.document.NumericDocValuesField
import org.apache.lucene.document.StringField
import org.apache.lucene.index.IndexWriter
import org.apache.lucene.index.IndexWriterConfig
import org.apache.lucene.index.Term
import org.apache.lucene.search.WildcardQuery
import org.apache.lucene.store.FSDirectory
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import top.myrest.myflow.AppInfo
import top.myrest.myflow.dev.DevProps
import top.myrest.myflow.enumeration.PlatformType
import top.myrest.myflow.event.AppBeforeExitEvent
import top.myrest.myflow.event.EventBus
import top.myrest.myflow.file.Configs
import top.myrest.myflow.file.WinExeIconExtractor
import top.myrest.myflow.file.isMacApp
import top.myrest.myflow.file.isWinApp
import top.myrest.myflow.file.parseMacAppName
import top.myrest.myflow.file.useIndexPath
import top.myrest.myflow.util.FileLogos
import top.myrest.myflow.util.Platforms
import top.myrest.myflow.util.Threads

object Indexes {
    private val log: Logger = LoggerFactory.getLogger(Indexes::class.java)

    private const val MIN_LEN = 3
    private const val MAX_LEN = 128
    const val DISABLE_DIR_KEY = "top.myrest.myflow.builtin.DisableIndexDirectories"
    /**
     * About ten years past startup in milliseconds, which keeps sort keys positive. Example: a
     * text file with a 20-character path gets 32 + baseSort + 20, and indexing it by execution
     * subtracts the current time, leaving roughly ten years of milliseconds plus 52, far below any
     * entry indexed without it.
     */
    private val baseSort: Long = System.currentTimeMillis() + Duration.ofDays(3650).toMillis()
    /**
     * Per-platform path prefixes that are never indexed. They are matched with startsWith on the
     * plain string, so "/Volumes" also excludes "/VolumesX".
     */
    private val blackList = mapOf(
        PlatformType.MACOS to listOf(
            AppInfo.appDir,
            "/Volumes",
            "/System/Volumes",
            FileUtil.getUserHomePath() + "/Library/Trial",
        ),
        PlatformType.WINDOWS to listOf(
            AppInfo.appDir,
        ),
        PlatformType.LINUX to listOf(
            AppInfo.appDir,
        )
    )

    internal fun getDisabledDirs(): List<String> {
        return AppInfo.runtimeProps.getParam(DISABLE_DIR_KEY, listOf())
    }

    /**
     * True only while a full rebuild task is running; updateIndex and deleteIndex read it on the
     * caller's thread.
     */
    val indexing: AtomicBoolean = AtomicBoolean(false)
    /**
     * If a task throws, this handler clears indexing so incremental updates are not blocked for
     * good.
     */
    private val threadFactory = ThreadFactory {
        Threads.newThread("file-index-thread", it) { thread, e ->
            log.error("index error", e)
            indexing.set(false)
        }
    }
    /**
     * The queue holds at most 256 tasks on the single worker thread; under the executor's default
     * policy, execute throws once the queue is full.
     */
    private val workQueue: LinkedBlockingQueue<Runnable> = LinkedBlockingQueue<Runnable>(1 shl 8)
    private val executor: ThreadPoolExecutor = ThreadPoolExecutor(
        1, 1, 60, TimeUnit.MINUTES,
        workQueue,
        threadFactory
    )

    /**
     * 确保退出前关闭索引线程
     */
    init {
        EventBus.addSimpleListener(AppBeforeExitEvent::class.java) {
            // shutdown still runs tasks already queued but rejects new ones.
            executor.shutdown()
            log.info("shutdown file indexing thread executor")
        }
    }

    fun initIndexAsync() {
        executeWithLock(executor) {
            if (indexing.get()) {
                return@executeWithLock
            }
            indexing.set(true)
            // If createIndex throws, the next line is skipped and the thread's exception handler
            // resets the flag instead.
            val files = File.listRoots()
            createIndex(files.toList())
            indexing.set(false)
        }
    }

    /**
     * CREATE mode discards the existing index, so the list must include every tree that should
     * stay searchable.
     */
    fun createIndex(folders: List<File>) {
        if (folders.isEmpty()) return
        useIndexPath {
            getIndexWriter(it, IndexWriterConfig.OpenMode.CREATE).use { writer ->
                folders.forEach { f ->
                    createFileIndex(f, writer)
                }
            }
        }
    }

    fun updateIndex(path: Path, byExecute: Boolean) {
        if (indexing.get()) {
            log.info("file indexing, can not append path: {}", path)
            return
        }
        // Skips the index's own directory so Lucene's files are never indexed.
        if (path.startsWith(Configs.absoluteIndexPath)) {
            return
        }
        if (!Files.exists(path)) {
            log.warn("file not exists: {}", path)
            return
        }
        // Rejects any path with a dot-named ancestor; the name of the file itself is checked in
        // updateToDocuments.
        var f = path.toFile().parentFile
        while (f != null) {
            if (isDot(f)) {
                return
            }
            f = f.parentFile
        }
        executeWithLock(executor) {
            useIndexPath {
                // An empty parentPath turns off the parent-prefix checks in updateToDocuments.
                getIndexWriter(it, IndexWriterConfig.OpenMode.APPEND).use { writer -> updateToDocuments(path.toFile(), "", writer, byExecute) }
            }
        }
    }

    fun deleteIndex(path: Path, dir: Boolean) {
        if (indexing.get()) {
            log.info("file indexing, can not delete path: {}", path)
            return
        }
        if (path.startsWith(Configs.absoluteIndexPath)) return
        // A delete runs only once the path is really gone from disk.
        if (Files.exists(path)) return
        executeWithLock(executor) {
            useIndexPath {
                getIndexWriter(it, IndexWriterConfig.OpenMode.APPEND)
                    .use { writer ->
                        log.debug("delete file index: {}", path)
                        val filePath = path.toAbsolutePath().toString()
                        writer.deleteDocuments(Term("path", filePath))
                        // Removes descendants as well. For example, deleting /a/b removes "/a/b"
                        // and "/a/b/x" but not "/a/bc".
                        if (dir) writer.deleteDocuments(WildcardQuery(Term("path", filePath + File.separator + "*")))
                    }
            }
        }
    }

    private fun executeWithLock(pool: ThreadPoolExecutor,  block: () -> Unit) {
        pool.execute {
            luceneLock.withLock {
                block()
            }
        }
    }

    fun getIndexWriter(fsDirectory: FSDirectory, openMode: IndexWriterConfig.OpenMode): IndexWriter {
        val indexWriterConfig = IndexWriterConfig(Configs.analyzer).setOpenMode(openMode)
        return IndexWriter(fsDirectory, indexWriterConfig)
    }

    /**
     * Indexes a directory's direct children first, then recurses only into subdirectories that
     * updateToDocuments accepted, so a rejected directory prunes its whole subtree. The
     * three-character minimum applies to file names only.
     */
    fun createFileIndex(f: File, writer: IndexWriter) {
        if (f.isDirectory.not()) return
        val folders: MutableList<File> = ArrayList()
        val parentPath = f.canonicalPath
        // listFiles returns null when a directory can't be read, and such directories are skipped.
        f.listFiles()?.forEach {
            if (it.isFile && it.name.length >= MIN_LEN) {
                updateToDocuments(it, parentPath, writer, false)
            } else if (it.isDirectory && updateToDocuments(it, parentPath, writer, false)) {
                folders.add(it)
            }
        }
        folders.forEach { createFileIndex(it, writer) }
    }

    // 跳过隐藏文件
    private fun isDot(file: File): Boolean = file.name.startsWith('.')

    fun updateToDocuments(file: File, parentPath: String, writer: IndexWriter, byExecute: Boolean): Boolean {
        try {
            val path = file.canonicalPath
            // The limit is counted on the canonical path, in characters.
            if (path.length > MAX_LEN || isDot(file)) return false
            // Because canonicalPath resolves symlinks, a child that resolves outside its parent
            // fails these checks and is never descended into.
            if (path.length <= parentPath.length) return false
            if (parentPath.isNotEmpty() && !path.startsWith(parentPath)) return false
            if (blackList[Platforms.currPlatform]?.any { path.startsWith(it) } == true) return false
            if (getDisabledDirs().any { path.startsWith(it) }) return false
            val doc = Document()
            doc.add(StringField("path", path, Field.Store.YES))
            doc.add(LongPoint("modify_at", file.lastModified()))
            doc.add(LongPoint("len", file.length()))
            var isApp = false
            // Apps are stored under a display alias instead of their file name.
            val alias: String = if (isMacApp(file.name)) {
                isApp = true
                parseMacAppName(file)
            } else if (isWinApp(file.name)) {
                // An .exe or .lnk counts as an app only when an icon can be extracted from it.
                if (WinExeIconExtractor.getOrExtract(file.canonicalPath, 128, 128, false) != null) {
                    isApp = true
                    file.name.removeSuffix(".exe").removeSuffix(".lnk")
                } else ""
            } else ""
            val ext = FileUtil.extName(file) ?: ""
            // The category bit dominates the key: app 16, text 32, image 64, directory 128,
            // anything else 256. Path length then breaks ties within a category.
            var sort = if (isApp) 0b10000L
            else if (ext.isNotEmpty() && FileLogos.isText(file, ext)) 0b100000L
            else if (FileLogos.img.contains(ext)) 0b1000000L
            else if (file.isDirectory) 0b10000000L
            else 0b100000000L
            sort += baseSort + file.absolutePath.length
            if (byExecute) sort -= System.currentTimeMillis()
            doc.add(NumericDocValuesField("sort", sort))
            // Names are stored lowercased, as exact-match StringFields.
            doc.add(StringField("name", alias.ifEmpty { file.name }.lowercase(), Field.Store.YES))
            // Kind and timestamps are added only when the file can still be seen at indexing time.
            if (file.exists()) {
                val attr = Files.readAttributes(file.toPath(), BasicFileAttributes::class.java)
                doc.add(StringField(
                    "kind",
                    if (isApp) "app"
                    else if (file.isDirectory) "dir"
                    else if (attr.isSymbolicLink) "link"
                    else "file",
                    Field.Store.NO
                ))
                doc.add(LongPoint("create_at", attr.creationTime().toMillis()))
                doc.add(LongPoint("access_at", attr.lastAccessTime().toMillis()))
            }

            if (DevProps.isDev) {
                log.debug("index file: {}", path)
            }
            // updateDocument replaces any document with the same path, so indexing a path again
            // never creates duplicates.
            writer.updateDocument(Term("path", path), doc)
            return true
        } catch (e: Exception) {
            log.error("index file error", e)
        }
        return false
    }
}
