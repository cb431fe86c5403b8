/*
 * Compose settings page for one installed plugin. PluginStateSetting draws a row of controls
 * (update, run or stop, enable or disable, uninstall, review) chosen from a remembered
 * PluginState. PluginActionSetting lists the plugin's actions by group; each row is built from
 * PluginActionStateSetting and PluginActionKeywordSetting inside a hover area whose tooltip comes
 * from getActionTooltip. User choices are written into AppInfo.runtimeProps (disabled handlers,
 * user keywords) and mirrored in the Plugins or Actions registry in the same handler. Most private
 * functions at the end wrap a single helper object built from the plugin info or state.
 */
package top.myrest.myflow.plugin

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.onClick
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteForever
import androidx.compose.material.icons.outlined.Extension
import androidx.compose.material.icons.outlined.ExtensionOff
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material.icons.outlined.PlayCircle
import androidx.compose.material.icons.outlined.StarHalf
import androidx.compose.material.icons.outlined.StopCircle
import androidx.compose.material.icons.outlined.Update
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import top.myrest.myflow.AppInfo
import top.myrest.myflow.account.UserInfos
import top.myrest.myflow.action.ActionFocusedKeywordHandler
import top.myrest.myflow.action.Actions
import top.myrest.myflow.component.MyHoverable
import top.myrest.myflow.component.SettingCaptionText
import top.myrest.myflow.component.SettingCheckBox
import top.myrest.myflow.component.SettingItemRow
import top.myrest.myflow.component.SettingPopup
import top.myrest.myflow.component.SettingTextField
import top.myrest.myflow.component.Composes
import top.myrest.myflow.component.FuncPageScope
import top.myrest.myflow.enumeration.PluginState
import top.myrest.myflow.language.LanguageBundle
import top.myrest.myflow.util.Platforms
import top.myrest.myflow.util.append
import top.myrest.myflow.component.SettingsContent
import androidx.compose.runtime.MutableState

/**
 * 插件管理
 */
class PluginSettings : SettingsContent {

    /**
     * 插件的状态、动作设置和插件描述，参数为插件 id
     */
    override val settingsContent: @Composable FuncPageScope.(String) -> Unit = PluginSettingsComposables.PluginPage.content

}

/**
 * Groups are keyed by localized name in a LinkedHashMap. Sections therefore follow the order in
 * which their first visible action appears, and two groups whose names translate the same merge
 * into one section.
 */
@Composable
internal fun FuncPageScope.PluginActionSetting(info: ParsedPluginInfo) {
    val groupedMap = LinkedHashMap<String, MutableList<PluginSpecification.ActionKeywordProps>>()
    val groupMap = info.specification.groups.associate { it.id to LanguageBundle.getById(info.languageBundle, it.nameBundleId) }
    val ungrouped = AppInfo.currLanguageBundle.shared.ungrouped
    for (action in info.specification.actions) {
        // An action whose groupId matches no group, or whose group name is blank in the bundle,
        // goes under the shared ungrouped label.
        val groupName = groupMap[action.groupId]?.ifBlank { ungrouped } ?: ungrouped
        // The plugin-level platform check is inside the loop. If the plugin does not list the
        // current platform, no action is shown at all; otherwise actions listing it as unsupported
        // are skipped.
        if (info.specification.platforms.contains(Platforms.currPlatform) && !action.unsupportedPlatforms.contains(Platforms.currPlatform)) {
            groupedMap.computeIfAbsent(groupName) { mutableListOf() }.add(action)
        }
    }
    for (groupEntry in groupedMap) {
        val group = groupEntry.key
        SettingItemRow(Modifier.padding(vertical = 6.dp)) {
            Column {
                Text(
                    group + AppInfo.currLanguageBundle.symbol.colon,
                    color = MaterialTheme.colors.onPrimary,
                    fontSize = MaterialTheme.typography.h5.fontSize
                )
                Divider(
                    Modifier.fillMaxWidth().padding(top = 2.dp),
                    color = MaterialTheme.colors.primaryVariant
                )
            }
        }
        val groupActions = groupEntry.value
        for (action in groupActions) {
            MyHoverable(
                getActionTooltip(info, action),
                Modifier,
                MaterialTheme.colors.background
            ) {
                Column(Modifier.fillMaxWidth()) {
                    PluginActionStateSetting(info, action)
                    PluginActionKeywordSetting(action, info)
                }
            }
        }
    }
}

