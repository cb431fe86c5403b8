/*
 * A private singleton no-argument function whose invoke does nothing.
 */
package top.myrest.myflow.file.rename

private object FileRenameEmptyAction : Function0<Unit> {

    override fun invoke() {
        // 空操作
    }
}
