package top.myrest.myflow.component

/**
 * Receiver of the content of a DroppableArea; the listeners of the area are cached under
 * [invokedClassName].
 */
class DroppableAreaScope(val invokedClassName: String)