@Composable
private fun PluginActionKeywordSetting(action: PluginSpecification.ActionKeywordProps, info: ParsedPluginInfo) {
    Row(Modifier.padding(bottom = 12.dp), verticalAlignment = Alignment.Top) {
        Text(
            AppInfo.currLanguageBundle.shared.keywords.lowercase() + AppInfo.currLanguageBundle.symbol.colon + AppInfo.currLanguageBundle.wordSep,
            color = MaterialTheme.colors.onSurface,
            fontSize = MaterialTheme.typography.h6.fontSize
        )
        SettingTextField(
            action.userKeywords.joinToString(" "),
            LanguageBundle.getBy("top.myrest.myflow.builtin", "keyword-tip"),
            Modifier,
            20,
            MaterialTheme.typography.h6.fontSize,
            0,
            MaterialTheme.colors.onError,
        ) {
            // The loaded handler's old keywords are unregistered first, so replaced keywords do
            // not linger in Actions. If no handler is loaded, only the stored keyword list
            // changes.
            val actionHandler = info.actionHandlerMap[action.handler]
            if (actionHandler != null) {
                for (k in action.userKeywords) {
                    Actions.remove(k, actionHandler)
                }
            }
            // Blank input only unregisters and leaves runtimeProps.userKeywords as it was.
            // Otherwise the text is split on single spaces, so "calc c" stores and registers calc
            // and c under this plugin id.
            if (it.isNotBlank()) {
                val keywords = it.split(' ')
                AppInfo.runtimeProps.userKeywords[action.handler] = keywords
                if (actionHandler != null) {
                    for (keyword in keywords) {
                        Actions.register(keyword, actionHandler, info.specification.id)
                    }
                }
            }
        }
    }
}

