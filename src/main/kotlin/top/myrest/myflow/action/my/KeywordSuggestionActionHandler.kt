/*
 * Suggests completions for a partly typed keyword. The first or the last argument is taken as a
 * keyword fragment and matched, ignoring case, against registered keywords that are longer than
 * it. Each handler of a matching keyword is queried under its plugin's loader with the other
 * arguments. Its first result is rewrapped with a highlighted title and with text that rebuilds
 * the full input. If the handler returns nothing and no arguments remain, a plain suggestion is
 * built from the plugin's action description instead. All entries are sorted by a score that
 * favours shorter completions.
 */
package top.myrest.myflow.action.my

import cn.hutool.core.util.StrUtil
import top.myrest.myflow.action.ActionParam
import top.myrest.myflow.action.ActionRequireArgHandler
import top.myrest.myflow.action.ActionResult
import top.myrest.myflow.action.ActionResultSelectionWrapper
import top.myrest.myflow.action.Actions
import top.myrest.myflow.action.asSuggestionResult
import top.myrest.myflow.action.getHighlight
import top.myrest.myflow.action.getPlain
import top.myrest.myflow.action.singleCallback
import top.myrest.myflow.component.Composes
import top.myrest.myflow.enumeration.ActionArgMode
import top.myrest.myflow.enumeration.ActionArgType
import top.myrest.myflow.enumeration.ActionMethod
import top.myrest.myflow.enumeration.ActionWindowBehavior
import top.myrest.myflow.language.LanguageBundle
import top.myrest.myflow.plugin.Plugins
import top.myrest.myflow.util.javaClassName

class KeywordSuggestionActionHandler : ActionRequireArgHandler() {

    // prefix: the partial keyword was typed before its args, otherwise after them
    private class KeywordData(
        val key: String,
        val prefix: Boolean,
        val args: List<ActionParam.Arg>,
        val keyword: String
    )

    /**
     * The argument list must not be empty, because first() below depends on that.
     */
    override val argRequireMode = ActionArgMode.REQUIRE_NOT_EMPTY to ActionArgType.allTypes

    override fun queryArgAction(param: ActionParam) = run {

        val preKeyword = param.args.first().strValue
        val preArgs = param.args.drop(1)
        // With a single argument the suffix fragment is empty, so a single word is only tried as a
        // prefix.
        val suffixKeyword = if (param.args.size > 1) param.args.last().strValue else ""
        val suffixArgs = param.args.dropLast(1)

        Actions.keywords.mapNotNull { k ->
            when {
                k == "*" -> null
                // The keyword must be strictly longer than the fragment, so an exact match is
                // never suggested. The prefix branch is tested first, so a keyword that both
                // fragments fit is kept only in its prefix form. For example, "tr foo" matches
                // "translate" as a prefix with args [foo].
                preKeyword.isNotBlank() && k.length > preKeyword.length
                        && k.startsWith(preKeyword, true) ->
                    KeywordData(preKeyword, true, preArgs, k)
                suffixKeyword.isNotBlank() && k.length > suffixKeyword.length
                        && k.startsWith(suffixKeyword, true) ->
                    KeywordData(suffixKeyword, false, suffixArgs, k)
                else -> null
            }
        }.flatMap { k ->
            Actions.getHandlers(k.keyword).mapNotNull { h ->
                val pluginId = h.pluginId
                // The handler sees the full keyword and only the arguments outside the fragment.
                val actionParam = param.copy(keyword = k.keyword, args = k.args, depth = 1)
                // A null from runWithLoader is treated as no results.
                val results = Plugins.runWithLoader(Plugins.getInfo(pluginId)) {
                    h.handler.queryAction(actionParam)
                } ?: emptyList()
                // Fragment "tr" (length 2) and keyword "translate" (length 9) give 100 + 2 - 9 =
                // 93, so the closest completions rank highest.
                val score = 100 + k.key.length - k.keyword.length
                val title = listOf(
                    getHighlight(k.keyword.substring(0, k.key.length)),
                    getPlain(k.keyword.substring(k.key.length))
                )
                when {
                    // A bare keyword suggestion is built only when no arguments remain. When
                    // arguments remain and the handler returns nothing, this handler yields null
                    // and is dropped.
                    results.isEmpty() && actionParam.args.isEmpty() -> run {
                        val pluginInfo = Plugins.getInfo(pluginId)
                        // The first plugin action whose user keywords contain this keyword
                        // supplies the description bundle id and the logo.
                        val props = pluginInfo?.specification?.actions?.firstOrNull { a ->
                            a.userKeywords.contains(k.keyword)
                        }
                        val bundleId = props?.descriptionBundleId
                        val subtitle = if (pluginInfo != null && !bundleId.isNullOrEmpty()) {
                            LanguageBundle.getById(pluginInfo.languageBundle, bundleId)
                        } else ""
                        // Falls back to the default suggestion logo when the action has no logo or
                        // an empty one.
                        val logo = StrUtil.emptyToDefault(props?.logo, "logos/suggestion.png")
                        ActionResult(
                            "suggestion:${k.keyword}",
                            pluginId, score, logo,
                            title, subtitle,
                            k.asSuggestionResult("${k.keyword} "),
                            callbacks = singleCallback(
                                result = k,
                                actionMethod = ActionMethod.SET_TO_ACTION_TEXT,
                                actionWindowBehavior = ActionWindowBehavior.NOTHING,
                                showNotify = false,
                            )
                        )
                    }

                    // Only the handler's first result is used, and pluginId is set on it before it
                    // is copied.
                    results.isNotEmpty() -> results.first().apply { this.pluginId = pluginId }
                        .let { r ->
                            val args = k.args.joinToString(" ") { arg -> arg.strValue }
                            // The suggestion text puts the full keyword where the fragment was,
                            // such as "translate foo bar" for a prefix or "foo bar translate" for
                            // a suffix. The wrapper keeps the highlighted title and falls back to
                            // the result's title when its subtitle is empty.
                            r.copy(
                                logo = Composes.resolveLogo(
                                    pluginId,
                                    h.handler.javaClassName,
                                    logo = r.logo
                                ).first,
                                result = r.result.asSuggestionResult(
                                    if (k.prefix) "${k.keyword} $args" else "$args ${k.keyword}"
                                )
                            )
                        }.let { r ->
                            ActionResultSelectionWrapper(
                                r,
                                r.actionId,
                                r.logo,
                                title,
                                r.subtitle.ifEmpty { r.getTitleString() },
                                pluginId = pluginId,
                                score = score
                            )
                        }

                    else -> null
                }
            }
        }.sortedByDescending { it.getScore() }
    }

}
