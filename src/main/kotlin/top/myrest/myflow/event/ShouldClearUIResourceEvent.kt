/*
 * Fieldless request event; its class is the whole message.
 */
package top.myrest.myflow.event

class ShouldClearUIResourceEvent : AppEvent
