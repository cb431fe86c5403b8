package top.myrest.myflow.baseimpl.action

import cn.hutool.core.io.IoUtil
import cn.hutool.core.util.CharsetUtil
import com.profesorfalken.jpowershell.PowerShell
import java.awt.Desktop
import java.awt.Image
import java.io.File
import java.util.concurrent.atomic.AtomicLong
import org.slf4j.LoggerFactory
import top.myrest.myflow.AppInfo
import top.myrest.myflow.action.ActionKeywordFuncPageContentResult
import top.myrest.myflow.action.ActionKeywordResultWrapper
import top.myrest.myflow.action.ActionKeywordSuggestionResult
import top.myrest.myflow.action.ActionResult
import top.myrest.myflow.action.ActionResultCallback
import top.myrest.myflow.clipboard.Clipboards
import top.myrest.myflow.component.ActionFuncPageResult
import top.myrest.myflow.component.ActionKeywordPin
import top.myrest.myflow.component.Composes
import top.myrest.myflow.enumeration.ActionMethod
import top.myrest.myflow.enumeration.ActionWindowBehavior
import top.myrest.myflow.enumeration.ActionWindowHideWay
import top.myrest.myflow.enumeration.NotifyState
import top.myrest.myflow.event.ActionResultShouldExecuteEvent
import top.myrest.myflow.event.BaseEventListener
import top.myrest.myflow.event.EventExtraDetail

/**
 * Runs the chosen callback of a result: the work named by its [ActionMethod], then its own
 * callback, then the result's executed callback. Afterwards the window does what the callback's
 * [ActionWindowBehavior] says, and a notification tells whether it went well.
 */
open class ActionResultExecutor : BaseEventListener<ActionResultShouldExecuteEvent>(ActionResultShouldExecuteEvent::class.java) {

    private val log = LoggerFactory.getLogger(ActionResultExecutor::class.java)

    /**
     * When the last execution started, in epoch milliseconds.
     */
    protected val lastExecute = AtomicLong(0)

    /**
     * Runs a Python script (a path or a list of arguments) with the Python found on the PATH and
     * returns its output.
     */
    open fun exePython(pyCmd: Any): String {
        val cmd = mutableListOf("python3")
        if (pyCmd is Collection<*>) cmd.addAll(pyCmd.map { it.toString() }) else cmd.add(pyCmd.toString())
        return runCommand(cmd)
    }

    override fun onEvent(detail: EventExtraDetail, event: ActionResultShouldExecuteEvent) {
        val result = event.result
        val callbacks = result.callbacks
        val callback = callbacks.getOrNull(event.index) ?: callbacks.firstOrNull()
        val pin = event.pin ?: Composes.mainPin
        if (callback == null) {
            // a result without callbacks is copied, as its "Copy result" subtitle says
            copy(result.result)
            result.executedCallback?.invoke(result.result)
            applyBehavior(pin, ActionWindowBehavior.NOTHING, event.shouldCloseWindow)
            return
        }
        val value = callback.result ?: result.result
        val ok = try {
            execute(pin, result, callback, value)
            result.executedCallback?.invoke(value)
            true
        } catch (e: Exception) {
            log.error("execute failed: {}", result, e)
            false
        }
        if (callback.showNotify) {
            Composes.actionWindowProvider?.state?.showNotify(if (ok) NotifyState.SUCCESS else NotifyState.FAILURE)
        }
        // a page that opened as the action window's tab stays shown; one in a window of its own may hide it
        val pageShown = callback.actionMethod == ActionMethod.GOTO_FUNC_PAGE &&
            Composes.actionWindowProvider?.getActiveKeywordPin(true)?.scene?.isFuncPage() == true
        applyBehavior(pin, if (pageShown) ActionWindowBehavior.NOTHING else callback.actionWindowBehavior, event.shouldCloseWindow)
    }

