/*
 * Fieldless event; listeners must subscribe to this exact class.
 */
package top.myrest.myflow.event

class ActionWindowHideEvent : AppEvent
