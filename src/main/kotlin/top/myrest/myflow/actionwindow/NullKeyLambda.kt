/*
 * A shared key function that returns null for any item.
 */
package top.myrest.myflow.actionwindow

private object NullKeyLambda : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
