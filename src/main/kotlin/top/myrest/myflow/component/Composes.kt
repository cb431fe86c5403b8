/*
 * Holds process-wide UI state and helpers as a singleton. Per-pin values live in a two-level
 * concurrent map keyed by pin id and then by a call-site or lambda-class key. remember, cacheState
 * and the function page variants read and write that map, mostly through getOrCreate, and
 * removeStateCache drops a whole pin at once. Language-bound values are cached per supplier class
 * and computed again when the current bundle object changes. Images pass through resolveLogo,
 * getPainter, openStream and readPainter, and painters for string paths stay cached for the life
 * of the process.
 */
package top.myrest.myflow.component

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.currentCompositeKeyHash
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.SaverScope
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.res.loadImageBitmap
import androidx.compose.ui.res.loadSvgPainter
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import java.awt.GraphicsEnvironment
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.roundToInt
import kotlin.random.Random
import org.slf4j.LoggerFactory
import top.myrest.myflow.AppInfo
import top.myrest.myflow.action.ActionResultCallback
import top.myrest.myflow.enumeration.ActionKeywordScene
import top.myrest.myflow.event.ActionTextChangedEvent
import top.myrest.myflow.event.EventBus
import top.myrest.myflow.plugin.Plugins

/**
 * Compose helpers and the UI state shared by the action window and the plugins.
 */
object Composes {

    private val log = LoggerFactory.getLogger(Composes::class.java)

    /**
     * While this is null, the action window content renders nothing and emitActionTextChangedEvent
     * defaults to an empty text.
     */
    var actionWindowProvider: ActionWindowProvider? = null

    /**
     * While this is null, the pluginId form of pinOrOpenExist returns null.
     */
    var apis: AppApis? = null

    /**
     * The callback of the result currently selected in the list, if any.
     */
    var currentSelectedResultCallback: ActionResultCallback? = null

    /**
     * The pin of the main tab, where every keyword can be typed.
     */
    val mainPin = ActionKeywordPin(
        "top.myrest.myflow.builtin",
        "main",
        "*",
        "main",
        ActionKeywordScene.MAIN,
        null,
        true,
        true,
        "logo.png",
        null,
        "",
    )

    /**
     * States kept per pin id, then per key. They outlive the composition and are dropped by
     * [removeStateCache].
     */
    private val stateCache = ConcurrentHashMap<String, ConcurrentHashMap<String, Any>>()

    /**
     * Values computed for a language, per computing lambda class.
     */
    private val languageCache = ConcurrentHashMap<Class<*>, Pair<Any?, Any?>>()

    /**
     * Keyed by the source string; failed loads are not stored, so they are tried again on the next
     * call.
     */
    private val painterCache = ConcurrentHashMap<String, Painter>()

    /**
     * Keeps the value created by [init] for this call site under the pin, or under [name] when it
     * is given, until the pin's states are removed.
     */
    @Composable
    fun <T> remember(pinId: String, name: String = "", init: () -> T): T {
        // With no name, the key is the base-36 composite key hash, so each call site gets its own
        // value; a name lets several call sites share one value.
        val key = name.ifEmpty { currentCompositeKeyHash.toString(36) }
        return getOrCreate(pinId, key, init)
    }

    /**
     * Keeps the value created by [init] under the pin, one per [init] lambda class, until the
     * pin's states are removed. Callable outside composition.
     */
    fun <T> cacheState(pinId: String, init: () -> T): T {
        // The key is the lambda's class, so every call through the same lambda expression gets the
        // same value, even when it captures different variables.
        return getOrCreate(pinId, init.javaClass.name, init)
    }

    /**
     * Keeps the value created by [supplier] for this call site under the page's pin. Neighbouring
     * calls share the composite key, so the supplier's class, distinct at each call, tells them apart.
     */
    @Composable
    fun <T> FuncPageScope.remember4FuncPage(supplier: () -> T): T {
        // The pin comes from the page scope, so removeStateCache for that pin also drops this
        // value.
        val key = currentCompositeKeyHash.toString(36) + supplier.javaClass.name
        return getOrCreate(pin.pinId, key, supplier)
    }

