/*
 * Holds one shared JSON mapper and one shared YAML mapper, both with Kotlin support, plus small
 * helpers that read and write through them.
 */
package top.myrest.myflow.util

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import com.fasterxml.jackson.dataformat.yaml.YAMLParser
import com.fasterxml.jackson.module.kotlin.KotlinModule
import com.fasterxml.jackson.module.kotlin.kotlinModule

object Jackson {
    private val kotlinModule: KotlinModule = kotlinModule()
    private val yamlFactory = YAMLFactory().apply {
        // With this feature off, an empty YAML scalar stays an empty string instead of being read
        // as null.
        configure(YAMLParser.Feature.EMPTY_STRING_AS_NULL, false)
    }

    /**
     * JSON
     */
    val jsonMapper = ObjectMapper()
        .registerModule(kotlinModule)
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

    /**
     * YAML
     */
    val yamlMapper = ObjectMapper(yamlFactory)
        .registerModule(kotlinModule)
        .setPropertyNamingStrategy(PropertyNamingStrategies.KEBAB_CASE)


    /**
     * yamlMapper uses kebab-case names, so a property appName is read from the key app-name.
     */
    inline fun <reified T> readByYaml(yaml: String): T {
        return yamlMapper.readValue(yaml, T::class.java)
    }

    fun toYamlString(value: Any): String {
        return yamlMapper.writeValueAsString(value)
    }

    /**
     * jsonMapper skips unknown properties, so T may declare only the fields it needs.
     */
    inline fun <reified T> readByJson(json: String): T {
        return jsonMapper.readValue(json, T::class.java)
    }

    inline fun <reified T> readByJsonArray(json: String): List<T> {
        // The anonymous TypeReference sits in the inlined body, so it keeps the concrete element
        // type and the items come back as T.
        return jsonMapper.readValue(json, object : TypeReference<List<T>>() {})
    }

    fun toJsonString(value: Any, pretty: Boolean = false): String {
        // Pretty output adds line breaks and indentation; the default gives compact single-line
        // JSON.
        if (pretty) {
            return jsonMapper.writerWithDefaultPrettyPrinter().writeValueAsString(value)
        }

        return jsonMapper.writeValueAsString(value)
    }
}
