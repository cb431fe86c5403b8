/*
 * Builds the plugin store settings page: a searchable, paged list of store plugins with install
 * buttons on one side and the chosen plugin's name and changelog on the other, plus a standalone
 * viewer for a plugin specification's links and description. Searches and installs run on
 * AsyncTasks background tasks and share previousSearchAt, so store requests stay about a second
 * apart. keywordRef and pageRef hold the current query; they are reset when the list is first
 * remembered and when the keyword changes, and the list's nextPage advances the page. updatingList
 * holds the store ids of installs in progress, and removing an id cancels that install at its next
 * check. Searches and installs both return at once unless UserInfos reports the user as activated.
 */
package top.myrest.myflow.plugin.store

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import cn.hutool.core.io.resource.ResourceUtil
import cn.hutool.core.swing.DesktopUtil
import top.myrest.myflow.AppInfo
import top.myrest.myflow.component.MyMarkdownText
import top.myrest.myflow.component.MyTextLink
import top.myrest.myflow.enumeration.LanguageType
import top.myrest.myflow.plugin.PluginSpecification
import top.myrest.myflow.plugin.Plugins
import top.myrest.myflow.util.HttpRequests
import top.myrest.myflow.util.addPrefixIfNot
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.onClick
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import cn.hutool.core.thread.ThreadUtil
import cn.hutool.core.util.ZipUtil
import cn.hutool.http.HttpUtil
import java.io.File
import java.util.Collections
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantLock
import kotlin.math.max
import top.myrest.myflow.account.UserInfos
import top.myrest.myflow.baseimpl.setting.ShouldReRenderSettingMenuEvent
import top.myrest.myflow.component.FuncPageScope
import top.myrest.myflow.component.MyHoverable
import top.myrest.myflow.component.MyVerticalListViewer
import top.myrest.myflow.component.SettingScrollable
import top.myrest.myflow.component.SettingTextField
import top.myrest.myflow.component.SettingVerticalDivider
import top.myrest.myflow.component.SettingsContent
import top.myrest.myflow.event.EventBus
import top.myrest.myflow.plugin.PluginLoader
import top.myrest.myflow.util.AsyncTasks
import top.myrest.myflow.util.DateFormats
import top.myrest.myflow.util.Jackson
import top.myrest.myflow.util.Platforms

/**
 * Shows three centred links (name, owner and version) and then the description as selectable
 * markdown; the name links to the plugin homepage, or to its store page when the homepage is
 * blank.
 */
