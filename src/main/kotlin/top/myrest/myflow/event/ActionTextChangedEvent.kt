package top.myrest.myflow.event

import top.myrest.myflow.component.ActionKeywordPin

/**
 * Sent when the text typed under [pin] becomes [action].
 */
class ActionTextChangedEvent(val pin: ActionKeywordPin, val action: String) : AppEvent