    private fun execute(pin: ActionKeywordPin, result: ActionResult, callback: ActionResultCallback, value: Any?) {
        when (callback.actionMethod) {
            ActionMethod.COMMANDLINE -> if (value != null) {
                runCommand(if (value is Collection<*>) value.map { it.toString() } else listOf(value.toString()))
            }
            ActionMethod.POWERSHELL_SINGLE_COMMAND -> if (value != null) {
                val response = PowerShell.executeSingleCommand(value.toString())
                check(!response.isError) { response.commandOutput }
            }
            ActionMethod.PYTHON_SCRIPT -> if (value != null) {
                log.info("python output: {}", exePython(value))
            }
            ActionMethod.OPEN_FILE -> if (value != null) {
                Desktop.getDesktop().open(if (value is File) value else File(value.toString()))
            }
            ActionMethod.COPY_RESULT -> copy(value)
            // a keyword suggestion wraps the page of the keyword's own result
            ActionMethod.GOTO_FUNC_PAGE -> when (val page = if (value is ActionKeywordResultWrapper<*>) value.result else value) {
                is ActionKeywordFuncPageContentResult -> Composes.actionWindowProvider?.pinOrOpenExist(result.pluginId, page)
                is ActionFuncPageResult -> Composes.actionWindowProvider?.pinOrOpenExist(page)
                is ActionKeywordPin -> Composes.actionWindowProvider?.pinOrOpenExist(page)
                else -> log.warn("not a function page: {}", page)
            }
            ActionMethod.SET_TO_ACTION_TEXT -> {
                val text = when {
                    value is String -> value
                    value is ActionKeywordSuggestionResult<*> -> value.suggestion
                    result.result is ActionKeywordSuggestionResult<*> -> (result.result as ActionKeywordSuggestionResult<*>).suggestion
                    else -> value?.toString() ?: ""
                }
                Composes.actionWindowProvider?.setAction(pin, text, true)
            }
            null -> {}
        }
        callback.actionCallback?.invoke(value)
    }

    /**
     * Copies text, an image, a file or a list of files; a wrapped value is copied unwrapped.
     */
    private fun copy(value: Any?) {
        when (value) {
            null -> {}
            is ActionKeywordResultWrapper<*> -> copy(value.result)
            is String -> Clipboards.setText(value)
            is Image -> Clipboards.setImage(value)
            is File -> Clipboards.setFileList(listOf(value))
            is Collection<*> -> if (value.isNotEmpty() && value.all { it is File }) {
                Clipboards.setFileList(value.filterIsInstance<File>())
            } else {
                Clipboards.setText(value.joinToString(" "))
            }
            else -> Clipboards.setText(value.toString())
        }
    }

    private fun applyBehavior(pin: ActionKeywordPin, behavior: ActionWindowBehavior, shouldCloseWindow: Boolean) {
        val provider = Composes.actionWindowProvider
        when (behavior) {
            ActionWindowBehavior.HIDE_IF_POSSIBLE -> hideIfPossible(pin)
            ActionWindowBehavior.EMPTY_LIST -> provider?.updateActionResultList(pin, emptyList())
            ActionWindowBehavior.REFRESH_LIST -> Composes.emitActionTextChangedEvent(pin)
            ActionWindowBehavior.NOTHING -> {}
        }
        if (shouldCloseWindow && behavior != ActionWindowBehavior.HIDE_IF_POSSIBLE) {
            hideIfPossible(pin)
        }
    }

    /**
     * Hides the action window when the pin is shown there and the window is not pinned.
     */
    private fun hideIfPossible(pin: ActionKeywordPin) {
        val provider = Composes.actionWindowProvider ?: return
        if (provider.state?.isPinned() == true) {
            return
        }
        if (provider.getPinnedKeywords(true).any { it.pinId == pin.pinId } || pin.pinId == Composes.mainPin.pinId) {
            AppInfo.actionWindow.hideWindow(ActionWindowHideWay.HOT_EVENT)
        }
    }

    /**
     * Runs a command (one argument per element, or one command line split at spaces) and waits
     * for it. A non-zero exit code fails with the output.
     */
    private fun runCommand(cmd: List<String>): String {
        val args = if (cmd.size == 1) cmd.first().split(' ').filter { it.isNotEmpty() } else cmd
        val process = ProcessBuilder(args).redirectErrorStream(true).start()
        val output = IoUtil.read(process.inputStream, CharsetUtil.systemCharset())
        val exitCode = process.waitFor()
        check(exitCode == 0) { output.ifEmpty { "exit code $exitCode" } }
        return output
    }
}
