package top.myrest.myflow.util

import java.time.LocalDateTime
import java.time.ZoneId

/**
 * Epoch milliseconds of this local time in the system time zone.
 */
fun LocalDateTime.toEpochMilli(): Long = atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
