/*
 * Fieldless request event; every listener of this class gets it.
 */
package top.myrest.myflow.event

class ShouldGloballyReRenderEvent : AppEvent
