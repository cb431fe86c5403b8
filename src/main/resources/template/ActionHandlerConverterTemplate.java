/*
 * A source template whose brace placeholders are filled in to make an action handler for one
 * plugin entry. Its argument mode asks for nothing while accepting every argument type, and each
 * query is handed to JsonRpcActionHandlerConverter with the class name, the plugin method and the
 * expression, which returns the results.
 */
package {package-name};

import java.util.List;

import kotlin.Pair;
import top.myrest.myflow.action.ActionParam;
import top.myrest.myflow.action.ActionRequireArgHandler;
import top.myrest.myflow.action.ActionResult;
import top.myrest.myflow.enumeration.ActionArgMode;
import top.myrest.myflow.enumeration.ActionArgType;
import top.myrest.myflow.plugin.JsonRpcActionHandlerConverter;
import top.myrest.myflow.plugin.PluginMethod;

/**
 * Generated when the plugin is loaded: the query is answered by the plugin's own process, script
 * or expression through the json-rpc bridge.
 */
public class {class-name} extends ActionRequireArgHandler {

    // The value is substituted inside a Java string literal, so it must be valid literal content.
    private static final String EXPRESSION = "{expression}";

    private static final PluginMethod METHOD = {plugin-method};

    // Built once per instance and returned as is on every call.
    private final Pair<ActionArgMode, List<ActionArgType>> argRequireMode =
            new Pair<>(ActionArgMode.NOTHING, ActionArgType.Companion.getAllTypes());

    @Override
    public Pair<ActionArgMode, List<ActionArgType>> getArgRequireMode() {
        return argRequireMode;
    }

    @Override
    public List<ActionResult> queryArgAction(ActionParam param) {
        // Passes the generated class's full name together with the method, the expression and the
        // query parameters.
        return JsonRpcActionHandlerConverter.INSTANCE.queryAndConvert(getClass().getName(), METHOD, EXPRESSION, param);
    }
}
