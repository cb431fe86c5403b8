package top.myrest.myflow.baseimpl

/**
 * The components the app runs with; set by [FlowApp] at start-up.
 */
lateinit var replacement: Replacement
