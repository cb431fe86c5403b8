/*
 * Offers, for the typed text, the keywords of pinnable actions as results that can be pinned. It
 * walks every action of every plugin returned by Plugins.listPluginInfo(true), keeps only actions
 * with a non-empty pinName, and turns each of their keywords that starts with the typed text into
 * one result. Each result carries an ActionKeywordPin, and choosing it passes that pin to the
 * action window provider and asks for an empty list. At most ten results come back, in plugin,
 * action and keyword order.
 */
package top.myrest.myflow.action.my

import java.util.stream.Stream

import top.myrest.myflow.AppInfo
import top.myrest.myflow.action.ActionParam
import top.myrest.myflow.action.ActionRequireArgHandler
import top.myrest.myflow.action.ActionResult
import top.myrest.myflow.action.highlight
import top.myrest.myflow.action.plain
import top.myrest.myflow.action.separateByBundledLanguage
import top.myrest.myflow.action.singleCallback
import top.myrest.myflow.component.ActionKeywordPin
import top.myrest.myflow.component.Composes
import top.myrest.myflow.enumeration.ActionArgMode
import top.myrest.myflow.enumeration.ActionArgType
import top.myrest.myflow.enumeration.ActionKeywordScene
import top.myrest.myflow.enumeration.ActionWindowBehavior
import top.myrest.myflow.plugin.Plugins
import top.myrest.myflow.util.singleList

/**
 * 固定关键字行为处理
 */
internal class PinKeywordActionHandler : ActionRequireArgHandler() {
    /**
     * Declares one string argument, which is read below as the keyword prefix.
     */
    override val argRequireMode = ActionArgMode.NOTHING to ActionArgType.STRING.singleList()

    override fun queryArgAction(param: ActionParam): List<ActionResult> {
        // With no argument the prefix is empty and every keyword starts with it, so all
        // non-wildcard keywords of pinnable actions match until the limit is reached.
        val keyword = param.args.firstOrNull()?.strValue ?: ""
        val keywordLength = keyword.length
        // limit(10) caps the output at ten results, so matches after the tenth are dropped.
        return Plugins.listPluginInfo(true).stream()
            .flatMap { pluginInfo -> pluginInfo.specification.actions.stream()
                .flatMap { action ->
                    if (action.pinName.isEmpty()) {
                        // 没有固定名称的行为不可固定，跳过
                        return@flatMap Stream.empty()
                    }
                    action.userKeywords.stream()
                        .flatMap { kw ->
                            if (kw != "*" && kw.startsWith(keyword)) {
                                // The id depends only on the keyword, so two actions that share a
                                // keyword produce results with the same actionId.
                                val id = "pin:$kw"
                                val pinLogo = Composes.resolveLogo(pluginInfo.specification.id, action.handler, action.logo).first
                                val bundle = AppInfo.currLanguageBundle
                                // Because kw starts with keyword, both substrings are in range,
                                // and the title splits there. For example, prefix "tr" and keyword
                                // "translate" give "tr" highlighted and "anslate" plain.
                                val titles = listOf(
                                    bundle.shared.pin.plain,
                                    separateByBundledLanguage,
                                    bundle.shared.keyword.plain,
                                    separateByBundledLanguage,
                                    kw.substring(0, keywordLength).highlight,
                                    kw.substring(keywordLength).plain
                                )
                                // The toolbar is looked up by the action's toolbar key and is null
                                // when pluginInfo.toolbarMap has no such entry.
                                val pin = ActionKeywordPin(
                                    pluginInfo.specification.id,
                                    action.pinName,
                                    kw,
                                    action.nameBundleId,
                                    ActionKeywordScene.PINNED_KEYWORD,
                                    action.handler,
                                    true,
                                    true,
                                    action.logo,
                                    pluginInfo.toolbarMap[action.toolbar],
                                    action.placeholderBundleId
                                )
                                // The callback receives the result value untyped, so it checks for
                                // ActionKeywordPin. When there is no action window provider,
                                // nothing is pinned.
                                val callback = singleCallback(
                                    actionWindowBehavior = ActionWindowBehavior.EMPTY_LIST,
                                ) {
                                    if (it is ActionKeywordPin) {
                                        Composes.actionWindowProvider?.pinActionKeyword(it)
                                    }
                                }
                                // Every match gets the same score of 100, so only the stream order
                                // sets the order of the results.
                                Stream.of(
                                    ActionResult(
                                        actionId = id,
                                        score = 100,
                                        logo = pinLogo,
                                        title = titles,
                                        result = pin,
                                        callbacks = callback
                                    )
                                )
                            } else {
                                Stream.empty()
                            } }
                }
            }
            .limit(10)
            .toList()
    }
}
