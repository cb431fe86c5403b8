package top.myrest.myflow.event

/**
 * Sent once a second.
 */
class SecondScheduleEvent : AppEvent
