/*
 * Encrypts content with the encryptor chosen in the runtime settings and prefixes the output with
 * that encryptor's scrambled class name. Decrypt uses that prefix to find the matching encryptor
 * among the plugins, independent of the current settings. The chosen encryptor is cached in an
 * atomic reference and looked up again whenever the configured plugin id or algorithm name
 * changes. If no plugin matches, a built-in simple encryptor is used and written back to the
 * settings.
 */
package top.myrest.myflow.data

import java.util.concurrent.atomic.AtomicReference

import org.slf4j.LoggerFactory

import top.myrest.myflow.AppInfo
import top.myrest.myflow.config.ConfigProps
import top.myrest.myflow.constant.AppConsts
import top.myrest.myflow.plugin.Plugins
import top.myrest.myflow.util.Jackson
import top.myrest.myflow.util.javaClassName

object DataSecurities {

    private val log = LoggerFactory.getLogger(this::class.java)

    private data class EncryptorWrapper(
        val pluginId: String,
        val algorithmName: String,
        val encryptor: DataEncryptor,
    )

    private val encryptorRef = AtomicReference<EncryptorWrapper?>(null)

    fun encrypt(content: String): String {
        val encryptor = getEncryptor()
        val name = AlgorithmNameEncryptor.encrypt(encryptor.javaClassName)
        val ciphertext = encryptor.encrypt(content)
        return "$name:$ciphertext"
    }

    fun decrypt(content: String): String {
        // The split happens only at the first ':', so the ciphertext may itself contain colons. A
        // missing colon or an empty name (idx below 1) is logged and yields an empty string.
        val idx = content.indexOf(':')
        if (idx < 1) {
            log.error("invalid decryption content: {}", content)
            return ""
        }
        var encryptor: DataEncryptor? = null
        val ciphertext = content.substring(idx + 1)
        val name = AlgorithmNameEncryptor.decrypt(content.substring(0, idx))
        // The first plugin whose dataEncryptors map has the decoded name as a key wins. Decryption
        // succeeds only if that map is keyed the way encrypt names the encryptor.
        for (pluginInfo in Plugins.listPluginInfo(true)) {
            encryptor = pluginInfo.dataEncryptors.get(name)
            if (encryptor != null) {
                break
            }
        }
        if (encryptor == null) {
            log.error("encryptor not found: {}, {}", name, content)
            return ""
        }
        return encryptor.decrypt(ciphertext)
    }

    private fun getEncryptor(): DataEncryptor {
        val encryptor = encryptorRef.get()
        val encryptAlgorithm = AppInfo.runtimeProps.encryptAlgorithm
        // The cached encryptor is reused only while the settings still name the same plugin id and
        // algorithm name.
        if (encryptor != null) {
            if (encryptor.pluginId == encryptAlgorithm.pluginId &&
                encryptor.algorithmName == encryptAlgorithm.algorithmName
            ) {
                return encryptor.encryptor
            }
        }
        for (pluginInfo in Plugins.listPluginInfo(true)) {
            if (pluginInfo.specification.id == encryptAlgorithm.pluginId) {
                for (dataEncryptor in pluginInfo.dataEncryptors.values) {
                    if (dataEncryptor.algorithmName == encryptAlgorithm.algorithmName) {
                        encryptorRef.set(
                            EncryptorWrapper(
                                encryptAlgorithm.pluginId,
                                encryptAlgorithm.algorithmName,
                                dataEncryptor
                            )
                        )
                        return dataEncryptor
                    }
                }
            }
        }
        log.info("data encryptor algorithm not found: {}", Jackson.toJsonString(encryptAlgorithm))
        val encryptorWrapper = EncryptorWrapper(
            "top.myrest.myflow.builtin",
            AppConsts.SIMPLE_ENCRYPTOR,
            SimpleDataEncryptor(),
        )
        // Writing the fallback into the settings makes the next call match the cached wrapper
        // instead of scanning the plugins again.
        AppInfo.runtimeProps.encryptAlgorithm = ConfigProps.EncryptAlgorithm(
            encryptorWrapper.pluginId,
            encryptorWrapper.algorithmName
        )
        encryptorRef.set(encryptorWrapper)
        return encryptorWrapper.encryptor
    }

}
