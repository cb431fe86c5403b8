/*
 * Fieldless; through EventBus.getEvent, each new instance sent updates the state, so a composable
 * reading it can recompose.
 */
package top.myrest.myflow.event

class ThemeChangedEvent : AppEvent
