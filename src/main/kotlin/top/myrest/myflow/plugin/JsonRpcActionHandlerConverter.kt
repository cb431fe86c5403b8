/*
 * Turns a plugin handler's query into a list of ActionResult by sending a JSON-RPC style request
 * map to the plugin through HTTP, a Python script, a command line or a QLExpress expression, then
 * decoding the reply. queryAndConvert builds the request with getRequestJson and runs it through
 * dispatchQuery, or through queryByQe for QLExpress. A reply naming a .json file is replaced by
 * that file's text, and the decoded list goes to convertResults. convertResults maps each entry
 * onto ActionResult and wraps callback entries in closures. Those closures later send a new
 * request through dispatchQuery with the same plugin, method and expression.
 */
package top.myrest.myflow.plugin

import cn.hutool.core.bean.BeanUtil
import cn.hutool.core.codec.Base64
import cn.hutool.core.io.FileUtil
import cn.hutool.http.HttpUtil

import com.fasterxml.jackson.core.type.TypeReference
import com.ql.util.express.DefaultContext

import top.myrest.myflow.AppInfo
import top.myrest.myflow.account.UserInfos
import top.myrest.myflow.action.ACTION_DEFAULT_SCORE
import top.myrest.myflow.action.ActionParam
import top.myrest.myflow.action.ActionResult
import top.myrest.myflow.action.ActionResultCallback
import top.myrest.myflow.action.ActionResultTitle
import top.myrest.myflow.action.QeActionHandler
import top.myrest.myflow.component.Composes
import top.myrest.myflow.enumeration.ActionMethod
import top.myrest.myflow.enumeration.ActionTitleType
import top.myrest.myflow.enumeration.ActionWindowBehavior
import top.myrest.myflow.enumeration.JsonRpcMethod
import top.myrest.myflow.enumeration.SortOrder
import top.myrest.myflow.language.LanguageBundle
import top.myrest.myflow.util.Jackson
import top.myrest.myflow.util.Pythons
import top.myrest.myflow.util.Runtimes
import top.myrest.myflow.util.asBool
import top.myrest.myflow.util.toFile

object JsonRpcActionHandlerConverter {

    /**
     * Entry point for a handler query; the handler name is looked up only to find its pluginId,
     * which then drives path and language bundle lookups.
     */
    @Suppress("UNCHECKED_CAST")
    fun queryAndConvert(
        handlerName: String,
        method: PluginMethod,
        expression: String,
        param: ActionParam
    ): List<ActionResult> {
        val json = getRequestJson(param, JsonRpcMethod.QUERY_ACTION)
        // An unregistered handler yields a blank id rather than failing here.
        val pluginId = Plugins.getActionHandler(handlerName)?.pluginId ?: ""

        // QLExpress returns objects directly, so it skips the string-reply parsing below.
        if (method == PluginMethod.QL_EXPRESS) {
            return queryByQe(pluginId, handlerName, expression, param, json)
        }

        val results = dispatchQuery(pluginId, method, expression, json)
        // A blank reply means no results; dispatchQuery returns "" for a blank expression.
        if (results.isBlank()) {
            return listOf()
        }
        // A reply ending in .json is taken as a file path: "./out.json" is resolved against the
        // plugin's path, any other path is used as given. When the file does not exist, the reply
        // text itself is parsed.
        val finalResults: String = if (results.endsWith(".json")) {
            val file = if (results.startsWith('.')) {
                FileUtil.file(Plugins.getInfo(pluginId)?.path ?: "", results)
            } else {
                FileUtil.file(results)
            }
            if (file.exists()) FileUtil.readUtf8String(file) else results
        } else {
            results
        }
        // The reply must decode to a JSON array whose items are objects, since convertResults
        // casts each item to a Map.
        val actionResults = Jackson.jsonMapper.readValue(
            finalResults, 
            object : TypeReference<List<Any>>() {}
        )
        return convertResults(pluginId, actionResults, handlerName, method, expression)
    }

