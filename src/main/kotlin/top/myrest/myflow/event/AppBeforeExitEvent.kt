/*
 * No payload; sending it with post lets every listener finish before post returns.
 */
package top.myrest.myflow.event

class AppBeforeExitEvent : AppEvent
