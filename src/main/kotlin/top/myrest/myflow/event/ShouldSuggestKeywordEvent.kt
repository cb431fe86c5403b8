package top.myrest.myflow.event

import top.myrest.myflow.action.ActionResult
import top.myrest.myflow.component.ActionKeywordPin

/**
 * Asks for the text under [pin] to be completed from [result].
 */
class ShouldSuggestKeywordEvent(val pin: ActionKeywordPin, val result: ActionResult) : AppEvent