    /**
     * Like [remember4FuncPage], but the value is kept in the form [saver] gives it when it leaves
     * the composition, and restored from that form when the page is shown again.
     */
    @Suppress("UNCHECKED_CAST")
    @Composable
    fun <T : Any> FuncPageScope.rememberSaveable4FuncPage(saver: Saver<T, *>, init: () -> T): T {
        val key = currentCompositeKeyHash.toString(36)
        // Shares the pin's map with getOrCreate, but stores the saved form directly instead of a
        // wrapped value.
        val states = stateCache.computeIfAbsent(pin.pinId) { ConcurrentHashMap() }
        val valueSaver = saver as Saver<T, Any>
        // Compose's own remember keeps the value while the page is composed, and the cache
        // supplies it only when the page returns; a stored form that restores to null falls back
        // to init.
        val value = androidx.compose.runtime.remember { states[key]?.let { valueSaver.restore(it) } ?: init() }
        DisposableEffect(value) {
            onDispose {
                // A SaverScope that accepts everything lets any value be saved; when save returns
                // null, the previously stored form is kept.
                with(valueSaver) { SaverScope { true }.save(value) }?.let { states[key] = it }
            }
        }
        return value
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> getOrCreate(pinId: String, key: String, init: () -> T): T {
        // computeIfAbsent creates the pin map and each value atomically per key, so concurrent
        // callers see a single value.
        val states = stateCache.computeIfAbsent(pinId) { ConcurrentHashMap() }
        // Wrapped, so a null value is kept as well.
        return (states.computeIfAbsent(key) { arrayOf<Any?>(init()) } as Array<Any?>)[0] as T
    }

    fun removeStateCache(pinId: String) {
        // Drops every value of the pin at once, so the next remember for that pin calls init
        // again.
        stateCache.remove(pinId)
    }

    /**
     * Runs [supplier] once per language; the value is computed again after the language changes.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> cacheByCurrentLanguage(supplier: () -> T): T {
        val language = AppInfo.currLanguageBundle
        // Keyed by the supplier class, so captured values take no part in the key.
        val cached = languageCache[supplier.javaClass]
        // This is an identity check, so a new bundle object counts as a language change even when
        // it equals the old one.
        if (cached != null && cached.first === language) {
            return cached.second as T
        }
        val value = supplier()
        // Replaces the entry for the class; concurrent first calls may each run the supplier.
        languageCache[supplier.javaClass] = language to value
        return value
    }

    /**
     * Asks the handlers to query the text of the pin again, by default the current action text.
     */
    fun emitActionTextChangedEvent(pin: ActionKeywordPin, text: String = actionWindowProvider?.action ?: "") {
        // The default text is read when the call is made, before the event is emitted.
        EventBus.emit(ActionTextChangedEvent(pin, text))
    }

    /**
     * Pixels of the default screen for the given size.
     */
    fun roundToPx(dp: Dp): Int {
        // A headless environment has no screen, so a scale of 1 is used.
        val scale = if (GraphicsEnvironment.isHeadless()) 1.0
        else GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice.defaultConfiguration.defaultTransform.scaleX
        // E.g. 10.dp on a screen scaled by 1.5 gives 15 px; a result ending in .5 rounds up.
        return (dp.value * scale).roundToInt()
    }

    /**
     * Each channel is drawn from 0 to 255 independently, and alpha stays opaque.
     */
    fun randomColor(): Color = Color(Random.nextInt(256), Random.nextInt(256), Random.nextInt(256))

    /**
     * The logo to show for a plugin's handler: [logo] when given, else the logo that the plugin
     * declares for the handler. A relative path is looked up in the plugin's class path. The second
     * value tells whether the result differs from [logo].
     */
    fun resolveLogo(pluginId: String, handler: String?, logo: Any?): Pair<Any?, Boolean> {
        val pluginInfo = Plugins.getInfo(pluginId)
        var target: Any? = logo
        // The plugin specification is consulted only when no logo was passed, and the first action
        // with the same handler wins.
        if (target == null && !handler.isNullOrBlank()) {
            target = pluginInfo?.specification?.actions?.firstOrNull { it.handler == handler }?.logo
        }
        // Only a non-blank string that is not an existing file is tried as a class path resource;
        // e.g. a declared "icons/a.png" inside the plugin's jar becomes its resource url, and the
        // result then counts as changed.
        if (target is String && target.isNotBlank() && !File(target).exists()) {
            val url = pluginInfo?.classLoader?.getResource(target)
            if (url != null) {
                target = url.toString()
            }
        }
        // Equality, not identity, sets the flag, so a logo returned unchanged gives false.
        return target to (target != logo)
    }

    /**
     * A painter for a painter, image, bytes, file or a path (file, url or class path resource).
     * Null when nothing can be read.
     */
    fun getPainter(source: Any?): Painter? {
        return when (source) {
            null -> null
            is Painter -> source
            is ImageBitmap -> BitmapPainter(source)
            is BufferedImage -> BitmapPainter(source.toComposeImageBitmap())
            is ByteArray -> readPainter("", ByteArrayInputStream(source))
            is File -> getPainter(source.absolutePath)
            is String -> {
                if (source.isBlank()) return null
                // A cached painter is returned as it is, even if the file has changed since.
                painterCache[source]?.let { return it }
                // use closes the stream after decoding, and also when decoding fails.
                val painter = openStream(source)?.use { readPainter(source, it) } ?: return null
                painterCache[source] = painter
                painter
            }
            else -> null
        }
    }

    private fun openStream(path: String): InputStream? {
        return try {
            val file = File(path)
            // Order matters: an existing file wins, then any path containing ":/" is opened as a
            // url (such as a jar: or file: url from resolveLogo), and anything else is looked up
            // on the class path, the context class loader first and then this class's loader.
            when {
                file.isFile -> file.inputStream()
                path.contains(":/") -> URL(path).openStream()
                else -> Thread.currentThread().contextClassLoader?.getResourceAsStream(path)
                    ?: Composes::class.java.classLoader.getResourceAsStream(path)
            }
        } catch (e: Exception) {
            // Any failure to open, a malformed url included, is logged and yields null.
            log.warn("read image failed: {}", path, e)
            null
        }
    }

    private fun readPainter(path: String, stream: InputStream): Painter? {
        return try {
            // The extension check ignores case, so e.g. LOGO.SVG loads as a vector image and
            // everything else as a bitmap.
            if (path.endsWith(".svg", true)) {
                loadSvgPainter(stream, Density(1f))
            } else {
                BitmapPainter(loadImageBitmap(stream))
            }
        } catch (e: Exception) {
            // Decode errors are logged and give null, which getPainter does not cache.
            log.warn("decode image failed: {}", path, e)
            null
        }
    }
}
