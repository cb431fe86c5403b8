/*
 * Compiler input that serves its source from a string, under a URI made from the dotted class name
 * turned into a path plus the source extension.
 */
package top.myrest.myflow.compiler

import cn.hutool.core.util.URLUtil
import javax.tools.JavaFileObject
import javax.tools.SimpleJavaFileObject

internal class MyJavaSourceFileObject(className: String, private val sourceCode: String) :
    SimpleJavaFileObject(URLUtil.getStringURI(className.replace('.', '/') + JavaFileObject.Kind.SOURCE.extension), JavaFileObject.Kind.SOURCE) {

    override fun getCharContent(ignoreEncodingErrors: Boolean): CharSequence {
        return sourceCode
    }
}
