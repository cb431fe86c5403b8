package top.myrest.myflow.event

import top.myrest.myflow.component.ActionKeywordPin

/**
 * Sent when [unpin] stops being a tab.
 */
class ActionKeywordUnpinEvent(val unpin: ActionKeywordPin) : AppEvent
