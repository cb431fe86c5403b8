package top.myrest.myflow.data

/**
 * 同步数据的加密算法，由插件在 plugin-spec.yml 的 data-encryptors 中提供
 */
interface DataEncryptor {

    val algorithmName: String

    fun encrypt(content: String): String

    fun decrypt(content: String): String
}
