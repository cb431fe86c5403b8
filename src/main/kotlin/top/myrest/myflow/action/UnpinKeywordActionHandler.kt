/*
 * Offers each pinned action keyword, except the main pin, as a result that unpins it. Pins are
 * filtered by treating the typed argument as a case-insensitive name prefix. A hot event instead
 * unpins the currently active pin directly. Both paths go through the action window provider and
 * do nothing when it is absent.
 */
package top.myrest.myflow.action

import top.myrest.myflow.AppInfo
import top.myrest.myflow.component.ActionKeywordPin
import top.myrest.myflow.component.Composes
import top.myrest.myflow.enumeration.ActionArgMode
import top.myrest.myflow.enumeration.ActionArgType
import top.myrest.myflow.enumeration.ActionWindowBehavior
import top.myrest.myflow.enumeration.HotEventType
import top.myrest.myflow.language.LanguageBundle
import top.myrest.myflow.plugin.Plugins
import top.myrest.myflow.util.singleList

class UnpinKeywordActionHandler : ActionRequireArgHandler() {

    override val argRequireMode: Pair<ActionArgMode, List<ActionArgType>> =
        ActionArgMode.NOTHING to ActionArgType.STRING.singleList()

    override val isSupportHotEventTrigger: Boolean get() {
        return true
    }

    override fun triggerOnHotEvent(hotEventType: HotEventType) {
        Composes.actionWindowProvider?.getActiveKeywordPin(false)?.let {
            Composes.actionWindowProvider?.pinActionKeyword(it.unpin())
        }
    }

    override fun queryArgAction(param: ActionParam): List<ActionResult> {
        val arg = param.args.firstOrNull()
        val key = arg?.strValue ?: ""
        val keyLen = key.length
        // Returns an empty list when there is no action window provider.
        return Composes.actionWindowProvider?.getPinnedKeywords(false)?.filter { it.pinId != Composes.mainPin.pinId }?.mapNotNull {
            val pluginInfo = Plugins.getInfo(it.pluginId)
            val name = LanguageBundle.getById(pluginInfo?.languageBundle, it.nameBundleId)
            // An empty key keeps every pin. Otherwise the name must start with the key, which also
            // keeps the substring split of the title within range.
            if (key.isNotEmpty() && !name.startsWith(key, ignoreCase = true)) {
                return@mapNotNull null
            }
            // Score is 100 minus the name length plus the key length. For example, "Translate" (9)
            // with key "tr" gives 93, so shorter matching names rank higher. The callback receives
            // the pin stored in result, and the list then refreshes.
            ActionResult(
                "keyword.unpin:$name",
                score = 100 - name.length + keyLen,
                logo = it.logo ?: "logos/pin.png",
                title = listOf(
                    AppInfo.currLanguageBundle.shared.unpin.plain,
                    separateByBundledLanguage,
                    name.substring(0, keyLen).highlight,
                    name.substring(keyLen).plain
                ),
                result = it,
                callbacks = singleCallback(actionWindowBehavior = ActionWindowBehavior.REFRESH_LIST) { pin ->
                    //取消固定该关键字
                    Composes.actionWindowProvider?.pinActionKeyword((pin as ActionKeywordPin).unpin())
                },
            )
        } ?: listOf()
    }

}
