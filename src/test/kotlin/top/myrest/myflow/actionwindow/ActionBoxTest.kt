/*
 * Registers a test plugin with three handlers, then checks which of its actions the action box
 * lists and how the box's filter matches a query. Each handler is exposed under a keyword made
 * from its lowercased simple class name. The plugin info is put into the shared Plugins registry
 * once before all tests and removed after them, so both tests read the same registration. The
 * PER_CLASS lifecycle is what lets the BeforeAll and AfterAll methods be plain instance methods.
 */
package top.myrest.myflow.actionwindow

import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import top.myrest.myflow.action.ActionKeywordHandler
import top.myrest.myflow.action.my.AppAboutActionHandler
import top.myrest.myflow.action.platform.LockComputerActionHandler
import top.myrest.myflow.enumeration.PluginState
import top.myrest.myflow.plugin.ParsedPluginInfo
import top.myrest.myflow.plugin.PluginSpecification
import top.myrest.myflow.plugin.Plugins

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ActionBoxTest {

    private val pluginId = "test.action-box"

    /**
     * A handler's class name serves as its key in actionHandlerMap and as the handler string in
     * its props, so the assertions compare class names.
     */
    private val handlers: List<ActionKeywordHandler> = listOf(LockComputerActionHandler(), AppAboutActionHandler(), ActionBoxActionHandler())

    @BeforeAll
    fun register() {
        val spec = PluginSpecification().apply {
            id = pluginId
            actions = handlers.map { handler ->
                PluginSpecification.ActionKeywordProps().apply {
                    this.handler = handler.javaClass.name
                    keywords = listOf(handler.javaClass.simpleName.lowercase())
                    nameBundleId = handler.javaClass.simpleName
                }
            }
        }
        // The info is marked RUNNING, and its handler map is keyed by class name to match the
        // handler field written into each ActionKeywordProps above.
        Plugins.putInfo(
            ParsedPluginInfo(
                path = "",
                specification = spec,
                state = PluginState.RUNNING,
                actionHandlerMap = handlers.associateBy { it.javaClass.name },
            )
        )
    }

    @AfterAll
    fun remove() {
        Plugins.removeInfo(pluginId)
    }

    @Test
    fun `only actions with a hot event are listed, the box itself left out`() {
        val expected = listOf(LockComputerActionHandler::class.java.name)
        // AllActionBoxProps and getAllProps must agree. Filtering by pluginId keeps the actions of
        // other registered plugins out of the comparison.
        assertEquals(expected, AllActionBoxProps().filter { it.pluginId == pluginId }.map { it.keywordProps.handler })
        assertEquals(expected, getAllProps().filter { it.pluginId == pluginId }.map { it.keywordProps.handler })
    }

    @Test
    fun `a query keeps the actions whose name or keyword holds it`() {
        val props = AllActionBoxProps().single { it.pluginId == pluginId }
        // The uppercase query still matches, and the level 3 query text is the lowercased keyword
        // set at registration.
        assertEquals(listOf("lockcomputeractionhandler"), props.getFilteredResults("LOCK").single().queries.filter { it.level == 3 }.map { it.text })
        assertTrue(props.getFilteredResults("nothing like it").isEmpty())
    }
}
