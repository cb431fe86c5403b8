/*
 * Carries no data; its class alone tells listeners what happened.
 */
package top.myrest.myflow.event

class ActionPinKeywordChangedEvent : AppEvent