@Composable
private fun FuncPageScope.PluginActionStateSetting(
    info: ParsedPluginInfo,
    action: PluginSpecification.ActionKeywordProps
) {
    Box(contentAlignment = Alignment.CenterEnd) {
        SettingItemRow(
            // double click opens the action in the main window, or runs it when it supports hot events
            Modifier.fillMaxWidth().onClick(
                onDoubleClick = doubleClick@{
                    val handler = Plugins.getActionHandler(action.handler)?.handler
                    if (handler != null) {
                        if (!handler.isSupportHotEventTrigger) {
                            // The first keyword other than the wildcard * is put in the main
                            // window followed by a space, e.g. [*, calc] gives "calc ". With no
                            // such keyword the text is empty.
                            val keyword = action.userKeywords.firstOrNull { it != "*" }?.append(" ") ?: ""
                            Composes.actionWindowProvider?.pinActionKeyword(Composes.mainPin)
                            Composes.actionWindowProvider?.setAction(Composes.mainPin, keyword, true)
                            return@doubleClick
                        }
                        // Runs under the plugin's own loader as a keyword double-click hot event.
                        Plugins.runWithLoader(info, PluginActionStateSettingTrigger(handler))
                    }
                }
            ) {}
        ) {
            // remember keeps the checkbox value across recompositions; it is read from
            // disabledActionHandlers only on first composition. Each toggle updates both that
            // persisted set and the live handler in Plugins.
            val enabled = remember { mutableStateOf(!AppInfo.runtimeProps.disabledActionHandlers.contains(action.handler)) }
            val logo = Composes.resolveLogo(info.specification.id, null, action.logo).first
            val painter = Composes.getPainter(logo)
            SettingCheckBox("", enabled.value) {
                enabled.value = it
                if (it) {
                    AppInfo.runtimeProps.disabledActionHandlers.remove(action.handler)
                    Plugins.enableActionHandler(action.handler, true)
                } else {
                    AppInfo.runtimeProps.disabledActionHandlers.add(action.handler)
                    Plugins.disableActionHandler(action.handler)
                }
            }
            // If no painter can be made from the resolved logo, the bundled logo.png is drawn.
            Image(
                painter ?: painterResource("logo.png"),
                "Icon",
                Modifier.width(28.dp).height(28.dp)
            )
            Column(Modifier.padding(start = 4.dp)) {
                // An empty name falls back to the shared unnamed text. A blank description falls
                // back to the lower-cased name for the caption.
                val name = LanguageBundle.getById(info.languageBundle, action.nameBundleId).let {
                    if (it.isEmpty()) AppInfo.currLanguageBundle.shared.unnamed else it
                }
                val description = LanguageBundle.getById(info.languageBundle, action.descriptionBundleId)
                Text(
                    name,
                    color = MaterialTheme.colors.onPrimary,
                    fontSize = MaterialTheme.typography.subtitle1.fontSize,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                SettingCaptionText(description.ifBlank { name.lowercase() }, maxLines = 1)
            }
        }
        // The popup receives the handler's customizeSettingContent, or null when action.handler is
        // not in actionHandlerMap.
        SettingPopup(this@PluginActionStateSetting, info.specification.id, info.actionHandlerMap[action.handler]?.customizeSettingContent)
    }
}

/**
 * The text is <supports><colon><sep> followed by the supported features. comma doubles as a flag:
 * it stays empty only when nothing was appended, and then none is added. A pinned action with an
 * ActionFocusedKeywordHandler but no hot events yields <supports>: <pin> <keyword>, <focused>.
 */
private fun getActionTooltip(
    info: ParsedPluginInfo,
    action: PluginSpecification.ActionKeywordProps
): String {
    var tooltip =
        AppInfo.currLanguageBundle.shared.supports + AppInfo.currLanguageBundle.symbol.colon + AppInfo.currLanguageBundle.wordSep
    val handler = info.actionHandlerMap[action.handler]
    val supportHotEvent = handler != null && handler.isSupportHotEventTrigger
    val supportFocus = handler != null && handler is ActionFocusedKeywordHandler
    var comma = ""
    if (action.pinName.isNotEmpty() || supportHotEvent || supportFocus) {
        if (action.pinName.isNotEmpty()) {
            tooltip += comma + AppInfo.currLanguageBundle.shared.pin + AppInfo.currLanguageBundle.wordSep + AppInfo.currLanguageBundle.shared.keyword
            comma = ", "
        }
        if (supportHotEvent) {
            tooltip += comma + AppInfo.currLanguageBundle.shared.hotEvent
            comma = ", "
        }
        if (supportFocus) {
            tooltip += comma + AppInfo.currLanguageBundle.shared.focused
            comma = ", "
        }
    }
    if (comma.isEmpty()) {
        tooltip += AppInfo.currLanguageBundle.shared.none
    }
    return tooltip
}

/**
 * state is remembered from info.state on first composition and passed to the run and enable
 * actions so they can change it. The stop and disable controls receive only info.
 */
@Composable
internal fun PluginStateSetting(info: ParsedPluginInfo) {
    val dangerColor = MaterialTheme.colors.onError
    val runningTip = remember { mutableStateOf(false) }
    val state = remember { mutableStateOf(info.state) }
    SettingItemRow {
        val latestVersion = remember { mutableStateOf<PluginLatestVersionVo?>(null) }
        // LaunchedEffect(Unit) fetches the latest version once when the row enters composition.
        // Until a value is stored, canUpdate is false and no update control is drawn.
        LaunchedEffect(Unit) { checkLatestVersion(info, latestVersion) }
        val canUpdate = latestVersion.value?.canUpdate(info.specification.version) ?: false
        if (canUpdate) {
            // The click lambda is wrapped in remember so the same instance is reused on
            // recomposition.
            PluginStateControl(
                Icons.Outlined.Update,
                AppInfo.currLanguageBundle.shared.update,
                AppInfo.successColor,
                remember { { onUpdateClick(latestVersion) } }
            )
        }
        when {
            // RUNNING offers stop, INACTIVATED offers activation, DISABLED offers nothing in this
            // slot, and any other state offers run.
            state.value == PluginState.RUNNING -> {
                PluginStateControl(Icons.Outlined.StopCircle, AppInfo.currLanguageBundle.shared.stop, dangerColor) { PluginStateSettingStop(info)() }
            }

            state.value == PluginState.INACTIVATED -> {
                PluginStateControl(Icons.Outlined.Key, AppInfo.currLanguageBundle.shared.inactive, AppInfo.warningColor) { inactivatedClick() }
            }

            state.value != PluginState.DISABLED -> {
                var tint = AppInfo.successColor
                // Run is tinted green only from STOPPED. Any other state reaching this branch gets
                // the warning tint and turns on the incompatibility tip below.
                if (state.value != PluginState.STOPPED) {
                    runningTip.value = true
                    tint = AppInfo.warningColor
                }
                PluginStateControl(Icons.Outlined.PlayCircle, AppInfo.currLanguageBundle.shared.run, tint) { runPlugin(info, state) }
            }
        }
        when {
            // This slot only switches between enable for DISABLED and disable for every other
            // state. Uninstall follows and is always shown.
            state.value == PluginState.DISABLED -> {
                PluginStateControl(Icons.Outlined.Extension, AppInfo.currLanguageBundle.shared.enable, AppInfo.successColor) { enablePlugin(info, state) }
            }

            else -> {
                PluginStateControl(Icons.Outlined.ExtensionOff, AppInfo.currLanguageBundle.shared.disable, AppInfo.warningColor) { PluginStateSettingDisable(info)() }
            }
        }
        val uninstall = AppInfo.currLanguageBundle.shared.uninstall
        PluginStateControl(Icons.Outlined.DeleteForever, uninstall, dangerColor) { uninstallPlugin(info) }
        // Review appears only when no update is offered, the path is under pluginDir and ends with
        // <id>.<version> (e.g. demo.1.0.2), and the user holds an activated license.
        if (!canUpdate
            && info.path.startsWith(PluginLoader.pluginDir)
            && info.path.endsWith(info.specification.id + "." + info.specification.version)
            && UserInfos.hasActivatedLicense()) {
            PluginStateControl(Icons.Outlined.StarHalf, AppInfo.currLanguageBundle.shared.review, Color(0x95, 0x74, 0xCD)) { reviewPlugin(info) }
        }
    }
    if (runningTip.value) {
        // Box overlays its children, so the text starts with three spaces to sit after the 10dp
        // warning icon at its top-left.
        Box(contentAlignment = Alignment.TopStart) {
            Icon(
                Icons.Outlined.Warning,
                "Description",
                Modifier.padding(top = 4.dp).height(10.dp).width(10.dp),
                AppInfo.warningColor
            )
            Text(
                " ".repeat(3) + LanguageBundle.getBy("top.myrest.myflow.builtin", "plugin-incompatible-running-tip"),
                color = AppInfo.warningColor,
                fontSize = MaterialTheme.typography.subtitle1.fontSize
            )
        }
    }
}

@Composable
private fun PluginStateControl(icon: ImageVector, text: String, color: Color, onClick: () -> Unit) {
    MyHoverable(
        modifier = Modifier.fillMaxHeight()
            .background(MaterialTheme.colors.primaryVariant)
            .onClick(onClick = onClick),
        hoverAreaAlignment = Alignment.Center
    ) {
        Row(Modifier.padding(horizontal = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(
                icon,
                "Description",
                Modifier.height(14.dp).width(14.dp),
                color
            )
            Text(
                text,
                color = color,
                fontSize = MaterialTheme.typography.subtitle1.fontSize,
                maxLines = 1
            )
        }
    }
}

/**
 * Suspends inside the LaunchedEffect coroutine and passes the latestVersion state to
 * PluginStateSettingFetch.
 */
private suspend fun checkLatestVersion(info: ParsedPluginInfo, latestVersion: MutableState<PluginLatestVersionVo?>) =
    PluginStateSettingFetch(info, latestVersion)()

private fun onUpdateClick(latestVersion: MutableState<PluginLatestVersionVo?>) = PluginStateSettingDownload(latestVersion)()

private fun inactivatedClick() = PluginStateSettingEmpty()

private fun runPlugin(info: ParsedPluginInfo, state: MutableState<PluginState>) = PluginStateSettingRun(info, state)()

private fun enablePlugin(info: ParsedPluginInfo, state: MutableState<PluginState>) = PluginStateSettingMarkStopped(info, state)()

private fun uninstallPlugin(info: ParsedPluginInfo) = PluginStateSettingUninstall(info)()

private fun reviewPlugin(info: ParsedPluginInfo) = ReviewTicketOpener(info)()
