/*
 * A plugin implements encrypt and decrypt on whole strings. The settings page matches the saved
 * choice on plugin id plus algorithmName, so renaming the algorithm makes a saved choice stop
 * matching.
 */
package top.myrest.myflow.data

import top.myrest.myflow.component.SettingsContent

/**
 * 同步数据的加密算法，由插件在 plugin-spec.yml 的 data-encryptors 中提供
 */
interface DataEncryptor {

    val algorithmName: String

    fun encrypt(content: String): String

    fun decrypt(content: String): String

    /**
     * Settings of the algorithm, offered beside it on the data sync page; null when it has none.
     */
    val settingsContent: SettingsContent?
        get() = null
}
