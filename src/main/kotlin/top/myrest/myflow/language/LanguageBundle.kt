/*
 * Plain mutable properties with defaults, so the YAML mapper can fill a new LanguageBundle from a
 * language file; the nested classes mirror the file's sections. The companion loads the bundle
 * into AppInfo.currLanguageBundle and resolves dotted text ids. It walks map keys or declared
 * fields by reflection, trying a plugin's bundle first and then the app's.
 */
package top.myrest.myflow.language

import cn.hutool.core.io.resource.ResourceUtil
import cn.hutool.core.util.ReflectUtil
import top.myrest.myflow.AppInfo
import top.myrest.myflow.enumeration.LanguageType
import top.myrest.myflow.plugin.Plugins
import top.myrest.myflow.util.Jackson

/**
 * Texts of the app in one language, read from `language/<language>.yml` (for example
 * `language/en_us.yml`), on disk next to the working directory or on the classpath.
 */
class LanguageBundle {

    /**
     * Set by read after parsing, so any value written in the yml is replaced by the language
     * actually found.
     */
    var languageType: LanguageType = LanguageType.EN_US

    var appName: String = ""

    /**
     * Put between two words: a space in English, nothing in Chinese.
     */
    var wordSep: String = ""

    var actionBox: String = ""

    var inputLicense: String = ""

    /**
     * Every property and section starts with an empty default, so a key missing from the yml keeps
     * that default instead of becoming null.
     */
    var shared: Shared = Shared()

    var phrase: Phrase = Phrase()

    var symbol: Symbol = Symbol()

    var fileAction: FileAction = FileAction()

    var calculator: Calculator = Calculator()

    var action: Action = Action()

    /**
     * Single words and short names used all over the app.
     */
    class Shared {
        var about: String = ""
        var account: String = ""
        var activate: String = ""
        var activated: String = ""
        var algorithm: String = ""
        var app: String = ""
        var append: String = ""
        var back: String = ""
        var batch: String = ""
        var buy: String = ""
        var clipboard: String = ""
        var command: String = ""
        var computer: String = ""
        var copy: String = ""
        var copyResult: String = ""
        var createdTime: String = ""
        var data: String = ""
        var delete: String = ""
        var disable: String = ""
        var displays: String = ""
        var dragFileHere: String = ""
        var edit: String = ""
        var emptyTrash: String = ""
        var enable: String = ""
        var encryption: String = ""
        var execute: String = ""
        var expired: String = ""
        var file: String = ""
        var fixedText: String = ""
        var focused: String = ""
        var format: String = ""
        var forward: String = ""
        var global: String = ""
        var hotEvent: String = ""
        var ignoreCase: String = ""
        var image: String = ""
        var inactive: String = ""
        var indexing: String = ""
        var insert: String = ""
        var install: String = ""
        var installed: String = ""
        var keyword: String = ""
        var keywords: String = ""
        var licenseExpired: String = ""
        var lock: String = ""
        var login: String = ""
        var logout: String = ""
        var matchRegex: String = ""
        var moreSettings: String = ""
        var noContent: String = ""
        var none: String = ""
        var onTrial: String = ""
        var open: String = ""
        var pin: String = ""
        var plugin: String = ""
        var plugins: String = ""
        var quit: String = ""
        var reindex: String = ""
        var remove: String = ""
        var rename: String = ""
        var renew: String = ""
        var replace: String = ""
        var restart: String = ""
        var review: String = ""
        var run: String = ""
        var save: String = ""
        var screenSaver: String = ""
        var screenshot: String = ""
        var search: String = ""
        var settings: String = ""
        var shutdown: String = ""
        var sleep: String = ""
        var startIndex: String = ""
        var stop: String = ""
        var store: String = ""
        var supports: String = ""
        var sync: String = ""
        var taskViewer: String = ""
        var text: String = ""
        var trialExpired: String = ""
        var tryLater: String = ""
        var ungrouped: String = ""
        var uninstall: String = ""
        var unnamed: String = ""
        var unpin: String = ""
        var update: String = ""
    }

    class Phrase {
        var unlimited: String = ""
        var dateFormat: DateFormat = DateFormat()
        var file: File = File()
        var general: General = General()
        var timing: Timing = Timing()

        /**
         * Words put after a number to tell how long ago something happened.
         */
        class DateFormat {
            var momentAgo: String = ""
            var minuteAgo: CountText = CountText()
            var hourAgo: CountText = CountText()
            var dayAgo: CountText = CountText()
            var weekAgo: CountText = CountText()
            var monthAgo: CountText = CountText()
            var yearAgo: CountText = CountText()
        }

        class File {
            var fileCount: CountText = CountText()
        }

