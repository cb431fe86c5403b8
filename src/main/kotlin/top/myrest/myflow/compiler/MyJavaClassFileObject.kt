/*
 * Output target for one compiled class. The compiler writes bytecode into an in-memory buffer, and
 * closing the stream passes the bytes to the MyClassLoader under the class name, ready for
 * findClass.
 */
package top.myrest.myflow.compiler

import cn.hutool.core.util.URLUtil
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import javax.tools.JavaFileObject
import javax.tools.SimpleJavaFileObject

class MyJavaClassFileObject(
    private val className: String,
    private val classLoader: MyClassLoader
) : SimpleJavaFileObject(
    URLUtil.getStringURI(className.replace('.', '/') + JavaFileObject.Kind.CLASS.extension),
    JavaFileObject.Kind.CLASS
) {
    override fun openOutputStream(): OutputStream {
        return object : ByteArrayOutputStream() {
            override fun close() {
                classLoader.putClass(className, this.toByteArray())
                super.close()
            }
        }
    }
}
