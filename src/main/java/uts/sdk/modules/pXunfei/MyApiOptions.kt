/*
 * Typed callback options for the permission check and end-of-recording calls, where success
 * receives a MyApiResult.
 */
package uts.sdk.modules.pXunfei

import io.dcloud.uts.UTSObject

open class MyApiOptions (

	/**
	 * 成功回调
	 */
	open var success:((res: MyApiResult) -> Unit)? = null

	/**
	 * 失败回调
	 */
	,open var fail:((res: Any) -> Unit)? = null

	/**
	 * 完成回调
	 */
	,open var complete:((res: Any) -> Unit)? = null
) : UTSObject()
