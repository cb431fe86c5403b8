/*
 * No payload; getEvent with loadFromCache can still report the last one sent.
 */
package top.myrest.myflow.event

class AppStartedEvent : AppEvent