@Composable
fun PluginInfoViewer(
    specification: PluginSpecification,
    descriptionContent: String?,
    descriptionLanguage: LanguageType?,
) {
    Column(
        Modifier.fillMaxWidth().padding(top = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        MyTextLink(
            text = specification.pluginName,
            url = specification.homepage.ifBlank { "${HttpRequests.host}/store/plugin?id=${specification.id}" },
            fontSize = MaterialTheme.typography.h4.fontSize,
            fontWeight = FontWeight.Bold,
        )
        MyTextLink(
            text = "@${specification.owner?.name ?: AppInfo.currLanguageBundle.shared.unnamed}",
            url = specification.owner?.homepage ?: "",
            color = MaterialTheme.colors.onSecondary,
            decoration = TextDecoration.None,
            fontSize = MaterialTheme.typography.h6.fontSize,
        )
        // The literal "${appVersion}" is swapped for the running app's version, and the result
        // gets a "v" prefix, so "1.2" shows as "v1.2".
        MyTextLink(
            text = (if (specification.version == "\${appVersion}") AppInfo.versionProps.version else specification.version)
                .addPrefixIfNot("v", true),
            url = when (specification.id) {
                "top.myrest.myflow.builtin" -> ""
                else -> "${HttpRequests.host}/store/plugin?id=${specification.id}&content=changelog"
            },
            color = MaterialTheme.colors.onPrimary.copy(alpha = 0.3f),
            decoration = TextDecoration.None,
            fontSize = MaterialTheme.typography.subtitle1.fontSize,
        )
    }
    var finalDescriptionLanguage = descriptionLanguage
    var finalDescriptionContent = descriptionContent
    // the builtin plugin falls back to its bundled description in the current UI language
    if (specification.id == "top.myrest.myflow.builtin" &&
        descriptionLanguage == null &&
        descriptionContent == null
    ) {
        // A Chinese UI picks ZH_CN, which reads builtin/description_zh_cn.md; any other language
        // reads builtin/description_en_us.md.
        finalDescriptionLanguage = when (AppInfo.runtimeProps.language.isChinese()) {
            true -> LanguageType.ZH_CN
            else -> LanguageType.EN_US
        }
        finalDescriptionContent = ResourceUtil.readUtf8Str(
            "builtin/description_${finalDescriptionLanguage.name.lowercase()}.md"
        )
    }
    // If the language or the content is still null, no description is rendered at all.
    if (finalDescriptionLanguage != null && finalDescriptionContent != null) {
        // Looks for a translator from the description's language to the UI language; with no
        // translator, or a null translation, the original text is shown.
        val simpleTranslator = Plugins.getFirstAvailableTranslator(
            finalDescriptionLanguage, AppInfo.runtimeProps.language
        )
        val translated = simpleTranslator?.translate(finalDescriptionContent) ?: finalDescriptionContent
        SelectionContainer {
            MyMarkdownText(
                modifier = Modifier.fillMaxSize().padding(4.dp),
                value = translated,
                onUrlClick = { DesktopUtil.browse(it) },
            )
        }
    }
}

class PluginStore: SettingsContent {

    /**
     * Time in milliseconds of the last store request, whether a search or a download-url lookup;
     * starting at 0 means the first request adds no spacing delay of its own.
     */
    private val previousSearchAt = AtomicLong(0)
    internal val keywordRef = AtomicReference("")
    internal val pageRef = AtomicInteger(0)

    /**
     * Lets only one search run at a time; a search that cannot get it within 100 ms is skipped.
     */
    private val searchLock = ReentrantLock()
    /**
     * Serializes download-url requests so concurrent installs take turns spacing their calls.
     */
    private val downloadLock = Any()

    /**
     * Store ids of plugins being installed, synchronized because the UI thread and background
     * tasks both change it.
     */
    private val updatingList = Collections.synchronizedList(mutableListOf<Long>())

    override val settingsContent: @Composable FuncPageScope.(String) -> Unit
        get() = {
            UserInfos.requestInfo(null)
            Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // The list takes 56% of the width; the selected entry drives the description pane
                // beside it.
                var selectedPlugin by remember { mutableStateOf<PluginInfo?>(null) }
                Column(
                    Modifier.fillMaxHeight().fillMaxWidth(0.56f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Because this runs inside remember, the reset and the first search happen
                    // once, not on every recomposition; results arrive later into the state list.
                    val pluginList = remember {
                        mutableStateListOf<PluginInfo>().also {
                            keywordRef.set("")
                            pageRef.set(0)
                            searchPlugins(it)
                        }
                    }
                    // Each keyword change resets the page to 0, so the resulting search replaces
                    // the list instead of appending to it.
                    SettingTextField(keywordRef.get(), AppInfo.currLanguageBundle.shared.let { it.search + AppInfo.currLanguageBundle.wordSep + it.plugins }, Modifier.fillMaxWidth().padding(top = 10.dp), delay = 10) {
                        keywordRef.set(it)
                        pageRef.set(0)
                        searchPlugins(pluginList)
                    }
                    // The selection lambda is remembered so the same instance is passed on every
                    // recomposition.
                    PluginListViewer(pluginList, remember { { pluginInfo: PluginInfo -> selectedPlugin = pluginInfo } })
                }
                SettingVerticalDivider()
                PluginDescriptionViewer(selectedPlugin)
            }
        }

    @Composable
    private fun PluginListViewer(pluginList: SnapshotStateList<PluginInfo>, updateSelected: (PluginInfo) -> Unit) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // nextPage bumps the page before searching, so that search sees a page of at least 1
            // and appends its results.
            MyVerticalListViewer(
                "",
                items = pluginList,
                nextPage = {
                    pageRef.incrementAndGet()
                    searchPlugins(pluginList)
                },
                emptyViewer = {},
                content = { _, plugin ->
                    Row(
                        Modifier.fillMaxWidth().onClick { updateSelected(plugin) },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(plugin.name, Modifier.weight(1f))
                        PluginOperation(plugin, true)
                    }
                }
            )
        }
    }

    @Composable
    internal fun PluginOperation(plugin: PluginInfo, display: Boolean) {
        if (display || updatingList.contains(plugin.id)) {
            var updating by remember { mutableStateOf(false) }
            if (updating) {
                // clicking the spinner cancels the pending install
                CircularProgressIndicator(Modifier.height(18.dp).width(18.dp).onClick {
                    // Removing the id makes the background task skip its remaining steps at the
                    // next check, and it still reports updating as false at its end.
                    updatingList.remove(plugin.id)
                }, color = MaterialTheme.colors.onSecondary, strokeWidth = 2.dp)
            } else {
                // The button is labelled with the latest version, and clicking it starts an
                // install of that version.
                MyHoverable(modifier = Modifier.height(26.dp).width(66.dp).background(MaterialTheme.colors.secondary), hoverColor = MaterialTheme.colors.secondaryVariant, contentAlignment = Alignment.Center) { _ ->
                    Text(
                        plugin.latestVersion,
                        Modifier.onClick { installOrUpdate(plugin) { updating = it } },
                        color = MaterialTheme.colors.onSecondary,
                    )
                }
            }
        }
    }

    /**
     * Marks the plugin as updating, then on a background task downloads the store zip and unzips
     * it into the plugin folder, unless that folder already exists. Every step first checks that
     * the id is still in updatingList. The callback gets true at the start and false at the end,
     * including after a cancel, but is never called when the user is not activated.
     */
    internal fun installOrUpdate(info: PluginInfo, update: (Boolean) -> Unit) {
        if (!UserInfos.isActivated()) {
            return
        }
        update(true)
        updatingList.add(info.id)
        AsyncTasks.execute {
            if (updatingList.contains(info.id)) {
                // The target is a folder named by pluginId and version, for example "foo.1.2"
                // inside PluginLoader.pluginDir.
                val pluginFile = File(PluginLoader.pluginDir, info.pluginId + '.' + info.latestVersion)
                if (!pluginFile.exists()) {
                    var zipDownloadUrl = ""
                    synchronized(downloadLock) {
                        // keep at least one second between store requests
                        var delay = previousSearchAt.get() + DateFormats.SECOND - System.currentTimeMillis()
                        // Sleeping in 10 ms steps lets a cancel end the wait early.
                        while (delay > 0 && updatingList.contains(info.id)) {
                            ThreadUtil.sleep(10)
                            delay -= 10
                        }
                        if (updatingList.contains(info.id)) {
                            // A null response or a null value leaves the url blank, so nothing is
                            // downloaded.
                            zipDownloadUrl = HttpRequests.get<HttpRequests.ValueVo>("/plugin/download", mapOf("id" to info.id, "key" to info.zipKey))?.value ?: ""
                            // The timestamp moves only when a request was actually sent.
                            previousSearchAt.set(System.currentTimeMillis())
                        }
                    }
                    if (zipDownloadUrl.isNotBlank() && updatingList.contains(info.id)) {
                        val pluginZip = HttpUtil.downloadFileFromUrl(zipDownloadUrl, AppInfo.tempDir)
                        if (pluginZip?.exists() == true && updatingList.contains(info.id)) {
                            ZipUtil.unzip(pluginZip, pluginFile)
                            // Plugins are reloaded only when none with this pluginId is known yet;
                            // an existing plugin's new folder is not loaded here.
                            if (Plugins.getInfo(info.pluginId) == null) {
                                PluginLoader.loadPlugins()
                            }
                        }
                    }
                }
                // The id is removed even when the download was skipped or failed; the settings
                // menu is asked to re-render only once the last running install finishes.
                updatingList.remove(info.id)
                if (updatingList.isEmpty()) {
                    EventBus.emit(ShouldReRenderSettingMenuEvent())
                }
            }
            update(false)
        }
    }

    @Composable
    private fun PluginDescriptionViewer(selectedPlugin: PluginInfo?) {
        SettingScrollable(Modifier.fillMaxSize()) {
            if (selectedPlugin != null) {
                Text(selectedPlugin.name)
                Text(selectedPlugin.changelog)
            }
        }
    }

    /**
     * Fetches one page of 10 plugins for the current platform and keyword. The keyword and page
     * are read after the wait, so rapid typing sends only the latest values.
     */
    internal fun searchPlugins(pluginList: SnapshotStateList<PluginInfo>) {
        if (!UserInfos.isActivated()) {
            return
        }
        AsyncTasks.execute {
            if (searchLock.tryLock(100, TimeUnit.MILLISECONDS)) {
                try {
                    // wait at least 500 ms and one second since the previous request
                    var delay = max(500, previousSearchAt.get() + DateFormats.SECOND - System.currentTimeMillis())
                    while (delay > 0) {
                        ThreadUtil.sleep(10)
                        delay -= 10
                    }
                    val page = pageRef.get()
                    HttpRequests.get<HttpRequests.Page<PluginInfo>>("/plugin/search", mapOf(
                        "keyword" to keywordRef.get(),
                        "platform" to Platforms.currPlatform,
                        "page" to page,
                        "size" to 10
                    )).let {
                        // The timestamp is set even when the response is null, which leaves the
                        // list untouched.
                        previousSearchAt.set(System.currentTimeMillis())
                        if (it != null) {
                            // Page 0 replaces the list, and later pages append to it.
                            if (page < 1) {
                                pluginList.clear()
                            }
                            pluginList.addAll(it.content)
                        }
                    }
                } finally {
                    // Releasing the lock in finally keeps later searches possible even if the
                    // request throws.
                    searchLock.unlock()
                }
            }
        }
    }

    data class PluginDescriptionVo(
        val type: LanguageType,
        val content: String,
    )

    /**
     * A store entry from search results: id is the store's numeric id, used for downloads and
     * updatingList, while pluginId names the install folder and is the key for Plugins lookups.
     */
    data class PluginInfo(
        val id: Long,
        val userId: Long,
        val pluginId: String,
        val ownerName: String,
        val ownerEmail: String,
        val ownerHomepage: String,
        val name: String,
        val names: Map<LanguageType, String>,
        val homepage: String,
        val keywords: Set<String>,
        val logoKey: String,
        val categories: List<String>,
        val platforms: List<String>,
        val score: Int,
        val latestVersion: String,
        val compatibleSinceBuild: Int,
        val compatibleUntilBuild: Int,
        val changelog: String,
        val zipKey: String,
        val uploadedAt: Long,
        val downloadCount: Int,
        val readableRating: String,
    ) {
        /**
         * Returns the name for the given language, or the default name when that language has
         * none.
         */
        fun getPluginName(languageType: LanguageType): String {
            return names[languageType] ?: name
        }
    }

}
