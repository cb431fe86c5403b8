package top.myrest.myflow.event

import java.time.LocalDateTime

/**
 * Given to each listener with the event.
 *
 * @param time when the event was dispatched, the same for every listener of one dispatch
 * @param consumedCount how many listeners handled the event before this one
 */
class EventExtraDetail(val time: LocalDateTime, val consumedCount: Int)
