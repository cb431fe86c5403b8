/*
 * Keeps compiled class bytes in memory, keyed by class name, and turns them into a class the first
 * time that name is looked up; other names go to the JAR-based lookup of the parent class.
 * Equality and hash use only loaderName, so loaders with the same name are equal.
 */
package top.myrest.myflow.compiler

import cn.hutool.core.lang.JarClassLoader

class MyClassLoader(
    val loaderName: String
) : JarClassLoader() {

    private var map: MutableMap<String, ByteArray>? = null

    @Synchronized
    fun putClass(className: String, classBytes: ByteArray) {
        if (map == null) {
            map = mutableMapOf()
        }
        map!![className] = classBytes
    }

    override fun findClass(name: String): Class<*> {
        // remove hands out the stored bytes just once, so a later lookup of that name, with no new
        // putClass, goes to super.
        val classBytes = map?.remove(name)
        return if (classBytes != null) {
            defineClass(name, classBytes, 0, classBytes.size)
        } else super.findClass(name)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as MyClassLoader

        return loaderName == other.loaderName
    }

    override fun hashCode(): Int {
        return loaderName.hashCode()
    }

    override fun toString(): String {
        return "classloader: $loaderName"
    }
}
