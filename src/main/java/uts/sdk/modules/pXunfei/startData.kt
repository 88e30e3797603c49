package uts.sdk.modules.pXunfei

import io.dcloud.uts.UTSObject

/**
 * One converted result. startConvertAudio fills every field from the JSON that filterData returns.
 */
open class startData (

	/**
	 * 识别原文
	 */
	open var src: String? = null

	/**
	 * 源语言
	 */
	,open var from: String? = null

	/**
	 * 目标语言
	 */
	,open var to: String? = null

	/**
	 * 开始时间
	 */
	,open var bg: Number? = null

	/**
	 * 结束时间
	 */
	,open var ed: Number? = null

	/**
	 * 译文
	 */
	,open var dst: String? = null

	/**
	 * 业务类型
	 */
	,open var biz: String? = null

	/**
	 * 是否结束
	 */
	,open var isEnd: Boolean? = null

	/**
	 * 结果类型
	 */
	,open var type: Number? = null
) : UTSObject()
