package top.myrest.myflow.actionwindow

import top.myrest.myflow.action.ActionResult
import top.myrest.myflow.component.ActionKeywordPin

/**
 * Handle of a result viewer: shows a new result list for its pin.
 */
interface ResultListApi {

    fun updateList(pin: ActionKeywordPin, list: List<ActionResult>)
}
