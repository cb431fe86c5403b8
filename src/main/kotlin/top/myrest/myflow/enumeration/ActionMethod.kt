package top.myrest.myflow.enumeration

/**
 * What executing a result callback does with its result.
 */
enum class ActionMethod {
    /** Copies the result to the clipboard. */
    COPY_RESULT,

    /** Opens the result as a file or folder. */
    OPEN_FILE,

    /** Runs the result as a command line. */
    COMMANDLINE,

    /** Runs the result as a single PowerShell command. */
    POWERSHELL_SINGLE_COMMAND,

    /** Runs the result as a Python script. */
    PYTHON_SCRIPT,

    /** Puts the result into the action text field. */
    SET_TO_ACTION_TEXT,

    /** Opens the function page of the result. */
    GOTO_FUNC_PAGE,
}