    /**
     * QL_EXPRESS 模式：执行QLExpress表达式获取返回结果
     * 若返回List则转换为List<ActionResult>
     */
    @Suppress("UNCHECKED_CAST")
    private fun queryByQe(
        pluginId: String,
        handlerName: String,
        expression: String,
        param: ActionParam,
        json: Map<String, Any?>
    ): List<ActionResult> {
        // Context layering order matters: request keys (body, language, method, openId) go in
        // first, bean fields of param overwrite any same-named key, then args become arg0, arg1
        // and so on, e.g. args ["a","b"] give arg0="a", arg1="b".
        val ctx = DefaultContext<String, Any?>()
        ctx.putAll(json)
        ctx.putAll(BeanUtil.beanToMap(param))
        param.args.forEachIndexed { index, arg -> ctx["arg$index"] = arg }
        val logo = Composes.resolveLogo(pluginId, handlerName, null).first

        // Each executed result whose value is a List is expanded through convertResults; any other
        // result is kept as is, and flatMap joins them into one list.
        val result = QeActionHandler.executeAsResults(
            resolveQlexpress(expression), ctx
        ).flatMap {
            when (val ret = it.result) {
                is List<*> -> {
                    convertResults(pluginId, ret as List<Any>, handlerName, PluginMethod.QL_EXPRESS, expression)
                }
                else -> {
                    listOf(it)
                }
            }
        }
        // A resolved logo overrides the logo on every result, including logos set by converted
        // entries.
        return if (logo != null) {
            result.map { r -> r.copy(logo = logo) }
        } else {
            result
        }
    }

    /**
     * Preconditions per entry: "title" must be present as a list of string maps, "score" must
     * decode as Int, and "subtitle", "actionId" and "logo" must be strings when present. A
     * mismatched type throws a cast exception for the whole query.
     */
    @Suppress("UNCHECKED_CAST")
    private fun convertResults(
        pluginId: String, 
        actionResults: List<Any>, 
        handlerName: String,
        method: PluginMethod,
        expression: String
    ): List<ActionResult> {
        return actionResults.map { item ->
            val result = item as Map<String, Any>
            val title = result["title"] as List<Map<String, String>>
            val callbacks = result["callbacks"] as List<Map<String, Any>>? ?: emptyList()
            // When set, subtitle, title values and callback labels are treated as ids and looked
            // up in the plugin's language bundle.
            val shouldAssignBundle = result["shouldAssignBundle"]?.toString()?.asBool() ?: false
            val languageBundle = if (shouldAssignBundle) {
                Plugins.getInfo(pluginId)?.languageBundle
            } else null
            var subtitle = result.getOrDefault("subtitle", "") as String
            if (shouldAssignBundle) {
                subtitle = LanguageBundle.getById(languageBundle, subtitle)
            }
            val actionId = result.getOrDefault("actionId", "") as String
            val score = result.getOrDefault("score", ACTION_DEFAULT_SCORE) as Int
            val logo = result["logo"] as String?
            ActionResult(
                actionId = actionId,
                score = score,
                logo = logo,
                title = title.map {
                    // The type defaults to PLAIN_TITLE and is uppercased, so "plain_title" works;
                    // an unknown name makes valueOf throw.
                    val titleType =
                        it.getOrDefault("type", "PLAIN_TITLE").uppercase()
                    var value = it.getOrDefault("value", "")
                    if (shouldAssignBundle) {
                        value = LanguageBundle.getById(languageBundle, value)
                    }
                    ActionResultTitle(
                        value,
                        ActionTitleType.valueOf(titleType)
                    )
                },
                subtitle = subtitle,
                result = result["result"],
                callbacks = callbacks.map { callback ->
                    var label = callback.getOrDefault("label", "") as String
                    if (shouldAssignBundle) {
                        label = LanguageBundle.getById(languageBundle, label)
                    }
                    // Defaults are no actionMethod, SortOrder NONE, HIDE_IF_POSSIBLE and
                    // showNotify true. Only actionMethod is uppercased; the other enum names must
                    // match exactly.
                    ActionResultCallback(
                        icon = callback["icon"],
                        label = label,
                        result = callback["result"],
                        actionMethod = callback["actionMethod"]?.toString()?.uppercase()
                            ?.let { methodName -> ActionMethod.valueOf(methodName) },
                        actionCallback = callback["actionCallback"]?.let { actionCallback ->
                            { result ->
                                val callbackJson = getRequestJson(
                                    mapOf(
                                        "actionCallback" to actionCallback,
                                        "result" to result
                                    ), JsonRpcMethod.ACTION_CALLBACK
                                )
                                // The callback request body carries the original actionCallback
                                // value plus the result handed to the closure, sent as
                                // ACTION_CALLBACK to the same plugin endpoint; the reply string is
                                // the closure's value.
                                dispatchQuery(pluginId, method, expression, callbackJson)
                            }
                        },
                        sortOrder = SortOrder.valueOf(
                            callback.getOrDefault(
                                "sortOrder", 
                                SortOrder.NONE.name
                            ) as String
                        ),
                        actionWindowBehavior = ActionWindowBehavior.valueOf(
                            callback.getOrDefault(
                                "actionWindowBehavior",
                                ActionWindowBehavior.HIDE_IF_POSSIBLE.name
                            ) as String
                        ),
                        showNotify = callback.getOrDefault("showNotify", true) as Boolean
                    )
                },
                executedCallback = result["executedCallback"]?.let { executedCallback ->
                    { result ->
                        val callbackJson = getRequestJson(
                            mapOf(
                                "executedCallback" to executedCallback,
                                "result" to result
                            ), JsonRpcMethod.EXECUTED_CALLBACK
                        )
                        // Same pattern as action callbacks, tagged EXECUTED_CALLBACK with the
                        // entry's executedCallback value in the body.
                        dispatchQuery(pluginId, method, expression, callbackJson)
                    }
                }
            )
        }
    }

