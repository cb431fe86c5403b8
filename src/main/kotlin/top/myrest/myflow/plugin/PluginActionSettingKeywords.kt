/*
 * Maps any input string to a new, empty list of action keyword props.
 */
package top.myrest.myflow.plugin

/**
 * 插件动作关键字设置
 */
object PluginActionSettingKeywords : (String) -> List<PluginSpecification.ActionKeywordProps>
{
    override fun invoke(it: String) = arrayListOf<PluginSpecification.ActionKeywordProps>()
}
