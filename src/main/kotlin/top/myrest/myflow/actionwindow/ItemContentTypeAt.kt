/*
 * Adapts a per-item content-type function to the index-based form over a fixed list.
 */
package top.myrest.myflow.actionwindow

private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
