/*
 * Turns a launcher query into file results, either by listing a folder on disk or by searching an
 * index. queryArgAction checks its cases in a fixed order: a dropped file, forbidden characters,
 * "~" expansion, an absolute path without "*", an index build in progress, the word "reindex", and
 * finally an index search. Every file result is built by mapTo, and opening one feeds the file
 * back to Indexes.updateIndex. The constructor starts an index build when the index path is
 * missing, starts watching, and runs a warm-up search once the app has started.
 */
package top.myrest.myflow.file.searcher

import androidx.compose.runtime.Composable

import cn.hutool.core.io.FileUtil

import java.io.File
import java.util.concurrent.locks.ReentrantLock

import org.slf4j.LoggerFactory

import top.myrest.myflow.AppInfo
import top.myrest.myflow.action.ActionParam
import top.myrest.myflow.action.ActionRequireArgHandler
import top.myrest.myflow.action.ActionResult
import top.myrest.myflow.action.ActionResultTitle
import top.myrest.myflow.action.highlight
import top.myrest.myflow.action.plain
import top.myrest.myflow.action.separateByBundledLanguage
import top.myrest.myflow.action.singleCallback
import top.myrest.myflow.component.FuncPageScope
import top.myrest.myflow.component.SettingsContent
import top.myrest.myflow.enumeration.ActionArgMode
import top.myrest.myflow.enumeration.ActionArgType
import top.myrest.myflow.enumeration.ActionMethod
import top.myrest.myflow.event.AppStartedEvent
import top.myrest.myflow.event.EventBus
import top.myrest.myflow.file.Configs
import top.myrest.myflow.file.parseAppIcon
import top.myrest.myflow.file.parseAppName
import top.myrest.myflow.util.SearchingSyntax

class SearchFileActionHandler : ActionRequireArgHandler() {
    private val log = LoggerFactory.getLogger(SearchFileActionHandler::class.java)

    /**
     * A keyword containing any of these characters gets an empty result list.
     */
    private val invalidChars = "\"<>|".toSet()

    init {
        if (!Configs.indexPath.toFile().exists()) Indexes.initIndexAsync()
        Watches.startWatchIfEnabled()
        // warm up the searcher once the app has started
        EventBus.addSimpleListener(AppStartedEvent::class.java) {
            // The "*" search is limited to 10 hits, and its mapped results are thrown away, since
            // only the first run matters.
            Searches.searchFile("*", emptyList(), 10)
                .second
                .map { mapWithScoreComputing(it, "*") }
        }
    }

    override val argRequireMode = ActionArgMode.REQUIRE_NOT_EMPTY to listOf(ActionArgType.STRING, ActionArgType.FILE)

    override fun queryArgAction(param: ActionParam): List<ActionResult> {
        var keyword = param.args.first().let {
            // The return inside apply leaves queryArgAction itself, so a FILE argument skips all
            // the keyword checks below.
            it.value.apply { if (it.type.isFile() && this is File) return listFileResults(this) }
            it.strValue
        }
        if (keyword.any { it in invalidChars }) return listOf()
        // For example, "~/docs" becomes the canonical absolute path, so the next check can list it
        // straight from disk.
        if (keyword.startsWith("~")) keyword = FileUtil.file(keyword).canonicalPath
        if (!keyword.contains("*") && FileUtil.isAbsolutePath(keyword)) return listFileResults(File(keyword))
        // This check comes before "reindex", so typing reindex during a build only shows the
        // try-later result.
        if (Indexes.indexing.get()) return tryLater()
        if (keyword == "reindex") return reindex()

        // Any arguments after the first are passed as plain strings, and the returned name is the
        // text used for highlighting.
        val (name, results) = Searches.searchFile(
            keyword,
            param.args.drop(1).map { it.strValue },
            param.sizeLimit
        )
        return results
            .map { mapWithScoreComputing(it, name) }
    }

    override val customizeSettingContent: SettingsContent
        get() = object : SettingsContent {
            override val settingsContent: @Composable (FuncPageScope.(String) -> Unit)
                get() = { key -> SearchFileSettingsContent(this, key) }
        }

    // ========== indexing =============
    private fun tryLater() = listOf(
        ActionResult(
            actionId = "",
            score = 0,
            title = listOf(
                AppInfo.currLanguageBundle.shared.file.plain,
                separateByBundledLanguage,
                AppInfo.currLanguageBundle.shared.indexing.plain
            ),
            logo = "logos/find_file.png",
            subtitle = AppInfo.currLanguageBundle.shared.tryLater
        )
    )
    /**
     * The callback closes the searcher before starting the rebuild.
     */
    private fun reindex() = listOf(
        ActionResult(
            actionId = "file.reindex",
            logo = "logos/find_file.png",
            score = 100,
            title = listOf(
                AppInfo.currLanguageBundle.shared.file.plain,
                separateByBundledLanguage,
                AppInfo.currLanguageBundle.shared.reindex.highlight
            ),
            callbacks = singleCallback{
                Searches.closeSearcher()
                Indexes.initIndexAsync()
            }
        )
    )

    // ========== dir list ============
    private fun listFileResults(file: File): List<ActionResult> {
        // An existing path gets score 100, and a directory also lists its children at 80. A
        // missing path lists the entries of its parent whose names start with the typed name.
        return buildList {
            if (file.exists()) {
                val name = file.name
                add(mapTo(file, 100, title = listOf(name.highlight)))
                if (file.isDirectory) addAll(listResultsWithFilter(file, ""))
            } else {
                if (file.parentFile != null) addAll(listResultsWithFilter(file.parentFile, file.name))
            }
        }
    }

    private fun listResultsWithFilter(folder: File, filter: String): List<ActionResult> {
        // listFiles returns null for a non-directory or a read failure, so that case also ends in
        // an empty list.
        val list = folder.listFiles()?.toList()
        return if (list.isNullOrEmpty()) listOf()
        else list
            .let { entries ->
                if (filter.isEmpty()) entries
                else entries.filter { it.name.startsWith(filter, true) }
            }
            .sortedWith { o1, o2 -> o2.lastModified().compareTo(o1.lastModified()) }
            .map { file ->
                mapTo(file, 80, title = listOf(
                    filter.highlight,
                    file.name.substring(filter.length).plain
                ))
            }
    }

    // ========== search ============
    private fun mapWithScoreComputing(file: File, keyword: String): ActionResult {
        // Index hits always score 90, between direct listings at 100 and folder entries at 80.
        return SearchingSyntax.highlightTitle(keyword, parseAppName(file))
            .let { mapTo(file, 90, it.titles) }
    }
    private fun mapTo(file: File, score: Int, title: List<ActionResultTitle>)
        = ActionResult(
            actionId = "file:${file.absolutePath}",
            score = score,
            logo = parseAppIcon(file),
            title = title,
            subtitle = file.absolutePath,
            result = FolderSuggestionResult(file, title.joinToString("") { it.value }),
            callbacks = singleCallback(result = file, actionMethod = ActionMethod.OPEN_FILE) {
                // Opening a result sends that file to the index with the flag true.
                if (it is File) Indexes.updateIndex(it.toPath(), true)
            }
        )
}

/**
 * The fair flag makes waiting threads acquire the lock in arrival order.
 */
internal val luceneLock = ReentrantLock(true)
