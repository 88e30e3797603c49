/*
 * Payload for startConvertAudio: data is null for the start notice and holds one parsed segment
 * for each data event.
 */
package uts.sdk.modules.pXunfei

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class StartApiResult (

	/**
	 * 状态码，0为成功
	 */
	@JsonNotNull
	open var code: Number

	/**
	 * 转换结果数据
	 */
	,open var data: startData? = null

	/**
	 * 消息说明
	 */
	,@JsonNotNull
	open var msg: String
) : UTSObject()