        class General {
            var createdAt: String = ""
            var sortBy: String = ""
            var text: String = ""
        }

        class Timing {
            var day: String = ""
            var hour: String = ""
            var minute: String = ""
            var second: String = ""
            var startAt: String = ""
            var endAt: String = ""
        }
    }

    class Symbol {
        var colon: String = ""
    }

    class FileAction {
        var backspaceRemoveFile: String = ""
        var filenameWithExtension: String = ""
        var onlyExtension: String = ""
        var onlyFilename: String = ""
        var replaceAll: String = ""
        var unwrapFolder: String = ""
    }

    class Calculator {
        var copyBinary: String = ""
        var copyDouble: String = ""
        var copyFull: String = ""
        var copyHex: String = ""
        var copyInt: String = ""
        var copyOctal: String = ""
    }

    class Action {
        var fileOperation: FileOperation = FileOperation()

        class FileOperation {
            var hideOperation: String = ""
            var showOperation: String = ""
        }
    }

    /**
     * A word that takes the count before it: [one] for a count of 1, [other] for any other count.
     */
    class CountText {
        var one: String = ""
        var other: String = ""

        /**
         * The count is truncated to Long first: fileCount[1] and fileCount[1.9] give one, while
         * fileCount[0] and fileCount[3] give other.
         */
        operator fun get(count: Number): String = if (count.toLong() == 1L) one else other
    }

    companion object {

        /**
         * Makes the bundle of the runtime language the current one.
         */
        fun load() {
            // The current bundle is swapped as one object, so getById calls after this see only
            // the new texts.
            AppInfo.currLanguageBundle = read()
        }

        /**
         * Reads the bundle of the runtime language. Where no file of that language exists, the
         * closest one (English at last) is read and machine translated when a translator plugin
         * can do it.
         */
        internal fun read(): LanguageBundle {
            // When no content comes back, the English file on the classpath is parsed and the type
            // falls back to EN_US below.
            val (type, content) = findAvailableLanguage("language", "", "yml")
            val bundle = Jackson.yamlMapper.readValue(content ?: ResourceUtil.readUtf8Str("language/en_us.yml"), LanguageBundle::class.java)
            bundle.languageType = type ?: LanguageType.EN_US
            // languageType is assigned before this call, so the bundle passed in already carries
            // the language that was found.
            translate(bundle)
            return bundle
        }

        /**
         * The text of [bundleId] in the language bundle of the plugin [pluginId].
         */
        fun getBy(pluginId: String, bundleId: String): String {
            // An unknown plugin id or a plugin without a bundle gives null, and find then goes
            // straight to the app's bundle.
            return getById(Plugins.getInfo(pluginId)?.languageBundle, bundleId)
        }

        /**
         * The text of [bundleId] in [bundle]. An id is a dotted path such as `shared.about`; ids
         * joined by `+` give their texts one after the other. A path missing in [bundle] is looked
         * up in the app's bundle, and is shown as it is when missing there too.
         */
        fun getById(bundle: Any?, bundleId: String): String {
            // For "symbol.colon+shared.copy" the two texts are joined with no separator. A part
            // found nowhere is echoed, so "x.y" yields "x.y", and an empty id yields "". An id
            // part cannot itself contain '+'.
            return bundleId.split('+').joinToString("") { id ->
                find(bundle, id) ?: find(AppInfo.currLanguageBundle, id) ?: id
            }
        }

        /**
         * Resolves one dot-separated segment at a time. It uses a map key or a declared field read
         * through ReflectUtil, then recurses on the rest. For example, "phrase.timing.day" goes
         * LanguageBundle to Phrase to Timing to the day string.
         */
        private fun find(source: Any?, path: String): String? {
            if (source == null || path.isEmpty()) return null
            // A map is first asked for the whole path, so a flat key such as "a.b" wins over a
            // nested a → b lookup.
            if (source is Map<*, *>) {
                (source[path] as? String)?.let { return it }
            }
            val dot = path.indexOf('.')
            val key = if (dot < 0) path else path.substring(0, dot)
            val child = when (source) {
                is Map<*, *> -> source[key]
                else -> ReflectUtil.getField(source.javaClass, key)?.let { ReflectUtil.getFieldValue(source, it) }
            }
            // Only a String leaf counts: "phrase.file.fileCount" ends on a CountText, gives null,
            // and falls through to the caller's fallback.
            return if (dot < 0) child as? String else find(child, path.substring(dot + 1))
        }
    }
}

/**
 * The text of this id in the built-in plugin's bundle or the app's bundle.
 */
val String.bundle: String
    get() = LanguageBundle.getBy("top.myrest.myflow.builtin", this)
