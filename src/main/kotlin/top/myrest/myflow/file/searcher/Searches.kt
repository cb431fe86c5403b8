/*
 * Answers file searches from a Lucene index on disk. searchFile expands a leading tilde and holds
 * luceneLock for the whole search. The query has a wildcard clause on the last name segment of the
 * keyword, a path regex built from the other segments, and filters for kind, time and size
 * arguments. The searcher and its directory are opened lazily, kept in the two fields, refreshed
 * when the index has changed, and closed under the same lock on app exit. Hits are sorted by their
 * "sort" value and then by score, and hits whose file no longer exists are dropped from the index
 * rather than returned.
 */
package top.myrest.myflow.file.searcher

import cn.hutool.core.io.FileUtil
import cn.hutool.core.io.unit.DataSizeUtil
import java.io.File
import kotlin.concurrent.withLock
import org.apache.lucene.document.LongPoint
import org.apache.lucene.index.DirectoryReader
import org.apache.lucene.index.Term
import org.apache.lucene.search.BooleanClause.Occur.FILTER
import org.apache.lucene.search.BooleanClause.Occur.MUST
import org.apache.lucene.search.BooleanQuery
import org.apache.lucene.search.IndexSearcher
import org.apache.lucene.search.RegexpQuery
import org.apache.lucene.search.ScoreDoc
import org.apache.lucene.search.Sort
import org.apache.lucene.search.SortField
import org.apache.lucene.search.SortedNumericSortField
import org.apache.lucene.search.TermQuery
import org.apache.lucene.search.WildcardQuery
import org.apache.lucene.store.FSDirectory
import org.slf4j.LoggerFactory
import top.myrest.myflow.event.AppBeforeExitEvent
import top.myrest.myflow.event.EventBus
import top.myrest.myflow.file.Configs
import top.myrest.myflow.file.hasRoot
import top.myrest.myflow.util.Platforms
import top.myrest.myflow.util.SearchingSyntax

/**
 * 文件搜索器，负责索引文件搜索
 */
internal object Searches {

    /** 日志器 */
    private val log = LoggerFactory.getLogger(Searches::class.java)

    /** 索引目录 */
    private var indexDir: FSDirectory? = null

    /** 索引搜索器 */
    private var indexSearcher: IndexSearcher? = null

    /** 文件类型列表 */
    private val kinds = listOf("app", "dir", "link", "file")

    /** 单位字节最大值 */
    private const val MAX_SIZE = 100L * 1024 * 1024 * 1024

    /** 文件分隔字符正则 */
    private val fileSepReg = if (File.separatorChar == '\\') "\\\\" else "/"

    /** 任意字符 */
    private val anyStringPattern = "[^${fileSepReg}]"

    /** 任意层路径 */
    private val multiHierarchyPattern = "($anyStringPattern+${fileSepReg})*"

    /**
     * Registered once, when the object is first used, so the index reader and directory are
     * released before the app exits.
     */
    init {
        // 监听应用即将退出事件
        EventBus.addSimpleListener<AppBeforeExitEvent> { closeSearcher() }
    }

    /**
     * 搜索文件
     *
     * @param keyword 搜索关键字
     * @param args 搜索参数
     * @param count 返回文件数
     */
    fun searchFile(keyword: String, args: List<String>, count: Int): Pair<String, List<File>> {
        luceneLock.withLock {
            // For example, "~/docs" becomes the user home path followed by "/docs"; the rest of
            // the keyword is kept as it is.
            val realKeyword = if (keyword.startsWith('~')) {
                FileUtil.getUserHomePath() + keyword.substring(1)
            } else keyword
            return searchFile0(realKeyword, args, count)
        }
    }

