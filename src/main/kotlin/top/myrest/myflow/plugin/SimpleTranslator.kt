/*
 * A one-method interface that turns a text into its translation.
 */
package top.myrest.myflow.plugin

/**
 * 固定源语言和目标语言的翻译器
 */
fun interface SimpleTranslator {
    fun translate(text: String): String
}
