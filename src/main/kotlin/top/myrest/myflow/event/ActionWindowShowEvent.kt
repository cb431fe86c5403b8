/*
 * Fieldless event; any instance is interchangeable, since it holds no state.
 */
package top.myrest.myflow.event

class ActionWindowShowEvent : AppEvent
