/*
 * JSON-object form of the options, whose untyped callbacks the ByJs functions forward into
 * MyApiOptions.
 */
package uts.sdk.modules.pXunfei

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class MyApiOptionsJSONObject () : UTSJSONObject() {

	/**
	 * 成功回调
	 */
	open var success:UTSCallback? = null

	/**
	 * 失败回调
	 */
	open var fail:UTSCallback? = null

	/**
	 * 完成回调
	 */
	open var complete:UTSCallback? = null
}
