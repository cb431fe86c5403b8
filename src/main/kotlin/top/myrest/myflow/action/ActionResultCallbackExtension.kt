/*
 * Declares how an extension says whether it supports a source and final result, and which extra
 * callbacks it supplies.
 */
package top.myrest.myflow.action

interface ActionResultCallbackExtension {

    fun isSupport(sourceResult:Any?, finalResult:Any?):Boolean

    /**
     * @return ActionResult的callbacks列表
     */
    fun getExtendedCallbacks(sourceResult:Any?, finalResult:Any?): List<ActionResultCallback>
}
