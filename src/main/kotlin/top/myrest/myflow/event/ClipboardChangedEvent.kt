/*
 * Wraps one ClipboardContent; the bus keeps the latest one for getEvent.
 */
package top.myrest.myflow.event

import top.myrest.myflow.clipboard.ClipboardContent

class ClipboardChangedEvent(val content: ClipboardContent) : AppEvent