    /**
     * Returns the plugin's raw reply as a string, or "" for a blank expression.
     */
    fun dispatchQuery(
        pluginId: String,
        method: PluginMethod,
        expression: String,
        request: Map<String, Any?>
    ): String {
        if (expression.isBlank()) {
            return ""
        }
        // An expression naming an existing .json file short-circuits to that file's text without
        // contacting the plugin. resolveContent returns its input when the file is missing, so the
        // comparison detects that case and falls through.
        if (expression.endsWith(".json")) {
            val resolved = resolveContent(expression)
            if (resolved != expression) return resolved
        }
        return when (method) {
            PluginMethod.HTTP -> {
                // The request is posted as a JSON body with a 500 ms timeout.
                HttpUtil.post(expression, Jackson.toJsonString(request), 500)
            }
            PluginMethod.PYTHON -> {
                // The request JSON is Base64-encoded into one trailing argument, so spaces and
                // quotes in it cannot split the command line; the plugin's path is passed as a
                // File, or null for an unknown plugin.
                Pythons.execute(
                    "$expression ${Base64.encode(Jackson.toJsonString(request))}",
                    Plugins.getInfo(pluginId)?.path?.toFile()
                )
            }
            PluginMethod.COMMANDLINE -> {
                Runtimes.execute(
                    "$expression ${Base64.encode(Jackson.toJsonString(request))}",
                    Plugins.getInfo(pluginId)?.path?.toFile()
                )
            }
            PluginMethod.QL_EXPRESS -> {
                val ctx = DefaultContext<String, Any?>()
                // Only the request keys are bound here, unlike queryByQe, which also binds param
                // fields and argN values.
                request.forEach { (k, v) -> ctx[k] = v }
                val result = QeActionHandler.execute(resolveQlexpress(expression), ctx)
                // A null result becomes "", which queryAndConvert treats as no results.
                result?.toString() ?: ""
            }
        }
    }

    private fun resolveQlexpress(expression: String): String {
        // Only a .qlexpress suffix makes the expression a file to load; anything else is evaluated
        // as inline source.
        return if (expression.endsWith(".qlexpress")) resolveContent(expression) else expression
    }

    private fun resolveContent(content: String): String {
        val file = FileUtil.file(content)
        // Falls back to returning the input unchanged, which callers compare against to tell
        // whether a file was read.
        return if (file.exists()) FileUtil.readUtf8String(file) else content
    }

    /**
     * The envelope shared by queries and callbacks; openId is blank when no user is held in
     * userInfoRef.
     */
    fun getRequestJson(params: Any?, method: JsonRpcMethod): Map<String, Any?> = mapOf(
        "body" to params,
        "language" to AppInfo.runtimeProps.language,
        "method" to method,
        "openId" to (UserInfos.userInfoRef.get()?.openId ?: "")
    )
}
