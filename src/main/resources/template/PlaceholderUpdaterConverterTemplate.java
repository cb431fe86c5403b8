/*
 * A source template for a placeholder updater whose value is fetched from the plugin through
 * JsonRpcActionHandlerConverter each time it is asked for.
 */
package {package-name};

import top.myrest.myflow.action.ActionPlaceholderUpdater;
import top.myrest.myflow.enumeration.JsonRpcMethod;
import top.myrest.myflow.plugin.JsonRpcActionHandlerConverter;
import top.myrest.myflow.plugin.PluginMethod;

/**
 * Generated when the plugin is loaded: the placeholder text is the reply of the plugin's own
 * process, script or expression through the json-rpc bridge.
 */
public class {class-name} extends ActionPlaceholderUpdater {

    private static final String EXPRESSION = "{expression}";

    private static final PluginMethod METHOD = {plugin-method};

    {
        // The instance initialiser registers every new instance with the updater cache as soon as
        // it is constructed.
        ActionPlaceholderUpdater.Companion.cache(this);
    }

    @Override
    public String getPlaceholderValue() {
        JsonRpcActionHandlerConverter converter = JsonRpcActionHandlerConverter.INSTANCE;
        // Sends the package name, not the class name as the action handler template does, with a
        // query request built without a parameter.
        return converter.dispatchQuery(
                getClass().getPackageName(), METHOD, EXPRESSION, converter.getRequestJson(null, JsonRpcMethod.QUERY_ACTION)
        );
    }
}
