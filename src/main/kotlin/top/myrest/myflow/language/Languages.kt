/*
 * Finds a language file for the runtime language and translates language bundles into that
 * language. findAvailableLanguage tries each candidate type as a file under the parent, then as a
 * classpath resource, and finally scans the parent directory for a file named by prefix plus a
 * type name. translate reads the bundle's languageType, gets a translator from Plugins, and walks
 * maps and mutable object fields recursively, replacing each String value in place.
 */
package top.myrest.myflow.language

import cn.hutool.core.io.FileUtil
import cn.hutool.core.io.resource.ResourceUtil
import cn.hutool.core.util.ClassUtil
import cn.hutool.core.util.ReflectUtil
import org.slf4j.Logger
import top.myrest.myflow.AppInfo
import top.myrest.myflow.enumeration.LanguageType
import top.myrest.myflow.plugin.Plugins
import top.myrest.myflow.plugin.SimpleTranslator
import java.io.File
import java.lang.reflect.Modifier

fun findAvailableLanguage(parent: String, prefix: String, extName: String): Pair<LanguageType?, String?> {
    // Candidates are tried in list order and the first hit wins; e.g. parent "i18n", prefix
    // "app-", extName "yaml" and a type named EN give i18n/app-en.yaml.
    for (type in LanguageType.getAvailableLanguages()[AppInfo.runtimeProps.language] ?: emptyList()) {
        val langYaml = "$parent${File.separator}$prefix${type.name.lowercase()}.$extName"
        File(langYaml).apply {
            if (exists()) {
                return type to FileUtil.readUtf8String(this)
            }
        }
        // Absolute paths skip the classpath lookup; a missing resource throws and the loop moves
        // on to the next type.
        if (!FileUtil.isAbsolutePath(langYaml)) {
            try {
                return type to ResourceUtil.readUtf8Str(langYaml)
            } catch (_: Exception) {
            }
        }
    }

    // 不存在就遍历搜索
    (File(parent).listFiles() ?: emptyArray()).forEach { f ->
        if (f.name.endsWith(".$extName")) {
            val mainName = FileUtil.mainName(f)
            try {
                // The main name minus the prefix is uppercased, so app-en.yaml gives EN; names
                // with no matching constant throw and are skipped.
                val type = LanguageType.valueOf(mainName!!.substring(prefix.length).uppercase())
                return type to FileUtil.readUtf8String(f)
            } catch (_: Exception) {
            }
        }
    }
    // Neither a type nor any text was found.
    return null to null
}

fun translate(languageBundle: Any?) {
    val bundle = languageBundle ?: return
    // Maps are read by the "languageType" key and other objects by the field of that name; a
    // missing value, a value that is not a LanguageType, or one already equal to the runtime
    // language leaves the bundle unchanged.
    val sourceType: LanguageType = when (val languageType = if (bundle is MutableMap<*, *>) bundle["languageType"] else ReflectUtil.getFieldValue(bundle, "languageType")) {
        is LanguageType -> languageType.takeIf { AppInfo.runtimeProps.language != it } ?: return
        else -> return
    }
    // With no translator for this pair of languages, nothing is translated.
    Plugins.getFirstAvailableTranslator(sourceType, AppInfo.runtimeProps.language).apply {
        if (this != null) translate(this, bundle)
    }
}

private fun translate(translator: SimpleTranslator, source: Any?) {
    when (source) {
        null -> return
        is MutableMap<*, *> -> {
            source.forEach { k, v ->
                when {
                    v is String -> ReflectUtil.invoke<Any?>(source, "put", k, translator.translate(v))
                    v.canTraverse() -> translate(translator, v)
                }
            }
        }

        else -> {
            ReflectUtil.getFields(source.javaClass).forEach { f ->
                if (!Modifier.isStatic(f.modifiers) && !Modifier.isFinal(f.modifiers)) {
                    val v = ReflectUtil.getFieldValue(source, f)
                    when {
                        v is String -> ReflectUtil.setFieldValue(source, f, translator.translate(v))
                        v.canTraverse() -> translate(translator, v)
                    }
                }
            }
        }
    }
}

/**
 * Null, primitives, wrappers, annotations, enums, arrays and loggers are not walked; callers test
 * for String before this check.
 */
private fun Any?.canTraverse(): Boolean {
    val value = this ?: return false
    return !value.javaClass.isPrimitive
            && !ClassUtil.isPrimitiveWrapper(value.javaClass)
            && !value.javaClass.isAnnotation
            && !value.javaClass.isEnum
            && !value.javaClass.isArray
            && value !is Logger
}
