package uts.sdk.modules.pXunfei

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * Options of startConvertAudio. lang and targetLang may be null; startConvertAudio turns them into "".
 * All callbacks may be null. Calls use ?.invoke, so an unset callback is skipped.
 */
open class startOptions (

	/**
	 * 录音文件路径
	 */
	@JsonNotNull
	open var filePath: String

	/**
	 * 应用ID
	 */
	,@JsonNotNull
	open var appId: String

	/**
	 * 应用密钥
	 */
	,@JsonNotNull
	open var appKey: String

	/**
	 * 源语言
	 */
	,open var lang: String? = null

	/**
	 * 目标语言
	 */
	,open var targetLang: String? = null

	/**
	 * 成功回调
	 */
	,open var success:((res: StartApiResult) -> Unit)? = null

	/**
	 * 失败回调
	 */
	,open var fail:((res: Any) -> Unit)? = null

	/**
	 * 完成回调
	 */
	,open var complete:((res: Any) -> Unit)? = null
) : UTSObject()
