/*
 * Wraps a repository of KeyValueDoc whose id is the key. getString returns null when no document
 * has that key.
 */
package top.myrest.myflow.db

import org.dizitart.no2.objects.InheritIndices

/**
 * Values stored under a key. They stay on this device.
 */
object KeyValueRepo : BaseRepo<String, KeyValueDoc>(KeyValueDoc::class.java, false) {

    fun getString(key: String): String? {
        return getById(key)?.value
    }
}

@InheritIndices
class KeyValueDoc(id: String, var value: String) : BaseDoc<String>(id)
