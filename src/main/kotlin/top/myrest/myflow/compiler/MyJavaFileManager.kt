/*
 * Wraps a compiler file manager so that each CLASS output goes to a MyJavaClassFileObject that
 * feeds the shared MyClassLoader. Other output kinds go to the wrapped manager, and the !! throws
 * if it returns null.
 */
package top.myrest.myflow.compiler

import javax.tools.FileObject
import javax.tools.ForwardingJavaFileManager
import javax.tools.JavaFileManager
import javax.tools.JavaFileObject

class MyJavaFileManager(
    private val classLoader: MyClassLoader,
    fileManager: JavaFileManager
) : ForwardingJavaFileManager<JavaFileManager>(fileManager) {
    override fun getJavaFileForOutput(
        location: JavaFileManager.Location?,
        className: String,
        kind: JavaFileObject.Kind?,
        sibling: FileObject?
    ): JavaFileObject {
        return if (kind == JavaFileObject.Kind.CLASS) {
            MyJavaClassFileObject(className, classLoader)
        } else super.getJavaFileForOutput(location, className, kind, sibling)!!
    }
}
