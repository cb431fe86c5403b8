package top.myrest.myflow.actionwindow

import top.myrest.myflow.action.ActionResult
import top.myrest.myflow.event.AppEvent

/**
 * The pointer moved over the row (or menu entry) [idx] of the viewer of [pinId].
 */
class LocalActionResultMouseMoveEvent(val pinId: String, val idx: Int) : AppEvent

/**
 * The pointer entered the row (or menu entry) [idx] of the viewer of [pinId].
 */
class LocalActionResultMouseEnterEvent(val pinId: String, val idx: Int) : AppEvent

/**
 * The callback [idx] of [result] was double clicked in the menu of the viewer of [pinId].
 */
class LocalActionResultMouseClickEvent(val pinId: String, val result: ActionResult, val idx: Int) : AppEvent
