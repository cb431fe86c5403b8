/*
 * Declares a request and reply contract with an out-of-process service, and a global instance that
 * main assigns at startup.
 */
package top.myrest.myflow

/**
 * A service living outside the JVM, reached by method name and string parameters.
 */
interface ExternalService {
    fun sendMessage(method: String, params: Map<String, String>): Map<String, String>
}

lateinit var externalService: ExternalService
