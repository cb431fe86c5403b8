/*
 * A shared action that does nothing when invoked, for places where a callback is required.
 */
package top.myrest.myflow.actionwindow

private object NoOpAction : () -> Unit {
    override fun invoke() { }
}
