/*
 * Implemented by plugins. Plugins.getFirstAvailableTranslator picks the first running one whose
 * supported languages include both source and target.
 */
package top.myrest.myflow.language

import top.myrest.myflow.enumeration.LanguageType

/**
 * Machine translation offered by a plugin.
 */
interface Translator {

    fun getSupportLanguages(): Collection<LanguageType>

    fun translate(text: String, source: LanguageType, target: LanguageType): String
}
