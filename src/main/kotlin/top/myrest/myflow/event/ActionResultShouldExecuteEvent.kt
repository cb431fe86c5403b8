package top.myrest.myflow.event

import top.myrest.myflow.action.ActionResult
import top.myrest.myflow.component.ActionKeywordPin

/**
 * Asks for [result] to be executed.
 *
 * @param pin the keyword the result was listed under, null when it did not come from a list
 * @param index the callback of the result to run
 * @param shouldCloseWindow whether the action window closes afterwards
 * @param fromHotEvent whether a hot event (hotkey, corner, ...) triggered it
 * @param delayRunIfFrequently whether a request right after another one waits instead of being dropped
 */
class ActionResultShouldExecuteEvent(
    val pin: ActionKeywordPin?,
    val result: ActionResult,
    val index: Int = 0,
    val shouldCloseWindow: Boolean = false,
    val fromHotEvent: Boolean = false,
    val delayRunIfFrequently: Boolean = false,
) : AppEvent