    /**
     * 核心搜索方法
     *
     * @param keyword 搜索关键字
     * @param args 搜索参数
     * @param count 返回文件数
     */
    private fun searchFile0(keyword: String, args: List<String>, count: Int): Pair<String, List<File>> {
        // An empty keyword gives an empty result without opening the index.
        if (keyword.isEmpty()) return keyword to emptyList()

        // 获取索引搜索器
        val searcher = getIndexSearcher() ?: return keyword to emptyList()

        // 构建查询条件
        val queryBuilder = BooleanQuery.Builder()

        // 添加关键字搜索，同时获取模糊化后的文件名部分
        val fuzzyKeyword = addKeywordQuery(queryBuilder, keyword.lowercase(), true)

        // 添加各条件搜索
        for (arg in args) {
            // Each recognised argument adds one clause; the time prefixes are three characters
            // long and "len:" is four, which matches the substring offsets used further down.
            if (arg in kinds) {
                queryBuilder.add(TermQuery(Term("kind", arg)), FILTER)
            } else if (arg.startsWith("ct:")) {
                addTimeRangeQuery(queryBuilder, "create_at", arg)
            } else if (arg.startsWith("mt:")) {
                addTimeRangeQuery(queryBuilder, "modify_at", arg)
            } else if (arg.startsWith("at:")) {
                addTimeRangeQuery(queryBuilder, "access_at", arg)
            } else if (arg.startsWith("len:")) {
                addSizeRangeQuery(queryBuilder, arg)
            } else {
                // 解析不成功，直接返回空
                return keyword to emptyList()
            }
        }

        // 构建最终查询
        val query = queryBuilder.build()

        // A single unrecognised argument discards the whole query, so a typo never widens the
        // search.
        log.info("querying file source args: {}, {}", keyword, args)
        // 获取搜索结果
        val sort = Sort(SortedNumericSortField("sort", SortField.Type.LONG), SortField("name", SortField.Type.SCORE))
        // Ascending by the numeric "sort" field, with ties broken by relevance score; at most
        // count documents come back.
        val docs = searcher.search(query, count, sort)
        log.info("queried file via parsed condition: {}", query.toString())

        // The first element is the fuzzed last segment, not the whole keyword.
        return fuzzyKeyword to packResult(searcher, docs.scoreDocs)
    }

    /**
     * 关闭索搜索资源
     */
    internal fun closeSearcher() = luceneLock.withLock {
        // The reader is reached through the searcher, so it is closed before the directory it
        // reads from.
        indexSearcher?.indexReader?.close()
        indexDir?.close()
        indexSearcher = null
        log.info("close file searching resource")
    }

    /**
     * 获取索引搜索器，如果不可用，返回null
     */
    private fun getIndexSearcher(): IndexSearcher? {
        // While indexing runs, or before any index exists, null is returned and the caller shows
        // no results; a missing index also starts an asynchronous build.
        if (Indexes.indexing.get()) {
            log.warn("file indexing, searching is not available now")
            return null
        }
        if (!Configs.indexPath.toFile().exists()) {
            Indexes.initIndexAsync()
            return null
        }
        // Index writes made since the searcher opened (watching, executions, a rebuild) are taken in first.
        indexSearcher?.let { s -> DirectoryReader.openIfChanged(s.indexReader as DirectoryReader)?.let { s.indexReader.close(); indexSearcher = IndexSearcher(it) } }
        // 如果有效，则直接返回
        if (indexSearcher != null) return indexSearcher
        // Reached only when no searcher is cached, for example on first use or after
        // closeSearcher.
        var reader: DirectoryReader? = null
        try {
            // 打开索引目录并创建搜索器
            indexDir?.close()
            indexDir = FSDirectory.open(Configs.indexPath)
            reader = DirectoryReader.open(indexDir)
            indexSearcher = IndexSearcher(reader)
        } catch (e: Exception) {
            // On failure the cached searcher is still null, so this call returns null, and the
            // deleted index is rebuilt in the background for later searches.
            log.warn("create index searcher error", e)
            reader?.close()
            indexDir?.close()
            // 索引库可能出现异常，需要删除文件重新创建索引
            FileUtil.del(Configs.indexPath)
            Indexes.initIndexAsync()
        }
        return indexSearcher
    }

    /**
     * 添加搜索关键字
     */
    private fun addKeywordQuery(builder: BooleanQuery.Builder, keyword: String, fuzzyEnd: Boolean): String {
        // Trace for "a/b/": the parts are "a", "b" and "". The trailing empty part sets matchDir,
        // "b" is fuzzed into the name clause, and i stops at 0, so "a" still goes to the path
        // regex.
        val names = keyword.split('/', '\\').toMutableList()
        var matchDir = false
        var name = ""
        var i = names.size - 1
        while (i >= 0) {
            name = names[i--]
            // Only the first empty part from the end counts as the trailing separator; further
            // empty parts from doubled separators are skipped.
            if (name.isEmpty() && !matchDir) {
                matchDir = true
                continue
            }
            if (name.isEmpty()) continue
            name = SearchingSyntax.fuzzyKeyword(name, true, fuzzyEnd)
            // After the post-decrement, i + 1 is the index of the part just read, so the regex
            // sees the fuzzed form of the name.
            names[i + 1] = name
            builder.add(WildcardQuery(Term("name", name)), MUST)
            break
        }
        if (matchDir) {
            builder.add(TermQuery(Term("kind", "dir")), FILTER)
        }
        // With a single segment such as "abc", i ends at -1 and no path regex is added.
        if (i < 0) return name
        addRegexQuery(builder, keyword, names)
        return name
    }

