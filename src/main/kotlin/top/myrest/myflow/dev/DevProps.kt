/*
 * Holds global mutable switches for development; isDev is a read-only view of dev, and
 * compiledClassDir is read once from a system property.
 */
package top.myrest.myflow.dev

/**
 * Switches for developing the app and its plugins.
 */
object DevProps {

    var dev: Boolean = false

    val isDev: Boolean
        get() = dev

    /**
     * Directory of the compiled classes of the plugin under development (system property
     * `myflow.compiledClassDir`); empty to load them from the app's class loader.
     */
    var compiledClassDir: String = System.getProperty("myflow.compiledClassDir", "")
}
