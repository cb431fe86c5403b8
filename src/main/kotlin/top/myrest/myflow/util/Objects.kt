/*
 * Small reflective and collection helpers shared across the app.
 */
package top.myrest.myflow.util

val Any.javaClassName: String
    get() = javaClass.name

/**
 * Loads the class by name and returns its Kotlin object instance, or a new instance made by its
 * no-argument constructor.
 */
@Suppress("UNCHECKED_CAST")
fun <T> initClass(className: String, loader: ClassLoader): T {
    // The class is loaded and initialised through the given loader; a Kotlin object exposes its
    // single instance as a static INSTANCE field of its own type, and that is used before any
    // constructor.
    val clazz = Class.forName(className, true, loader)
    val instance = clazz.declaredFields
        .firstOrNull { it.name == "INSTANCE" && java.lang.reflect.Modifier.isStatic(it.modifiers) && it.type == clazz }
        ?.get(null)
    // The cast is unchecked, so a mismatched T fails only where the result is used.
    return (instance ?: clazz.getDeclaredConstructor().newInstance()) as T
}

fun <T> T.singleList(): List<T> = listOf(this)

/**
 * Null counts as empty.
 */
fun <T> Collection<T>?.isNotEmpty(): Boolean = this != null && !this.isEmpty()

/**
 * The directory the app was started in.
 */
val currWorkDir: String
    get() = System.getProperty("user.dir")
