/*
 * A source template for a theme provider whose colours come from a plugin query through
 * JsonRpcActionHandlerConverter.
 */
package {package-name};

import androidx.compose.material.Colors;
import top.myrest.myflow.baseimpl.theme.ThemeProvidersKt;
import top.myrest.myflow.component.ThemeProvider;
import top.myrest.myflow.enumeration.JsonRpcMethod;
import top.myrest.myflow.plugin.JsonRpcActionHandlerConverter;
import top.myrest.myflow.plugin.PluginMethod;

/**
 * Generated when the plugin is loaded: the theme is the json reply of the plugin's own process,
 * script or expression through the json-rpc bridge.
 */
public class {class-name} implements ThemeProvider {

    private static final String EXPRESSION = "{expression}";

    private static final PluginMethod METHOD = {plugin-method};

    @Override
    public Colors provideTheme() {
        JsonRpcActionHandlerConverter converter = JsonRpcActionHandlerConverter.INSTANCE;
        String content = converter.dispatchQuery(
                getClass().getPackageName(), METHOD, EXPRESSION, converter.getRequestJson(null, JsonRpcMethod.QUERY_ACTION)
        );
        // readTheme turns the reply text into Compose Colors; each call queries again and nothing
        // is cached here.
        return ThemeProvidersKt.readTheme(content);
    }
}