    /**
     * 添加正则表达式搜索
     */
    private fun addRegexQuery(builder: BooleanQuery.Builder, keyword: String, names: MutableList<String>) {
        val dirs = mutableListOf<String>()
        names.forEach {
            val pattern = parseRegex(it)
            if (pattern.isEmpty()) return@forEach
            // A keyword without a root may match at any depth, so the regex is prefixed with the
            // any-depth pattern unless the first part already is that pattern.
            if (dirs.isEmpty() && !keyword.hasRoot) {
                if (pattern != multiHierarchyPattern) {
                    dirs += multiHierarchyPattern
                }
            }
            dirs += pattern
        }
        if (dirs.isEmpty()) return
        val regex = StringBuilder(dirs[0])
        var i = 1
        while (i < dirs.size) {
            // The any-depth pattern already ends with a separator, so none is added after it.
            if (dirs[i - 1] != multiHierarchyPattern) {
                regex.append(fileSepReg)
            }
            regex.append(dirs[i++])
        }
        // Example on a Unix-like system with the parts "a" and "x" and no root: the parts become
        // the any-depth pattern, then "a", then "x". The result is "/", the any-depth pattern,
        // "a/x".
        if (Platforms.currPlatform.isUnixLike()) {
            regex.insert(0, "/")
        }
        builder.add(RegexpQuery(Term("path", regex.toString()), 0, 0x100, 200), MUST)
    }

    /**
     * 文件名称模糊搜索解析
     */
    private fun parseRegex(name: String): String {
        if (name.isEmpty()) return ""
        val pattern = StringBuilder()
        var starCnt = 0
        (name + '\n').forEach {
            if (it == '*') {
                starCnt++
                return@forEach
            }
            // Two or more stars in a row match any number of directory levels, while one star
            // matches characters within a single segment. For example, "a*b" becomes "a", then
            // "[^/]*", then "b" on Unix.
            if (starCnt > 1) {
                pattern.append(multiHierarchyPattern)
            } else if (starCnt > 0) {
                pattern.append("$anyStringPattern*")
            }
            // A question mark matches exactly one character other than the separator.
            if (it == '?') {
                pattern.append(anyStringPattern)
            }
            starCnt = 0
            if (it != '\n' && it != '?') {
                // Other characters match themselves, so regex syntax such as "." or "(" is escaped.
                if (!it.isLetterOrDigit()) pattern.append('\\')
                pattern.append(it)
            }
        }
        return pattern.toString()
    }

    /**
     * 添加大小范围搜索
     */
    private fun addSizeRangeQuery(builder: BooleanQuery.Builder, arg: String) {
        // The size text is lowercased after the "len:" prefix before it is parsed.
        val range = arg.substring(4).lowercase()
        addLongRangeQuery(builder, "len", range, LongRangeType.DATA_SIZE)
    }

    /**
     * 添加时间范围查询
     */
    private fun addTimeRangeQuery(builder: BooleanQuery.Builder, field: String, arg: String) {
        val range = arg.substring(3)
        addLongRangeQuery(builder, field, range, LongRangeType.DATETIME)
    }

    /**
     * 添加long范围查询
     */
    private fun addLongRangeQuery(builder: BooleanQuery.Builder, field: String, arg: String, type: LongRangeType) {
        // Size ranges are parsed with MAX_SIZE, which is 100 GiB in bytes, as their upper limit;
        // bounds that start with a digit, or are empty, are parsed as data sizes.
        val range = when (type) {
            LongRangeType.DATETIME -> SearchingSyntax.parseDateRange(arg)
            LongRangeType.DATA_SIZE -> SearchingSyntax.parseLongRange(
                arg,
                MAX_SIZE,
                { it.isEmpty() || it[0].isDigit() },
                { DataSizeUtil.parse(it) },
                { DataSizeUtil.parse(it) })
        }
        // An argument that cannot be parsed adds no clause, so it is ignored and does not empty
        // the result.
        if (range != null) {
            builder.add(LongPoint.newRangeQuery(field, range.first, range.second), FILTER)
        }
    }

    /**
     * 处理返回结果，并返回文件对象列表
     */
    private fun packResult(searcher: IndexSearcher, docs: Array<ScoreDoc>): List<File> {
        // The returned list can be shorter than count, because hits for missing files are left
        // out.
        if (docs.isEmpty()) return emptyList()
        val arr = mutableListOf<File>()
        val fields = searcher.storedFields()
        docs.forEach {
            val doc = fields.document(it.doc)
            // Entries whose file is gone are removed from the index; any kind other than "file" is
            // removed as a directory.
            val file = File(doc.get("path"))
            if (file.exists()) {
                arr.add(file.canonicalFile)
            } else {
                Indexes.deleteIndex(file.toPath(), doc.get("kind") != "file")
            }
        }
        return arr
    }

    /**
     * long范围类型
     */
    private enum class LongRangeType {
        /** 日期时间范围 */
        DATETIME,

        /** 文件大小范围 */
        DATA_SIZE,
    }

}
