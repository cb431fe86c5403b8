/*
 * Defines what a keyword handler provides. Only queryAction is required. Every other member
 * defaults to nothing: no lazy result, no hot-event support, no function pages and no extra
 * settings. A handler therefore overrides only what it offers.
 */
package top.myrest.myflow.action

import top.myrest.myflow.component.SettingsContent
import top.myrest.myflow.enumeration.HotEventType

/**
 * Base of every handler registered under a keyword.
 */
interface ActionKeywordHandler {

    /**
     * Results for the parsed action text.
     */
    fun queryAction(param: ActionParam): List<ActionResult>

    /**
     * A slow result, asked for after the fast results are shown. Null when there is none.
     */
    fun lazyQuery(param: ActionParam): ActionResult? = null

    /**
     * Whether the handler can be fired by a hot event (hotkey, screen corner, cron...).
     */
    val isSupportHotEventTrigger: Boolean
        get() = false

    /**
     * Does nothing by default, in line with isSupportHotEventTrigger defaulting to false.
     */
    fun triggerOnHotEvent(hotEventType: HotEventType) {
    }

    /**
     * Function pages this handler offers.
     */
    val funcPageResults: List<ActionKeywordFuncPageContentResult>
        get() = emptyList()

    /**
     * Extra settings shown for this handler in the plugin settings, null when there are none.
     */
    val customizeSettingContent: SettingsContent?
        get() = null
}
